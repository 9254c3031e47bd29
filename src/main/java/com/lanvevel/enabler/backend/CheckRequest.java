/*
 * Builds the query URL for an update check. The URL carries the vehicle identifier, the installed
 * version code, an optional channel, a fresh random request id and the signing fingerprint of the
 * installed car package. The request id is made once per instance and read back through
 * getRequestId, so the later result report can name the same check.
 */
package com.lanvevel.enabler.backend;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import signing.SignatureUtilsKt;

public final class CheckRequest {

    @Nullable
    private final String channel;

    @NotNull
    private final String requestId;

    @Nullable
    private final String signature;

    @NotNull
    private final String vin;
    private final long versionCode;

    public CheckRequest(@NotNull String vin, long versionCode, @Nullable String channel, @NotNull Context context) {
        this.vin = vin;
        this.versionCode = versionCode;
        this.channel = channel;
        // 32 random bytes encode to 43 URL-safe characters with no padding or line break, so the
        // id can go into the query without escaping.
        byte[] buffer = new byte[32];
        new SecureRandom().nextBytes(buffer);
        this.requestId = Base64.encodeToString(buffer, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        PackageManager packageManager = context.getPackageManager();
        // The fingerprint stays null when no signing certificate comes back, and buildCheckUrl
        // then leaves out the ss parameter.
        Signature latestSigningCertificate = SignatureUtilsKt.getLatestSigningCertificate(packageManager, "com.lanvevel.car");
        this.signature = latestSigningCertificate != null ? SignatureUtilsKt.getSignatureFingerprint(latestSigningCertificate) : null;
    }

    @NotNull
    public final String buildCheckUrl() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        String checkUrl = "https://updates.example/check/";
        // Only the VIN is percent-encoded here. The channel and fingerprint are appended as they
        // are.
        String encode = URLEncoder.encode(this.vin, "utf-8");
        sb.append(checkUrl + encode);
        sb.append("?rid=" + this.requestId);
        sb.append("&rv=3");
        sb.append("&vc=" + this.versionCode);
        String channel = this.channel;
        // A null channel omits the c parameter entirely rather than sending an empty value.
        if (channel != null) {
            sb.append("&c=" + channel);
        }
        String signature = this.signature;
        if (signature != null) {
            sb.append("&ss=" + signature);
        }
        String url = sb.toString();
        return url;
    }

    @NotNull
    public final String getRequestId() {
        return this.requestId;
    }
}
