// Stand-in for Google Play services' fused location (play-services-location), whose provider
// lives in the Google Play services app that no host here has. Only the members that MainActivity
// calls; fixes come from the device's own GPS provider through LocationManager.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val maxUpdateDelayMillis: Long,
    val waitForAccurateLocation: Boolean
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var maxUpdateDelayMillis = 0L
        private var waitForAccurateLocation = false

        fun setWaitForAccurateLocation(wait: Boolean) = apply { waitForAccurateLocation = wait }
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun setMaxUpdateDelayMillis(millis: Long) = apply { maxUpdateDelayMillis = millis }

        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, maxUpdateDelayMillis, waitForAccurateLocation)
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** Each GPS fix, at the request's interval, reaches the callback on the given looper. */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        removeLocationUpdates(callback)
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        listeners[callback] = listener
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}
