package com.welvino.ezsence

import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Start: runs MainActivity in Robolectric, the host that stands in for a phone, through create,
 * start and resume, and prints what its WebView loaded and which permissions it asked for.
 * Run with `mvn -B -q test -Dtest=AppStart`; the name keeps a plain test run from taking it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("URL dimuat: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        println("Izin diminta: " + shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString())
    }
}
