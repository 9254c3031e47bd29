/*
 * Turns package signing data into a printable fingerprint. getLatestSigningCertificate takes the
 * last entry of a package's signing certificate history. getSignatureFingerprint parses a
 * Signature's bytes as an X.509 certificate and formats the SHA-1 digest of its encoding, computed
 * by getCertificateSHA1Fingerprint, as uppercase hex bytes joined by colons. Missing data or a
 * certificate parse failure yields null instead of an exception.
 */
package signing

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Log
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

public fun Signature.getSignatureFingerprint(): String? {
    val sig = toByteArray()
    val fingerprint: ByteArray? = if (sig != null) {
        try {
            val x509 = CertificateFactory.getInstance("X509")
            val cert = x509.generateCertificate(ByteArrayInputStream(sig)) as X509Certificate
            cert.getCertificateSHA1Fingerprint()
        } catch (e: CertificateException) {
            Log.e("App", "Cannot get fingerprint of the signature $this: ${e.message}")
            null
        }
    } else {
        null
    }
    // Each byte becomes two hex digits, so a 20-byte SHA-1 digest becomes 59 characters: 40 digits
    // and 19 colons.
    return fingerprint
        ?.joinToString(":") { "%02x".format(it) }
        ?.toUpperCase(Locale.ROOT)
}

public fun X509Certificate.getCertificateSHA1Fingerprint(): ByteArray? {
    try {
        val md = MessageDigest.getInstance("SHA-1")
        md.update(encoded)
        return md.digest()
    } catch (e: CertificateException) {
        Log.e("App", "Cannot get fingerprint of the certificate $this: ${e.message}")
    }
    return null
}

/* Loads the latest installed signing certificate from a package name */
public fun PackageManager.getLatestSigningCertificate(packageName: String): Signature? {
    // Use the signingInfo field of the package info to get the signing certificate history
    val signingCertificateHistory: Array<Signature>? = try {
        getPackageInfo(
            packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        ).signingInfo?.signingCertificateHistory
    } catch (ignore: Throwable) {
        // Any throwable, not only a missing package, is logged this way and gives a null history.
        Log.i("Signature", "Package is not installed: $packageName")
        null
    }

    // An empty or missing history gives null.
    return signingCertificateHistory?.lastOrNull()
}
