/*
 * Reports the outcome of one install attempt to the update server by fetching a result URL. Its
 * query carries the vehicle identifier, the request id from the matching check, the target
 * channel, the result, the version code and the car package's signing fingerprint. The constructor
 * reads the fingerprint once, and send builds the URL and performs the request.
 */
package com.lanvevel.enabler.backend;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import kotlin.io.TextStreamsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import signing.SignatureUtilsKt;

public final class InstallResultReporter {

    @NotNull
    private final InstallerResult installerResult;

    @NotNull
    private final String newChannel;

    @NotNull
    private final String requestId;

    @Nullable
    private final String signature;

    @NotNull
    private final String vin;
    private final long versionCode;

    public InstallResultReporter(@NotNull String vin, @NotNull String requestId, @NotNull String newChannel, long versionCode, @NotNull InstallerResult installerResult, @NotNull Context context) {
        this.vin = vin;
        this.requestId = requestId;
        this.newChannel = newChannel;
        this.versionCode = versionCode;
        this.installerResult = installerResult;
        PackageManager packageManager = context.getPackageManager();
        Signature latestSigningCertificate = SignatureUtilsKt.getLatestSigningCertificate(packageManager, "com.lanvevel.car");
        // The fingerprint is null when the package has no readable certificate, and buildResultUrl
        // then omits ss.
        this.signature = latestSigningCertificate != null ? SignatureUtilsKt.getSignatureFingerprint(latestSigningCertificate) : null;
    }

    private final String buildResultUrl() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        String resultUrl = "https://updates.example/result/";
        sb.append(resultUrl + URLEncoder.encode(this.vin, "utf-8"));
        sb.append("?rid=" + this.requestId);
        sb.append("&c=" + this.newChannel);
        // InstallerResult.toString supplies the camel-case value, so INSTALL_TIMEOUT appends
        // &r=installTimeout.
        sb.append("&r=" + this.installerResult);
        sb.append("&rv=3");
        sb.append("&vc=" + this.versionCode);
        String signature = this.signature;
        if (signature != null) {
            sb.append("&ss=" + signature);
        }
        String url = sb.toString();
        return url;
    }

    /**
     * Returns the response body as a UTF-8 String on success, or Unit.INSTANCE after any error.
     * The method never throws, and AppInstallTask and PostInstallTask ignore the returned value.
     */
    @NotNull
    public final Object send() {
        try {
            // Tags the current thread so its socket traffic counts under tag 1 in Android network
            // statistics.
            TrafficStats.setThreadStatsTag(1);
            Log.i("InstallerResultUrl", "Send installation result: " + this.installerResult);
            URL url = new URL(buildResultUrl());
            // readBytes opens the URL and reads the whole body, which is what actually sends the
            // request. On Android this must not run on the main thread.
            return new String(TextStreamsKt.readBytes(url), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            Log.e("InstallerResultUrl", "Cannot read installation result: " + e.getMessage());
            return Unit.INSTANCE;
        }
    }
}
