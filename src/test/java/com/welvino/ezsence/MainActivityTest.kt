/*
 * Checks MainActivity's startup and user controls. A launch wipes cookies and WebView data before
 * loading the portal, and it picks the bundled offline page when the active network is neither
 * Wi-Fi nor cellular. The tests also cover pull-to-refresh and the back button. Results are read
 * from the WebView's shadow, which records loaded URLs and reload and back calls rather than
 * fetching anything.
 */
package com.welvino.ezsence

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.google.android.material.R as MaterialR

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchClearsSessionSetsUpWebViewAndLoadsPortal() {
        // A cookie set before launch proves the startup wipe: it is gone once create, start and
        // resume have run.
        CookieManager.getInstance().setCookie("https://portal.example", "sesi=lama")
        val activity = launch().get()

        assertNull(CookieManager.getInstance().getCookie("https://portal.example"))
        assertTrue(activity.web.wasClearCacheCalled() && activity.web.wasClearHistoryCalled() && activity.web.wasClearFormDataCalled())
        val settings = activity.findViewById<WebView>(R.id.webview).settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        // The default user agent is kept, with the suffix appended after a space.
        assertTrue(settings.userAgentString.endsWith(" AbsensiAppNative"))
        assertEquals("https://portal.example/absensi/", activity.web.lastLoadedUrl)
    }

    @Test
    fun launchWithoutWifiOrCellularLoadsOfflinePage() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val ethernetOnly = ShadowNetworkCapabilities.newInstance()
        shadowOf(ethernetOnly).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        // The active network is given Ethernet-only capabilities, so having some network is not
        // enough; the launch still loads the offline page.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ethernetOnly)

        assertEquals("file:///android_asset/offline.html", launch().get().web.lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsWebView() {
        val activity = launch().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // The listener is what the layout calls when the user pulls down.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        assertEquals(1, activity.web.reloadInvocations)
    }

    @Test
    fun backGoesBackInHistoryThenAsksForASecondPressToExit() {
        val activity = launch().get()
        // With history present, back steps back in the WebView and never reaches the exit prompt.
        activity.web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)

        activity.web.setCanGoBack(false)
        // With no history, the first press only shows a snackbar, and idle lets the snackbar
        // appear.
        activity.onBackPressed()
        idle()
        assertEquals("Tekan sekali lagi untuk keluar", activity.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        assertFalse(activity.isFinishing)

        // A second press right after the first finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
