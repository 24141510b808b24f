/*
 * Hosts a web portal in a WebView and gates it on fine-location permission and an enabled GPS
 * provider, then watches native location fixes for mock providers and sudden jumps. onResume calls
 * checkAndRequestPermissionsAndGps, which either requests missing permissions, shows a GPS
 * settings dialog, or starts fused location updates; the permission launcher and the settings
 * launcher both call the same check again. Each fix goes through locationCallback into
 * checkLocationJump, and a detection goes to blockAndStop, which loads a local block page and
 * stops updates. onPageFinished then reads blockReason to pass the reason to that page.
 * filePathCallback carries a file-chooser request from onShowFileChooser to onActivityResult, and
 * cookies, cache and web storage are cleared on creation, on the login page, on a double back
 * press and in onDestroy.
 */
package com.welvino.ezsence

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.snackbar.Snackbar
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    private lateinit var myWebView: WebView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * The previous fix and the wall-clock time it was handled; lastLocation stays null until the
     * first fix, so the first fix can never count as a jump.
     */
    private var lastLocation: Location? = null
    private var lastTimestamp: Long = 0
    /**
     * The pending file-chooser answer. onShowFileChooser sets it, and onActivityResult or
     * onDestroy answers it and sets it back to null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Starts at 0, so the first back press at the root page always shows the snackbar, because the
     * current time minus 0 is far above 2000 ms.
     */
    private var lastBackPressTime: Long = 0
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Guards requestLocationUpdates against a second registration when onResume and a launcher
     * result both reach startLocationUpdates; stopLocationUpdates does nothing while it is false.
     */
    private var isLocationUpdatesActive = false
    /**
     * Written by blockAndStop and read by onPageFinished once the local block page has loaded.
     */
    private var blockReason: String? = null
    /**
     * Cleared only by the dialog's buttons, which is enough because the dialog cannot be
     * cancelled.
     */
    private var isGpsDialogShowing = false

    /**
     * Registered in onCreate; its result code is ignored, and any return from settings re-runs the
     * permission and GPS check.
     */
    private lateinit var locationSettingsLauncher: ActivityResultLauncher<Intent>

    companion object {
        // Used both when the chooser activity is started and when onActivityResult picks out that
        // result.
        const val FILE_CHOOSER_REQUEST_CODE = 1001
    }

    /**
     * Registered as a field initializer, so it exists before the activity is started. A permission
     * missing from the result map counts as denied. When location is granted the check runs again
     * and now takes the GPS branch; the camera result is not read here.
     */
    private val requestMultiplePermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (isFinishing || isDestroyed) return@registerForActivityResult

            val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
            Log.d("AppFlow", "Hasil permintaan izin: Lokasi Diberikan - $fineLocationGranted")

            if (fineLocationGranted) {
                // Jika izin diberikan, lanjutkan dengan pengecekan GPS
                checkAndRequestPermissionsAndGps()
            } else {
                // Jika izin lokasi ditolak, aplikasi tidak bisa jalan, tutup saja.
                Log.w("AppFlow", "Izin Lokasi ditolak. Menampilkan dialog keluar.")
                // The dialog cannot be cancelled, so the Keluar button and finish() are the only
                // way forward.
                showSafeDialog(
                    message = "Izin Lokasi sangat penting untuk aplikasi ini. Tanpa izin ini, aplikasi tidak dapat berfungsi dengan benar. Aplikasi akan ditutup.",
                    positiveText = "Keluar",
                    onPositive = { finish() }
                )
            }
        }

    /**
     * Updates arrive on the main looper, as passed to requestLocationUpdates, so UI work started
     * from here runs on the UI thread.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            try {
                if (isFinishing || isDestroyed) {
                    // Unregisters the callback so a closing activity receives no further fixes.
                    stopLocationUpdates()
                    return
                }
                for (location in locationResult.locations) {
                    Log.d("NativeLocation", "Lokasi native diterima: ${location.latitude}, ${location.longitude}")
                    // Location.isMock exists only from API 31; older releases use the deprecated
                    // isFromMockProvider flag.
                    val isFromMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        location.isMock
                    } else {
                        @Suppress("DEPRECATION")
                        location.isFromMockProvider
                    }
                    if (isFromMock) {
                        // Returning here skips the rest of the batch and the jump check, since
                        // updates are being stopped anyway.
                        blockAndStop("mock_gps_detected")
                        return
                    }
                    checkLocationJump(location)
                }
            } catch (e: Exception) {
                Log.e("LocationCallback", "Error di location callback: ${e.message}", e)
            }
        }
    }

    /**
     * The order matters: views must be found before setupWebView uses myWebView, and the settings
     * launcher must be registered before the activity starts. Permission and GPS checks are not
     * made here but in onResume. Any exception shows a toast and closes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            Log.d("MainActivity", "onCreate: Step 1 - Setting content view")
            setContentView(R.layout.activity_main)

            Log.d("MainActivity", "onCreate: Step 2 - Finding views")
            myWebView = findViewById(R.id.webview)
            swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)

            Log.d("MainActivity", "onCreate: Step 3 - Initializing location client")
            // Inisialisasi locationClient
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

            Log.d("MainActivity", "onCreate: Step 4 - Registering launchers")
            // Setelah kembali dari pengaturan lokasi, jalankan ulang fungsi pemeriksaan utama
            locationSettingsLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) {
                Log.d("AppFlow", "Kembali dari Pengaturan Lokasi. Memeriksa ulang GPS dan izin.")
                checkAndRequestPermissionsAndGps()
            }

            Log.d("MainActivity", "onCreate: Step 5 - Setting up WebView")
            setupWebView()
            // Runs after setupWebView so myWebView is initialized and its cache, history and form
            // data are wiped too; every launch starts with no cookies or web storage.
            clearAppSession()

            Log.d("MainActivity", "onCreate: Step 6 - Loading initial URL")
            loadInitialUrl()

            Log.d("MainActivity", "onCreate: Step 7 - Setting up swipe refresh")
            setupSwipeRefresh()

            Log.d("MainActivity", "onCreate: Completed successfully")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error di onCreate: ${e.message}", e)
            e.printStackTrace()
            Toast.makeText(this, "Terjadi kesalahan: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * removeAllCookies completes asynchronously and only logs its result. The isInitialized guard
     * covers calls from onDestroy or onBackPressed after an onCreate that failed before myWebView
     * was assigned. Failures are logged and swallowed.
     */
    private fun clearAppSession() {
        try {
            Log.d("Session", "Clearing app session...")

            // Bersihkan cookies
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies { success ->
                Log.d("Session", "Cookies cleared: $success")
            }
            cookieManager.flush()

            // Bersihkan WebView cache
            if (::myWebView.isInitialized) {
                myWebView.clearCache(true)
                myWebView.clearHistory()
                myWebView.clearFormData()
            }

            // Bersihkan WebStorage
            WebStorage.getInstance().deleteAllData()

            Log.d("Session", "Session cleared successfully")
        } catch (e: Exception) {
            Log.e("Session", "Error clearing session: ${e.message}", e)
        }
    }

    private fun setupSwipeRefresh() {
        // The spinner is turned off by onPageFinished after the reload; the catch turns it off
        // when reload itself throws.
        swipeRefreshLayout.setOnRefreshListener {
            try {
                myWebView.reload()
            } catch (e: Exception) {
                Log.e("SwipeRefresh", "Error saat reload: ${e.message}", e)
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    /**
     * Only Wi-Fi or cellular transports count, so a network with neither, such as Ethernet,
     * returns false and leads to the offline page. Any exception also returns false.
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val nw = cm.activeNetwork ?: return false
            val actNw = cm.getNetworkCapabilities(nw) ?: return false
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        } catch (e: Exception) {
            Log.e("Network", "Error checking network: ${e.message}", e)
            false
        }
    }

    /**
     * Also reached from the page through WebAppInterface.retryLoad. Connectivity is checked only
     * once here; later load failures are handled by onReceivedError.
     */
    private fun loadInitialUrl() {
        try {
            if (isNetworkAvailable()) {
                myWebView.loadUrl("https://portal.example/absensi/")
            } else {
                myWebView.loadUrl("file:///android_asset/offline.html")
            }
        } catch (e: Exception) {
            Log.e("WebView", "Error loading URL: ${e.message}", e)
        }
    }

    /**
     * Rethrows after logging so onCreate's catch closes the activity instead of running with a
     * half-configured WebView.
     */
    private fun setupWebView() {
        try {
            myWebView.settings.apply {
                javaScriptEnabled = true
                setGeolocationEnabled(true)
                databaseEnabled = true
                domStorageEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                // Appends a token to the default user agent, which WebView then sends with every
                // request it makes.
                userAgentString = this.userAgentString + " AbsensiAppNative"
            }

            // Pastikan cookies disimpan
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(myWebView, true)

            myWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT

            myWebView.webViewClient = object : WebViewClient() {
                // Turns the refresh spinner on for every page load, not only those started by a
                // swipe.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            swipeRefreshLayout.isRefreshing = true
                        }
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            swipeRefreshLayout.isRefreshing = false
                        }
                    }

                    // Every time either login URL finishes loading, cookies and storage are
                    // cleared again, so reaching the login page ends any earlier session.
                    if (url == "https://portal.example/absensi/" || url == "https://portal.example/absensi/index.php") {
                        Log.d("AppFlow", "Halaman Login terdeteksi ($url). Membersihkan session...")
                        clearAppSession()
                    }
                    // The block page defines blockUser only once it has loaded.
                    val reason = blockReason
                    // The reason is applied only when the block page itself finishes, so loading
                    // any other page leaves it unused.
                    if (url == "file:///android_asset/index.html" && reason != null) {
                        myWebView.evaluateJavascript("javascript:blockUser('$reason')", null)
                    }
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Only main-frame failures replace the page with the offline asset; failed
                    // images or scripts inside a page are ignored.
                    if (request.isForMainFrame && !isFinishing && !isDestroyed) {
                        runOnUiThread {
                            try {
                                myWebView.loadUrl("file:///android_asset/offline.html")
                            } catch (e: Exception) {
                                Log.e("WebView", "Error loading offline page: ${e.message}", e)
                            }
                        }
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url.toString()
                    // Any URL that is not https on the portal host itself, including tel:, mailto:
                    // or a host that only begins with the portal name, is handed to another app.
                    // Returning true keeps WebView from loading it. A null request becomes the
                    // string "null", which fails to open and is only logged.
                    return if (!isPortal(request?.url)) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)
                        } catch (e: Exception) {
                            Log.e("WebView", "Tidak bisa membuka URL eksternal: $url", e)
                        }
                        true
                    } else {
                        false
                    }
                }
            }

            myWebView.webChromeClient = object : WebChromeClient() {
                // An https request from the portal host gets every resource it asked for, such as
                // camera or microphone, while other origins are denied. If the activity is
                // finishing, the request is neither granted nor denied.
                override fun onPermissionRequest(request: PermissionRequest) {
                    try {
                        // Pastikan aktivitas masih aktif
                        if (!isFinishing && !isDestroyed) {
                            val origin = request.origin
                            if (isPortal(origin)) {
                                request.grant(request.resources)
                            } else {
                                request.deny()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("WebChromeClient", "Error granting permission: ${e.message}", e)
                    }
                }

                // Location goes to the page only when the app holds fine location and the GPS
                // provider is on. The third argument, false, keeps WebView from remembering the
                // answer, so it asks again on the next request.
                override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                    try {
                        val isAppPermissionGranted = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        if (isAppPermissionGranted && isGpsEnabled()) {
                            callback?.invoke(origin, true, false)
                        } else {
                            callback?.invoke(origin, false, false)
                        }
                    } catch (e: Exception) {
                        Log.e("WebChromeClient", "Error handling geolocation: ${e.message}", e)
                        callback?.invoke(origin, false, false)
                    }
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallbackValue: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    return try {
                        // An earlier chooser still waiting is answered with null first, so only
                        // one callback is ever pending.
                        this@MainActivity.filePathCallback?.onReceiveValue(null)
                        this@MainActivity.filePathCallback = filePathCallbackValue
                        val intent = fileChooserParams?.createIntent()
                        if (intent != null) {
                            try {
                                @Suppress("DEPRECATION")
                                startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
                                true
                            } catch (e: Exception) {
                                Log.e("FileChooser", "Gagal memulai FileChooser", e)
                                this@MainActivity.filePathCallback?.onReceiveValue(null)
                                this@MainActivity.filePathCallback = null
                                false
                            }
                        } else {
                            Log.w("FileChooser", "Gagal membuat intent untuk FileChooser.")
                            this@MainActivity.filePathCallback?.onReceiveValue(null)
                            this@MainActivity.filePathCallback = null
                            false
                        }
                    } catch (e: Exception) {
                        Log.e("FileChooser", "Error di onShowFileChooser: ${e.message}", e)
                        false
                    }
                }
            }

            // Exposes WebAppInterface to scripts as the global Android object on every page this
            // WebView loads, including the local asset pages.
            myWebView.addJavascriptInterface(WebAppInterface(this), "Android")
        } catch (e: Exception) {
            Log.e("WebView", "Error setting up WebView: ${e.message}", e)
            throw e
        }
    }

    // Only https on the portal host itself counts as the portal, for links and web permissions alike.
    private fun isPortal(uri: Uri?) = uri?.scheme == "https" && uri.host == "portal.example"

    /**
     * Only the GPS provider is checked, so a device set to network-only location counts as
     * disabled.
     */
    private fun isGpsEnabled(): Boolean {
        return try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            Log.d("AppFlow", "Status GPS Enabled: $isEnabled")
            isEnabled
        } catch (e: Exception) {
            Log.e("GPS", "Error checking GPS: ${e.message}", e)
            false
        }
    }

    private fun showEnableGpsDialog() {
        // The settings result and onResume both run the check; only one dialog is shown.
        if (isGpsDialogShowing) return
        isGpsDialogShowing = true
        // Open settings returns through locationSettingsLauncher, which re-runs the check and
        // shows this dialog again if GPS is still off.
        showSafeDialog(
            message = "GPS diperlukan untuk fitur absensi. Harap aktifkan GPS di Pengaturan.",
            positiveText = "Buka Pengaturan",
            negativeText = "Keluar Aplikasi",
            onPositive = {
                isGpsDialogShowing = false
                val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                locationSettingsLauncher.launch(intent)
            },
            onNegative = { isGpsDialogShowing = false; finish() }
        )
    }

    // Menampilkan dialog hanya jika aktivitas masih aktif
    private fun showSafeDialog(
        message: String,
        positiveText: String,
        negativeText: String? = null,
        onPositive: () -> Unit,
        onNegative: (() -> Unit)? = null
    ) {
        // Checked here and again inside the runnable, because runOnUiThread may run the block
        // later, after the activity has begun finishing.
        if (isFinishing || isDestroyed) return

        try {
            runOnUiThread {
                if (!isFinishing && !isDestroyed) {
                    // The dialog cannot be dismissed by back or an outside touch, so one of its
                    // buttons must be pressed.
                    val builder = AlertDialog.Builder(this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(positiveText) { _, _ -> onPositive() }

                    // A negative button appears only when both its text and its action are given.
                    if (negativeText != null && onNegative != null) {
                        builder.setNegativeButton(negativeText) { _, _ -> onNegative() }
                    }

                    builder.show()
                }
            }
        } catch (e: Exception) {
            Log.e("Dialog", "Error showing dialog: ${e.message}", e)
        }
    }

    /**
     * Reached from onResume, the permission result and the return from location settings. For
     * example, with neither permission granted, both go into one system request; with only
     * location granted, the list holds CAMERA alone and the GPS branch runs.
     */
    private fun checkAndRequestPermissionsAndGps() {
        if (isFinishing || isDestroyed) return

        try {
            val requiredPermissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA
            )
            val permissionsToRequest = requiredPermissions.filter {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }
            // Permissions not yet granted are requested while fine location is missing. Once it is
            // granted the GPS check runs, so a denied camera is not asked for again.
            if (Manifest.permission.ACCESS_FINE_LOCATION in permissionsToRequest) {
                Log.d("AppFlow", "Meminta izin aplikasi: ${permissionsToRequest.joinToString()}")
                requestMultiplePermissionsLauncher.launch(permissionsToRequest.toTypedArray())
            } else {
                Log.d("AppFlow", "Izin lokasi sudah diberikan.")
                if (isGpsEnabled()) {
                    Log.d("AppFlow", "GPS aktif. Memulai pembaruan lokasi.")
                    startLocationUpdates()
                } else {
                    Log.d("AppFlow", "GPS tidak aktif. Menampilkan dialog untuk mengaktifkan GPS.")
                    showEnableGpsDialog()
                }
            }
        } catch (e: Exception) {
            Log.e("Permissions", "Error checking permissions: ${e.message}", e)
        }
    }

    /**
     * The early return keeps a second registration from being made; the client is recreated when
     * onDestroy has set it to null.
     */
    private fun startLocationUpdates() {
        if (isFinishing || isDestroyed || isLocationUpdatesActive) return

        try {
            if (fusedLocationClient == null) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d("NativeLocation", "Memulai pembaruan lokasi native.")
                // Asks for high-accuracy fixes every 2 s, accepts them as often as every 1 s, and
                // lets them be batched for up to 3 s. setWaitForAccurateLocation holds back the
                // first fix until it is accurate.
                val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, TimeUnit.SECONDS.toMillis(2))
                    .setWaitForAccurateLocation(true)
                    .setMinUpdateIntervalMillis(TimeUnit.SECONDS.toMillis(1))
                    .setMaxUpdateDelayMillis(TimeUnit.SECONDS.toMillis(3))
                    .build()

                fusedLocationClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                // Set right after the request call returns, so the guard also holds while the
                // registration is still completing.
                isLocationUpdatesActive = true
            } else {
                Log.w("NativeLocation", "Panggilan startLocationUpdates tanpa izin lokasi.")
            }
        } catch (e: Exception) {
            Log.e("Location", "Error starting location updates: ${e.message}", e)
        }
    }

    /**
     * The flag is cleared only when a client exists to remove the callback from.
     */
    private fun stopLocationUpdates() {
        if (!isLocationUpdatesActive) return

        try {
            fusedLocationClient?.let {
                Log.d("NativeLocation", "Menghentikan pembaruan lokasi native.")
                it.removeLocationUpdates(locationCallback)
                isLocationUpdatesActive = false
            }
        } catch (e: Exception) {
            Log.e("Location", "Error stopping location updates: ${e.message}", e)
        }
    }

    /**
     * Time is the wall clock when each fix is handled, not the fix's own time. Example: a fix 3500
     * m from the last one, handled 2000 ms later, gives 2 s and blocks. At 800 ms the division
     * gives 0, and at 6000 ms it gives 6, so neither blocks.
     */
    private fun checkLocationJump(currentLocation: Location) {
        try {
            val currentTime = System.currentTimeMillis()
            if (lastLocation != null) {
                val distance = lastLocation!!.distanceTo(currentLocation)
                // Integer division drops the remainder, so any gap under 1000 ms counts as 0 s and
                // is excluded by the timeElapsedSec > 0 test.
                val timeElapsedSec = (currentTime - lastTimestamp) / 1000
                if (distance > 3000 && timeElapsedSec < 5 && timeElapsedSec > 0) {
                    Log.w("LocationJump", "Loncatan lokasi terdeteksi! Jarak: $distance m, Waktu: $timeElapsedSec detik")
                    blockAndStop("location_jump_detected")
                }
            }
            // Every fix becomes the new baseline, including one that triggered a block.
            lastLocation = currentLocation
            lastTimestamp = currentTime
        } catch (e: Exception) {
            Log.e("LocationJump", "Error checking location jump: ${e.message}", e)
        }
    }

    /**
     * Called from the location callback. The page swap runs through runOnUiThread, while stopping
     * updates happens outside it, right away.
     */
    private fun blockAndStop(reason: String) {
        try {
            Log.w("BlockUser", "Memblokir pengguna karena: $reason")
            runOnUiThread {
                if (!isFinishing && !isDestroyed) {
                    try {
                        // onPageFinished passes the reason to blockUser once index.html has loaded.
                        // It is placed inside single quotes without escaping, so it must be a
                        // plain identifier with no quote characters. Both callers pass fixed ids.
                        blockReason = reason
                        myWebView.loadUrl("file:///android_asset/index.html")
                    } catch (e: Exception) {
                        Log.e("BlockUser", "Error loading block page: ${e.message}", e)
                    }
                }
            }
            stopLocationUpdates()
        } catch (e: Exception) {
            Log.e("BlockUser", "Error in blockAndStop: ${e.message}", e)
        }
    }

    override fun onPause() {
        // Updates stop while the activity is not visible; onResume restarts them through the
        // permission and GPS check.
        super.onPause()
        try {
            Log.d("AppFlow", "onPause dipanggil. Menghentikan pembaruan lokasi.")
            stopLocationUpdates()

            // Flush cookies to ensure session is saved
            val cookieManager = CookieManager.getInstance()
            // Writes cookies held in memory to storage before the process may be stopped.
            cookieManager.flush()
        } catch (e: Exception) {
            Log.e("Lifecycle", "Error in onPause: ${e.message}", e)
        }
    }

    /**
     * Also fires when a permission dialog or location settings closes, alongside those launchers'
     * own callbacks. isLocationUpdatesActive and isGpsDialogShowing keep the repeated checks from
     * registering twice or stacking dialogs.
     */
    override fun onResume() {
        super.onResume()
        try {
            Log.d("AppFlow", "onResume dipanggil. Memulai pengecekan izin dan GPS.")
            checkAndRequestPermissionsAndGps()
        } catch (e: Exception) {
            Log.e("Lifecycle", "Error in onResume: ${e.message}", e)
        }
    }

    /**
     * A pending chooser is answered with null so WebView is not left waiting, and the session is
     * cleared before super.onDestroy.
     */
    override fun onDestroy() {
        try {
            stopLocationUpdates()
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            fusedLocationClient = null

            // Clear session on destroy
            clearAppSession()
        } catch (e: Exception) {
            Log.e("Lifecycle", "Error in onDestroy: ${e.message}", e)
        }
        super.onDestroy()
    }

    @Deprecated("onActivityResult digunakan untuk file chooser")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes pass through to the superclass call above with nothing else done.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            try {
                var results: Array<Uri>? = null

                if (resultCode == Activity.RESULT_OK) {
                    // Several picks arrive in clipData; for example, three items give three URIs.
                    // The elvis branch uses data.data only when clipData is null, since the let
                    // result is never null. A cancelled or failed result leaves null, which tells
                    // WebView nothing was chosen.
                    data?.clipData?.let { clipData ->
                        results = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                    } ?: data?.data?.let { dataUri ->
                        results = arrayOf(dataUri)
                    }
                }

                filePathCallback?.onReceiveValue(results)
                filePathCallback = null
            } catch (e: Exception) {
                Log.e("ActivityResult", "Error in onActivityResult: ${e.message}", e)
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        }
    }

    /**
     * WebView history is used first. At the root, a press within 2000 ms of the last one clears
     * the session and exits. For example, a second press 1500 ms after the first exits, while one
     * 2500 ms later shows the snackbar again and restarts the window.
     */
    override fun onBackPressed() {
        try {
            if (myWebView.canGoBack()) {
                myWebView.goBack()
            } else {
                if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                    // User presses back twice quickly - clear session and exit
                    clearAppSession()
                    super.onBackPressed()
                } else {
                    lastBackPressTime = System.currentTimeMillis()
                    Snackbar.make(myWebView, "Tekan sekali lagi untuk keluar", Snackbar.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Log.e("BackPress", "Error handling back press: ${e.message}", e)
            super.onBackPressed()
        }
    }

    /**
     * Script calls arrive on a WebView background thread, so each method moves its work to the UI
     * thread and first checks that the context is a live activity.
     */
    class WebAppInterface(private val context: Context) {
        @JavascriptInterface
        fun exitApp() {
            try {
                if (context is Activity && !context.isFinishing) {
                    context.runOnUiThread {
                        context.finish()
                    }
                }
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Error in exitApp: ${e.message}", e)
            }
        }

        @JavascriptInterface
        fun retryLoad() {
            try {
                if (context is MainActivity && !context.isFinishing && !context.isDestroyed) {
                    context.runOnUiThread {
                        context.loadInitialUrl()
                    }
                }
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Error in retryLoad: ${e.message}", e)
            }
        }

        @JavascriptInterface
        fun clearLoginData() {
            try {
                if (context is MainActivity && !context.isFinishing && !context.isDestroyed) {
                    context.runOnUiThread {
                        CookieManager.getInstance().removeAllCookies { success ->
                            Log.d("Logout", "Cookies cleared: $success")
                        }
                        CookieManager.getInstance().flush()
                        context.myWebView.clearCache(true)
                        context.myWebView.clearHistory()
                        context.myWebView.clearFormData()
                        WebStorage.getInstance().deleteAllData()
                        context.myWebView.loadUrl("https://portal.example/absensi/")
                        Toast.makeText(context, "Logout berhasil", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Error in clearLoginData: ${e.message}", e)
            }
        }
    }
}
