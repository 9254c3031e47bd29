// The host's part: what Android does around the app on a vehicle, played under Robolectric, which
// stands in for the device. It delivers broadcasts and alarms, creates, starts and destroys the
// service that the app asks for, reports a network to the app's callbacks, idles the main looper
// while the app's threads work, and installs, finishes and uninstalls what the app asks the
// package installer for (with HostPackageInstaller). Everything else is the app's own code.
package stubs

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import com.android.apksig.ApkVerifier
import com.lanvevel.enabler.R
import com.lanvevel.enabler.installer.InstallerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files
import java.time.Duration

class Host {
    val app = RuntimeEnvironment.getApplication()!!
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
    var service: ServiceController<InstallerService>? = null
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    private var lastUninstall: IntentSender? = null

    init {
        ShadowLog.stream = System.out
        // A new process: the service's state starts as not running.
        InstallerService.setRunning(false)
    }

    /** When set, committed install sessions make no progress, as on a stalled installer. */
    var installsHang = false

    /** A committed session's progress by the ms since its commit, while it installs; null once it is done. */
    var installProgress: (Long) -> Float? = { null }

    /** Installs a car-app APK as the version on the device, with its signing certificates. */
    fun install(apk: File) {
        // The APK goes straight into the package list, without the parsing checks and package
        // broadcasts of a device install.
        val info = app.packageManager.getPackageArchiveInfo(apk.path, 0)!!
        val signatures = signatures(apk)
        if (signatures.isNotEmpty()) info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signatures.toTypedArray()) }
        shadowOf(app.packageManager).installPackage(info)
    }

    /**
     * Makes the device automotive, with the car service stand-in answering the VIN; with no VIN the
     * car service never answers.
     */
    fun automotive(vin: String?) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
        val intent = Intent("android.car.ICar").setPackage("com.android.car")
        if (vin == null) shadowOf(app).declareActionUnbindable(intent.action)
        else shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName("com.android.car", "CarService"), CarService(vin))
    }

    /** Installs the car app at a version, made by stubs/make-car-apk with those options. */
    fun installCarApp(version: Long, vararg options: String): File {
        val apk = File(Files.createTempDirectory("installed").toFile(), "car.apk")
        UpdateBackend.makeCarApk(apk, version, *options)
        install(apk)
        return apk
    }

    private fun signatures(apk: File) = ApkVerifier.Builder(apk).build().verify().signerCertificates.map { Signature(it.encoded) }

    /**
     * Installs each committed session's package unless it is signed otherwise than the installed one,
     * tells the session callbacks, and removes the finished session; sends the status of each
     * uninstall after removing the package.
     */
    private fun runPackageInstaller() {
        val installer = app.packageManager.packageInstaller
        // Robolectric's openSession makes a second Session when two threads open one at once.
        for ((id, opened) in Shadow.extract<HostPackageInstaller>(installer).opened) {
            val session = Shadow.extract<HostSession>(opened)
            val committedAtMs = session.committedAtMs
            // Committed sessions move on only when this runs, once per 10 ms tick, whereas a
            // device's installer works on its own.
            if (committedAtMs == null || installsHang) continue
            val progress = installProgress(SystemClock.elapsedRealtime() - committedAtMs)
            if (progress != null) {
                shadowOf(installer).setSessionProgress(id, progress)
                continue
            }
            val apk = File.createTempFile("session", ".apk").apply { writeBytes(session.written.toByteArray()) }
            val installed = runCatching { app.packageManager.getPackageInfo(CAR_APP, PackageManager.GET_SIGNING_CERTIFICATES) }.getOrNull()
            // Only the signing certificates decide success here. A device also refuses an update
            // for other reasons, such as a lower version code.
            val success = installed == null || installed.signingInfo?.signingCertificateHistory?.toList() == signatures(apk)
            if (success) install(apk)
            mainLooper.idle() // the app registers its session callback on the main thread
            shadowOf(installer).allSessionCallbacks.forEach { it.onFinished(id, success) }
            installer.abandonSession(id)
        }
        // Only the latest uninstall of the car app is handled, and only once, whereas a device
        // handles every uninstall request.
        val uninstall = shadowOf(installer).getLastUninstalledStatusReceiver(CAR_APP)
        if (uninstall != null && uninstall !== lastUninstall) {
            lastUninstall = uninstall
            shadowOf(app.packageManager).removePackage(CAR_APP)
            // Every uninstall is reported as STATUS_SUCCESS. A device also reports failures.
            uninstall.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
            mainLooper.idle() // delivers the status to the app's receiver
        }
    }

    fun deliver(intent: Intent) {
        app.sendBroadcast(intent)
        mainLooper.idle()
    }

    fun boot() = deliver(Intent(Intent.ACTION_BOOT_COMPLETED))

    /** Whether the app asked to start its service; the car service that android.car starts is left. */
    fun serviceRequested(): Boolean {
        while (true) {
            val intent = shadowOf(app).peekNextStartedService() ?: return false
            if (intent.component?.className == InstallerService::class.java.name) return true
            shadowOf(app).nextStartedService
        }
    }

    /** Waits for the alarm that the app set and delivers it. */
    fun deliverAlarm() {
        val alarm = alarms.nextScheduledAlarm ?: error("the app set no alarm")
        // The alarm is set in wall-clock time; SystemClock follows the main looper's.
        val waitMs = maxOf(0L, alarm.triggerAtTime - System.currentTimeMillis())
        Thread.sleep(waitMs)
        mainLooper.idleFor(Duration.ofMillis(waitMs))
        // The alarm fires only when a test calls this, after a real sleep, whereas a device fires
        // it by itself at the trigger time.
        alarm.operation!!.send()
        mainLooper.idle()
    }

    /** Plays the host's part until the app has stopped its service. */
    fun runUntilStopped(limit: Duration = Duration.ofSeconds(60)) {
        repeat((limit.toMillis() / TICK_MS).toInt()) {
            if (serviceRequested()) {
                val intent = shadowOf(app).nextStartedService
                service = Robolectric.buildService(InstallerService::class.java, intent).create().startCommand(0, 1)
                shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
            }
            runPackageInstaller()
            if (shadowOf(app).nextStoppedService != null) {
                service?.destroy()
                // The app's worker thread may call the package installer right after stopping its service.
                Thread.getAllStackTraces().keys.filter { it.name == app.getString(R.string.service_name) }.forEach { it.join(1_000) }
                runPackageInstaller()
                return
            }
            mainLooper.idleFor(Duration.ofMillis(TICK_MS))
            Thread.sleep(TICK_MS)
        }
        error("the app did not stop its service within $limit")
    }

    companion object {
        private const val TICK_MS = 10L
        private const val CAR_APP = "com.lanvevel.car"
    }
}
