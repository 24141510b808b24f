/*
 * Exercises MainActivity's permission, GPS and mock-location guards through Robolectric's shadow
 * LocationManager. The tests grant or deny permissions, switch the GPS provider and push Location
 * fixes, then check dialogs, started intents, the block page and whether a GPS listener is
 * registered. tracking is true while any update listener sits on the GPS provider, which is how
 * the location client's update requests show up. A blocked session loads the bundled block page,
 * and its reason arrives only after onPageFinished, so blockPageLoaded fakes that event.
 */
package com.welvino.ezsence

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationGuardTest {

    private val gps get() = shadowOf(locationManager)
    /**
     * Reads the listener list afresh on each access, so it reflects any start or stop since the
     * last check.
     */
    private val tracking get() = gps.getLocationUpdateListeners(GPS_PROVIDER).isNotEmpty()

    // The block page's script runs only once WebView reports index.html as loaded.
    private fun blockPageLoaded(activity: MainActivity): String? {
        assertEquals("file:///android_asset/index.html", activity.web.lastLoadedUrl)
        assertNull(activity.web.lastEvaluatedJavascript)
        activity.web.webViewClient.onPageFinished(activity.findViewById(R.id.webview), "file:///android_asset/index.html")
        return activity.web.lastEvaluatedJavascript
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Longitude is fixed, so only latitude moves a fix. Both timestamps are taken at the moment of
     * the call.
     */
    private fun fix(latitude: Double, mock: Boolean = false) = Location(GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = 106.8
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        isMock = mock
    }

    @Test
    fun deniedFineLocationShowsExitDialogAndKeluarFinishes() {
        val activity = launch().get()
        val request = shadowOf(activity).lastRequestedPermission
        // On a launch with nothing granted, both permissions are requested in one request, fine
        // location first.
        assertEquals(listOf(ACCESS_FINE_LOCATION, CAMERA), request.requestedPermissions.toList())

        // Denying fine location brings up the exit dialog, and its positive button finishes the
        // activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        idle()
        assertEquals("Keluar", dialog().getButton(DialogInterface.BUTTON_POSITIVE).text)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedCameraAloneIsNotAskedAgainAndUpdatesStart() {
        val activity = launch().get()
        val request = shadowOf(activity).lastRequestedPermission
        // Granting in the shadow before the result is delivered lets later permission checks see
        // fine location as held.
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        idle()
        // The same request object means no second request was made for the denied camera
        // permission.
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        assertTrue(tracking)
    }

    @Test
    fun gpsOffOpensLocationSettingsAndRechecksOnReturn() {
        // With the provider off before launch, the activity shows its GPS dialog at startup:
        // settings on the positive button, exit on the negative.
        gps.setProviderEnabled(GPS_PROVIDER, false)
        val activity = launch(ACCESS_FINE_LOCATION, CAMERA).get()
        assertEquals("Keluar Aplikasi", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.action)
        // No listener is registered while the user is in location settings.
        assertFalse(tracking)

        gps.setProviderEnabled(GPS_PROVIDER, true)
        // The result from settings, with code 0, triggers a new check. GPS is now on, so updates
        // start.
        shadowOf(activity).receiveResult(started.intent, 0, null)
        idle()
        assertTrue(tracking)
    }

    @Test
    fun gpsOffKeluarAplikasiFinishes() {
        gps.setProviderEnabled(GPS_PROVIDER, false)
        val activity = launch(ACCESS_FINE_LOCATION, CAMERA).get()
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mockFixLoadsBlockPageAndStopsUpdates() {
        val activity = launch(ACCESS_FINE_LOCATION, CAMERA).get()
        assertTrue(tracking)
        // A fix flagged as mock blocks on the very first fix.
        gps.simulateLocation(fix(-6.2, mock = true))
        idle()

        assertEquals("javascript:blockUser('mock_gps_detected')", blockPageLoaded(activity))
        assertFalse(tracking)
    }

    // MainActivity times fixes with System.currentTimeMillis(); instrumenting its package puts that
    // on the host's clock, which the looper advances.
    @Test
    @Config(instrumentedPackages = ["com.welvino.ezsence"])
    fun jumpOfMoreThan3000MetresWithinFourSecondsBlocks() {
        val activity = launch(ACCESS_FINE_LOCATION, CAMERA).get()
        gps.simulateLocation(fix(-6.2))
        // The second fix is 0.0315 degrees of latitude south, about 3.5 km. It comes 5.2 s after
        // the first, past the four-second window, so nothing is blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5200))
        gps.simulateLocation(fix(-6.2315))
        idle()
        assertNull(activity.web.lastEvaluatedJavascript)
        assertTrue(tracking)

        // Only 2.4 s later the fix moves the same 3.5 km back, inside four seconds, and the
        // session is blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        gps.simulateLocation(fix(-6.2))
        idle()
        assertEquals("javascript:blockUser('location_jump_detected')", blockPageLoaded(activity))
        assertFalse(tracking)
    }

    @Test
    fun updatesRunOnlyInForegroundAndStopOnDestroy() {
        // Updates follow the lifecycle: they stop on pause, return after resume and are gone after
        // destroy.
        val controller = launch(ACCESS_FINE_LOCATION, CAMERA)
        assertTrue(tracking)
        controller.pause()
        assertFalse(tracking)
        controller.resume()
        idle()
        assertTrue(tracking)
        controller.pause().stop().destroy()
        assertFalse(tracking)
    }
}
