// The host's part of a device's package installer, beside Robolectric's shadow: it keeps each
// session's parameters and the bytes written to it, and a commit leaves the session for Host to
// install and finish, as a device's installer does after commit() returns.
package stubs

import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.OutputStream

@Implements(PackageInstaller::class)
class HostPackageInstaller : ShadowPackageInstaller() {
    /** The parameters of each session, by its id. */
    val params = mutableMapOf<Int, PackageInstaller.SessionParams>()

    @Implementation
    override fun createSession(params: PackageInstaller.SessionParams): Int =
        super.createSession(params).also { this.params[it] = params }
}

@Implements(PackageInstaller.Session::class)
class HostSession : ShadowPackageInstaller.ShadowSession() {
    val written = ByteArrayOutputStream()
    var committed = false

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed = true
    }
}
