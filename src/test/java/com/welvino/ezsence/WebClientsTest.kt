/*
 * Calls MainActivity's WebViewClient and WebChromeClient hooks directly with hand-built requests,
 * permission requests and file-chooser parameters, and records what each callback receives.
 * Together the tests pin the portal boundary: only the exact portal host stays in the WebView, and
 * only its https origin gets camera and microphone. Web geolocation follows the app's own
 * permission and GPS state, and chosen files go back to the page through the ValueCallback. The
 * file-chooser test reuses one callback, so its list of answers shows the order of the replies.
 */
package com.welvino.ezsence

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.location.LocationManager.GPS_PROVIDER
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebClientsTest {

    @Test
    fun linksOutsideThePortalGoToAnotherApp() {
        val activity = launch(ACCESS_FINE_LOCATION, CAMERA).get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val client = activity.web.webViewClient

        // A non-web scheme returns true and goes to an ACTION_VIEW intent with the URL as data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:hrd@kantor.example")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("mailto:hrd@kantor.example", started.dataString)
        // A host that merely begins with the portal host name counts as outside and is also opened
        // externally.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://portal.example.lain.example/absensi/")))
        assertEquals("https://portal.example.lain.example/absensi/", shadowOf(activity).nextStartedActivity.dataString)

        // A page on the portal returns false, so the WebView loads it itself and no intent is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/absensi/riwayat.php")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loginPageClearsSessionAndSpinnerFollowsPageLoad() {
        val activity = launch().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        val client = activity.web.webViewClient
        CookieManager.getInstance().setCookie("https://portal.example", "sesi=aktif")

        // The refresh spinner turns on when a page starts and off when it finishes.
        client.onPageStarted(webView, "https://portal.example/absensi/beranda.php", null)
        assertTrue(swipe.isRefreshing)
        client.onPageFinished(webView, "https://portal.example/absensi/beranda.php")
        assertFalse(swipe.isRefreshing)
        // Finishing a page other than index.php leaves the session cookie in place.
        assertNotNull(CookieManager.getInstance().getCookie("https://portal.example"))

        // Finishing the portal's index.php clears the cookies.
        client.onPageFinished(webView, "https://portal.example/absensi/index.php")
        assertNull(CookieManager.getInstance().getCookie("https://portal.example"))
    }

    @Test
    fun cameraAndMicrophoneOnlyForThePortalOrigin() {
        val activity = launch().get()
        val outcomes = mutableListOf<String>()
        // The fake records a grant with the resources passed, or a deny, in call order.
        fun ask(origin: String) = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { outcomes += "grant " + resources.joinToString() }
            override fun deny() { outcomes += "deny" }
        }

        activity.web.webChromeClient.onPermissionRequest(ask("https://portal.example"))
        // The https origin is granted every requested resource. The same host over plain http is
        // denied, so the scheme is part of the origin check.
        activity.web.webChromeClient.onPermissionRequest(ask("http://portal.example"))
        assertEquals(listOf("grant ${PermissionRequest.RESOURCE_VIDEO_CAPTURE}, ${PermissionRequest.RESOURCE_AUDIO_CAPTURE}", "deny"), outcomes)
    }

    @Test
    fun webGeolocationNeedsFineLocationAndGpsAndIsNeverRetained() {
        val answers = mutableListOf<String>()
        fun prompt(activity: MainActivity) = activity.web.webChromeClient.onGeolocationPermissionsShowPrompt("https://portal.example") { _, allow, retain ->
            answers += "$allow/$retain"
        }

        // The first prompt comes on a launch with no permissions and is denied. The second, with
        // fine location and GPS on, is allowed. The third, after GPS is switched off, is denied.
        // retain is false all three times.
        prompt(launch().get())
        val activity = launch(ACCESS_FINE_LOCATION, CAMERA).get()
        prompt(activity)
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, false)
        prompt(activity)
        assertEquals(listOf("false/false", "true/false", "false/false"), answers)
    }

    @Test
    fun fileChooserReturnsChosenFilesToThePage() {
        val controller = launch()
        val activity = controller.get()
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>?> { answers += it?.toList() }
        val chooser = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = chooser
        }
        // Each call must return true and start the params' intent for a result under the
        // activity's file-chooser request code.
        fun choose(): Intent {
            assertTrue(activity.web.webChromeClient.onShowFileChooser(activity.findViewById(R.id.webview), callback, params))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MainActivity.FILE_CHOOSER_REQUEST_CODE, started.requestCode)
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            return started.intent
        }
        fun answer(result: Int, data: Intent?) = shadowOf(activity).receiveResult(choose(), result, data)
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")

        // A multi-select result in clipData yields both URIs in order.
        answer(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        // A single pick in data yields a one-item list.
        answer(Activity.RESULT_OK, Intent().setData(a))
        // A cancelled result yields null.
        answer(Activity.RESULT_CANCELED, null)
        choose()
        choose() // the pending chooser is answered with null first
        controller.pause().stop().destroy() // and destroy answers the one still waiting
        assertEquals(listOf(listOf(a, b), listOf(a), null, null, null), answers)
    }
}
