/*
 * Shared helpers for the Robolectric tests. launch grants the given permissions to the application
 * before building MainActivity, so its startup checks see them, then runs the activity to resumed
 * and drains the main looper. The other members reach the activity's WebView shadow and the
 * location service, and build a minimal WebResourceRequest to feed to the WebView client.
 */
package com.welvino.ezsence

import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

// Test helpers: start MainActivity as the host does (create, start, resume) and reach its parts.

fun launch(vararg granted: String): ActivityController<MainActivity> {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

val MainActivity.web: ShadowWebView get() = shadowOf(findViewById<WebView>(R.id.webview))

val locationManager: LocationManager
    get() = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)

/**
 * mainFrame defaults to true; BundledPagesTest passes false to model a failed subresource.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
