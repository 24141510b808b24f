/*
 * Drives MainActivity's WebView client and its JavaScript bridge directly, with no real network
 * traffic. A fake host-lookup error goes to onReceivedError, and bridge methods are called on the
 * object the activity registered under the name the bundled pages use. Bridge calls post their
 * work, so each one is followed by idle() before its effect is checked. The last test reads the
 * bundled HTML assets to confirm that their buttons call those same bridge methods.
 */
package com.welvino.ezsence

import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BundledPagesTest {

    /**
     * A DNS-failure error to pass to onReceivedError. It is sent once with a subresource request
     * and once with a main-frame request, so the two cases can be compared.
     */
    private val hostLookupError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun bridge(activity: MainActivity) = activity.web.getJavascriptInterface("Android") as MainActivity.WebAppInterface

    @Test
    fun mainFrameErrorLoadsOfflinePageAndRetryLoadsPortalAgain() {
        val activity = launch().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // A failed image request is not for the main frame, so the page stays as it is and the
        // last loaded URL is still the portal.
        activity.web.webViewClient.onReceivedError(webView, request("https://portal.example/absensi/logo.png", mainFrame = false), hostLookupError)
        assertEquals("https://portal.example/absensi/", activity.web.lastLoadedUrl)

        // The same error on the main-frame request replaces the portal with the bundled offline
        // page.
        activity.web.webViewClient.onReceivedError(webView, request("https://portal.example/absensi/"), hostLookupError)
        assertEquals("file:///android_asset/offline.html", activity.web.lastLoadedUrl)

        bridge(activity).retryLoad()
        idle()
        assertEquals("https://portal.example/absensi/", activity.web.lastLoadedUrl)
    }

    @Test
    fun bridgeExitsAndLogsOut() {
        val activity = launch().get()
        activity.web.webViewClient.onReceivedError(activity.findViewById(R.id.webview), request("https://portal.example/absensi/"), hostLookupError)
        CookieManager.getInstance().setCookie("https://portal.example", "sesi=aktif")

        // clearLoginData wipes the cookies, reloads the portal even from the offline page and
        // shows a toast, all checked after the looper runs.
        bridge(activity).clearLoginData()
        idle()
        assertNull(CookieManager.getInstance().getCookie("https://portal.example"))
        assertEquals("https://portal.example/absensi/", activity.web.lastLoadedUrl)
        assertEquals("Logout berhasil", ShadowToast.getTextOfLatestToast())

        bridge(activity).exitApp()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bundledPagesOfferRetryAndBlockWithExit() {
        val activity = launch().get()
        val offline = activity.assets.open("offline.html").reader().readText()
        val block = activity.assets.open("index.html").reader().readText()

        assertTrue(offline.contains("onclick=\"Android.retryLoad()\""))
        assertTrue(block.contains("function blockUser(reason)"))
        assertTrue(block.contains("onclick=\"Android.exitApp()\""))
    }
}
