/*
 * Lists the six install outcomes reported to the server, each paired with the camel-case string
 * sent as its query value.
 */
package com.lanvevel.enabler.backend;

import org.jetbrains.annotations.NotNull;

public enum InstallerResult {
    INSTALL_SUCCESS("installSuccess"),
    INSTALL_FAILURE("installFailure"),
    INSTALL_TIMEOUT("installTimeout"),
    DOWNLOAD_FAILURE("downloadFailure"),
    SIGNATURE_MISMATCH("signatureMismatch"),
    PACKAGE_MISMATCH("packageMismatch");


    @NotNull
    private final String value;

    InstallerResult(String value) {
        this.value = value;
    }

    /**
     * Returns that string rather than the constant name, so concatenation into a URL uses it
     * directly.
     */
    @Override
    @NotNull
    public String toString() {
        return this.value;
    }
}
