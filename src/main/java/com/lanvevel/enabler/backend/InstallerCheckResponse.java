/*
 * Carries the server's answer to an update check as final fields. The fields are where to download
 * the package, the latest version code, the recheck periods for the installed and not-installed
 * cases, the install timeout, the target channel and the runtime permissions to grant. equals,
 * hashCode and toString all use every one of the seven fields, so two responses built from the
 * same values compare equal and land in the same hash bucket.
 */
package com.lanvevel.enabler.backend;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InstallerCheckResponse {

    @NotNull
    private final String channel;
    /**
     * Recheck periods arrive in seconds. AppInstallTask multiplies each by 1000 before storing it.
     */
    private final int checkPeriodInstalled;
    private final int checkPeriodNotInstalled;

    /**
     * Null when the server offers no package. AppInstallTask then fails with Invalid URL, and that
     * is reported as DOWNLOAD_FAILURE.
     */
    @Nullable
    private final String downloadUrl;

    /**
     * May be null. The list reference is stored as passed, so changes made through it by the
     * caller show here too.
     */
    @Nullable
    private final List<String> grantRuntimePermissions;
    private final int installTimeout;
    /**
     * An update starts only when this is strictly greater than the installed version code.
     */
    private final long latestVersionCode;

    public InstallerCheckResponse(@Nullable String downloadUrl, long latestVersionCode, int checkPeriodNotInstalled, int checkPeriodInstalled, int installTimeout, @NotNull String channel, @Nullable List<String> grantRuntimePermissions) {
        this.downloadUrl = downloadUrl;
        this.latestVersionCode = latestVersionCode;
        this.checkPeriodNotInstalled = checkPeriodNotInstalled;
        this.checkPeriodInstalled = checkPeriodInstalled;
        this.installTimeout = installTimeout;
        this.channel = channel;
        this.grantRuntimePermissions = grantRuntimePermissions;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // The same reference is equal at once. Otherwise every field must match, and
        // Objects.equals lets two null download URLs or two null permission lists count as equal.
        if (this != obj) {
            if (obj instanceof InstallerCheckResponse) {
                InstallerCheckResponse installerCheckResponse = (InstallerCheckResponse) obj;
                if (Objects.equals(this.downloadUrl, installerCheckResponse.downloadUrl)) {
                    if (this.latestVersionCode == installerCheckResponse.latestVersionCode) {
                        if (this.checkPeriodNotInstalled == installerCheckResponse.checkPeriodNotInstalled) {
                            if (this.checkPeriodInstalled == installerCheckResponse.checkPeriodInstalled) {
                                if ((this.installTimeout == installerCheckResponse.installTimeout) && Objects.equals(this.channel, installerCheckResponse.channel) && Objects.equals(this.grantRuntimePermissions, installerCheckResponse.grantRuntimePermissions)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    @NotNull
    public final String getChannel() {
        return this.channel;
    }

    public final int getCheckPeriodInstalled() {
        return this.checkPeriodInstalled;
    }

    public final int getCheckPeriodNotInstalled() {
        return this.checkPeriodNotInstalled;
    }

    @Nullable
    public final String getDownloadUrl() {
        return this.downloadUrl;
    }

    @Nullable
    public final List<String> getGrantRuntimePermissions() {
        return this.grantRuntimePermissions;
    }

    public final int getInstallTimeout() {
        return this.installTimeout;
    }

    public final long getLatestVersionCode() {
        return this.latestVersionCode;
    }

    @Override
    public int hashCode() {
        String str = this.downloadUrl;
        // Folds the fields in constructor order as h*31+next, with 0 standing for a null URL or a
        // null list. Objects that are equal always get equal hashes.
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        long versionCode = this.latestVersionCode;
        // Long.hashCode mixes both 32-bit halves of the version code, so codes that differ only in
        // their high bits still affect the hash.
        int hashCode2 = (((((((((hashCode + Long.valueOf(versionCode).hashCode()) * 31) + Integer.valueOf(this.checkPeriodNotInstalled).hashCode()) * 31) + Integer.valueOf(this.checkPeriodInstalled).hashCode()) * 31) + Integer.valueOf(this.installTimeout).hashCode()) * 31) + this.channel.hashCode()) * 31;
        List<String> list = this.grantRuntimePermissions;
        return hashCode2 + (list != null ? list.hashCode() : 0);
    }

    @Override
    @NotNull
    public String toString() {
        // Prints every field, including the full download URL and the permission list.
        return "InstallerCheckResponse(downloadUrl=" + this.downloadUrl + ", latestVersionCode=" + this.latestVersionCode + ", checkPeriodNotInstalled=" + this.checkPeriodNotInstalled + ", checkPeriodInstalled=" + this.checkPeriodInstalled + ", installTimeout=" + this.installTimeout + ", channel=" + this.channel + ", grantRuntimePermissions=" + this.grantRuntimePermissions + ')';
    }
}
