/*
 * Sends an install result through a local UpdateBackend and checks the path and query the backend
 * receives. It does this for a plain VIN and for the device-JSON form, whose space, quotes and
 * braces must survive URL encoding in the path.
 */
package com.lanvevel.enabler.backend

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.UpdateBackend
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class InstallResultReporterTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun reportReachesTheBackendWithAllParametersForEitherKindOfVin() {
        UpdateBackend(folder.root).use { backend ->
            for (vin in listOf("WVWZZZ1JZXW000001", "NOT_AUTOMOTIVE {\"brand\":\"x y\"}")) {
                val reporter = InstallResultReporter(vin, "id1", "beta", 7, InstallerResult.INSTALL_TIMEOUT, RuntimeEnvironment.getApplication())
                assertEquals("ok", reporter.send())

                val report = backend.requests.last()
                // The raw path is decoded before the comparison, so the whole VIN must arrive,
                // escaped characters included.
                assertEquals("/result/$vin", URLDecoder.decode(report.rawPath, "utf-8"))
                // The INSTALL_TIMEOUT result goes out as installTimeout, and version code 7 goes
                // out as the string "7".
                assertEquals(mapOf("rid" to "id1", "c" to "beta", "r" to "installTimeout", "rv" to "3", "vc" to "7"), UpdateBackend.query(report))
            }
        }
    }
}
