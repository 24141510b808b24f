package com.welvino.ezsence

import org.junit.Test
import org.junit.runner.RunWith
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
        val activity = launch().get()
        println("URL dimuat: " + activity.web.lastLoadedUrl)
        println("Izin diminta: " + shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString())
    }
}
