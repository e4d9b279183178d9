/*
 * Checks the bridge's location calls against Robolectric's shadow LocationManager. One permission
 * prompt is shared: a requestLocationPermission call and a getCurrentPosition call waiting on it
 * are both answered by a single answerPermissions. A second call of the same kind made while the
 * prompt is open is rejected as busy. getCurrentPosition resolves from a fresh fix when one
 * arrives, otherwise from the newest last-known fix, and is rejected when neither exists.
 */
package com.garberex.plateauguardian

import android.Manifest
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeLocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Builds a fix with longitude fixed at 91.1, where only provider, latitude and time vary, so
     * tests can tell fixes apart by latitude and order them by time.
     */
    private fun fix(provider: String, latitude: Double, time: Long) = Location(provider).apply {
        this.latitude = latitude
        longitude = 91.1
        this.time = time
    }

    @Test
    fun oneLocationPromptAnswersEveryWaiter() {
        val page = BridgePage()
        page.call("p1", "requestLocationPermission")
        page.call("c1", "getCurrentPosition")
        page.call("p2", "requestLocationPermission")
        page.call("c2", "getCurrentPosition")
        assertEquals("当前已有定位权限申请正在进行，请稍后再试。", page.rejected("p2"))
        assertEquals("当前已有定位请求正在进行，请稍后再试。", page.rejected("c2"))
        page.answerPermissions(granted = false)
        assertEquals("denied", page.resolved("p1").getString("status"))
        assertEquals("Location permission is denied.", page.rejected("c1"))

        page.call("p3", "requestLocationPermission")
        page.answerPermissions(granted = true)
        assertEquals("granted", page.resolved("p3").getString("status"))
        // Once permission is granted, a new request resolves at once with no prompt to answer.
        page.call("p4", "requestLocationPermission")
        assertEquals("granted", page.resolved("p4").getString("status"))
    }

    @Test
    fun getCurrentPositionPromptsThenResolvesTheCurrentFix() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val page = BridgePage()
        page.call("c1", "getCurrentPosition")
        page.answerPermissions(granted = true)
        // Granting permission alone does not answer the call; it keeps waiting for the next
        // simulated fix.
        page.unanswered("c1")
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 29.65, 1000).apply { altitude = 3650.0 })
        page.idle()
        val position = page.resolved("c1")
        // The resolved position reports its provider as system, not as the fix's own provider
        // name.
        assertEquals("system", position.getString("provider"))
        val coords = position.getJSONObject("coords")
        assertEquals(listOf(29.65, 91.1, 3650.0), listOf("latitude", "longitude", "altitude").map(coords::getDouble))
        // The fix has no bearing, so heading comes back as JSON null rather than a number.
        assertEquals(true, coords.isNull("heading"))
    }

    @Test
    fun withoutACurrentFixTheFreshestLastKnownFixAnswers() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { locations.setProviderEnabled(it, false) }
        val page = BridgePage()
        page.call("k1", "getCurrentPosition")
        assertEquals("No location data is available.", page.rejected("k1"))

        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 29.0, 1000))
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30.0, 5000))
        page.call("k2", "getCurrentPosition")
        // The network fix has time 5000 against the GPS fix's 1000, so its latitude of 30.0 is the
        // one returned.
        assertEquals(30.0, page.resolved("k2").getJSONObject("coords").getDouble("latitude"), 0.0)

        // With a provider on but no fix coming (the known ones being over 10 s old), the 12 s
        // timeout falls back to the last-known fix.
        page.idle(10_000)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        page.call("t1", "getCurrentPosition")
        // At 11,900 ms after the call the timeout has not fired yet; the next 100 ms reach 12,000
        // ms, and the last-known fallback answers.
        page.idle(11_900)
        page.unanswered("t1")
        page.idle(100)
        assertEquals(30.0, page.resolved("t1").getJSONObject("coords").getDouble("latitude"), 0.0)
    }
}
