// The app's start as a vehicle runs it, under Robolectric with the replacement backend (README):
// mvn -B test -Dtest=Start -Dfolder=DIR [-Drounds=N] [-Dinstalled=VERSION] [-Dchannel=CHANNEL]
//     [-DinstallsHang=true] [-Dvin=VIN (an automotive device with the car service stand-in)]
package stubs

import com.lanvevel.enabler.storage.AppStorage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val folder = File(System.getProperty("folder") ?: error("name the backend's folder: -Dfolder=DIR"))
        UpdateBackend(folder).use {
            val host = Host()
            System.getProperty("installed")?.let { host.installCarApp(it.toLong()) }
            System.getProperty("channel")?.let { AppStorage(host.app).put("channel", it) }
            host.installsHang = System.getProperty("installsHang").toBoolean()
            System.getProperty("vin")?.let { host.automotive(it) }
            host.boot()
            repeat(System.getProperty("rounds", "1").toInt()) {
                while (!host.serviceRequested()) host.deliverAlarm()
                host.runUntilStopped()
            }
        }
    }
}
