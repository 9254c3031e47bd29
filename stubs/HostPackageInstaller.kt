// The host's part of a device's package installer, beside Robolectric's shadow: it keeps each
// session's parameters, the sessions that the app opened and the bytes written to them, and a
// commit leaves the session for Host to install and finish, as a device's installer does after
// commit() returns.
package stubs

import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

@Implements(PackageInstaller::class)
class HostPackageInstaller : ShadowPackageInstaller() {
    /** The parameters of each session, by its id. */
    val params = mutableMapOf<Int, PackageInstaller.SessionParams>()

    /** The sessions that the app opened and has not abandoned, by id; the host opens none itself. */
    val opened = ConcurrentHashMap<Int, PackageInstaller.Session>()

    @Implementation
    override fun createSession(params: PackageInstaller.SessionParams): Int =
        super.createSession(params).also { this.params[it] = params }

    @Implementation
    override fun openSession(sessionId: Int): PackageInstaller.Session =
        super.openSession(sessionId).also { opened[sessionId] = it }

    @Implementation
    override fun abandonSession(sessionId: Int) {
        opened.remove(sessionId)
        super.abandonSession(sessionId)
    }
}

@Implements(PackageInstaller.Session::class)
class HostSession : ShadowPackageInstaller.ShadowSession() {
    val written = ByteArrayOutputStream()
    /** When the app committed the session, in SystemClock's time; null until then. */
    @Volatile var committedAtMs: Long? = null

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // The status receiver is never sent anything, unlike on a device.
        committedAtMs = SystemClock.elapsedRealtime()
    }
}
