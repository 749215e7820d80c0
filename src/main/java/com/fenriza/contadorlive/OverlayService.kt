/*
 * Runs a foreground service that floats a transparent WebView over other apps and loads a page
 * whose URL comes from Prefs. Intents from the notification buttons switch between move and locked
 * mode, refit the window, reload the page or stop the service. In locked mode the window lets
 * touches pass through and stays translucent. In move mode a drag handle and a button bar appear,
 * and a drag saves the position as a fraction of the free screen space. The page calls back
 * through a JavaScript bridge to report its content size and style size, and to send events that
 * may play a sound.
 */
package com.fenriza.contadorlive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.math.max

class OverlayService : Service() {

    companion object {
        const val ACTION_START = "start"
        const val ACTION_STOP = "stop"
        const val ACTION_MOVE = "move"
        const val ACTION_LOCK = "lock"
        const val ACTION_PLACE = "place"
        const val ACTION_RELOAD = "reload"
        private const val CHANNEL = "overlay"
        private const val NOTIF_ID = 1
        /**
         * Alpha cap for locked mode: applyFlags takes the smaller of this and the saved alpha, so
         * a saved 1.0 shows as 0.8.
         */
        private const val MAX_PASSTHROUGH_ALPHA = 0.8f  // cap en fijo
        /**
         * Set to true only after the window is added, and back to false in onDestroy; other
         * classes can read it but not write it.
         */
        var running = false
            private set
    }

    private lateinit var wm: WindowManager
    private lateinit var prefs: Prefs

    private var root: FrameLayout? = null
    private var web: WebView? = null
    private var toolbar: LinearLayout? = null
    private var params: WindowManager.LayoutParams? = null

    private var moving = false
    /**
     * Content size in dp; these defaults apply until the page reports its own size through
     * Bridge.setSize.
     */
    private var contentW = 200
    private var contentH = 110
    /**
     * Last style size reported by the page; resize starts from it when no size override is saved.
     */
    private var lastStyleSize = 44
    /**
     * Time in ms of the last sound played, used to throttle onEvent.
     */
    private var lastSound = 0L

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        prefs = Prefs(this)
    }

    /**
     * Action intents return early without calling startInForeground; any other action, including
     * ACTION_START or a null intent, goes to the default path below.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Returns START_NOT_STICKY so the system does not recreate the service after stopSelf.
            ACTION_STOP -> { stopSelf(); return START_NOT_STICKY }
            ACTION_MOVE -> { setMoving(true); return START_STICKY }
            ACTION_LOCK -> { setMoving(false); return START_STICKY }
            ACTION_PLACE -> { applySize(); return START_STICKY }
            ACTION_RELOAD -> { applyPrefs(); web?.loadUrl(prefs.pageUrl()); return START_STICKY }
        }
        startInForeground()
        // A repeated start keeps the existing window and only reapplies prefs and reloads the
        // page.
        if (root == null) createOverlay() else { applyPrefs(); web?.loadUrl(prefs.pageUrl()) }
        return START_STICKY
    }

    // ---- Notificación ----
    private fun startInForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Contador flotante", NotificationManager.IMPORTANCE_LOW)
        )
        val open = Intent(this, MainActivity::class.java)
        val notif = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentTitle("Extensible Live activo")
            .setContentText("Toca \"Mover\" para recolocarlo")
            .setContentIntent(pending(open, activity = true))
            .addAction(Notification.Action.Builder(null, "Mover", pending(serviceIntent(ACTION_MOVE))).build())
            .addAction(Notification.Action.Builder(null, "Fijar", pending(serviceIntent(ACTION_LOCK))).build())
            .addAction(Notification.Action.Builder(null, "Cerrar", pending(serviceIntent(ACTION_STOP))).build())
            .setOngoing(true)
            .build()
        // On Android 14 and later the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun serviceIntent(action: String) =
        Intent(this, OverlayService::class.java).setAction(action)

    private fun pending(intent: Intent, activity: Boolean = false): PendingIntent {
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // The request code comes from the action, so each button gets its own PendingIntent; the
        // open intent has no action and uses 0.
        val code = intent.action?.hashCode() ?: 0
        return if (activity)
            PendingIntent.getActivity(this, code, intent, flags)
        else
            PendingIntent.getService(this, code, intent, flags)
    }

    /**
     * Truncates toward zero, for example 200 dp at density 2.75 gives 550 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ---- Overlay ----
    private fun createOverlay() {
        val container = FrameLayout(this)

        // WebView transparente
        val wv = WebView(this)
        wv.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        wv.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.isVerticalScrollBarEnabled = false
        wv.isHorizontalScrollBarEnabled = false
        // Exposes Bridge to page scripts as the global Android object.
        wv.addJavascriptInterface(Bridge(), "Android")
        wv.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Only main-frame failures trigger a reload after 5 s; subresource errors are
                // ignored.
                if (req.isForMainFrame) view.postDelayed({ view.loadUrl(prefs.pageUrl()) }, 5000)
            }
        }
        wv.loadUrl(prefs.pageUrl())
        container.addView(wv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Agarradero de arrastre (solo en modo mover)
        val handle = View(this).apply {
            val d = GradientDrawable()
            d.setColor(android.graphics.Color.argb(60, 254, 44, 85))
            d.setStroke(dp(2), android.graphics.Color.rgb(254, 44, 85))
            d.cornerRadius = dp(10).toFloat()
            background = d
            visibility = View.GONE
        }
        // Drag state captured by the listener: the window origin and the raw touch point at
        // ACTION_DOWN.
        var ox = 0; var oy = 0; var tx = 0f; var ty = 0f
        handle.setOnTouchListener { _, e ->
            val p = params ?: return@setOnTouchListener false
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { ox = p.x; oy = p.y; tx = e.rawX; ty = e.rawY }
                MotionEvent.ACTION_MOVE -> {
                    // New position is the origin plus the finger's travel in pixels.
                    p.x = ox + (e.rawX - tx).toInt()
                    p.y = oy + (e.rawY - ty).toInt()
                    wm.updateViewLayout(container, p)
                }
                MotionEvent.ACTION_UP -> {
                    val (sw, sh) = screenSize()
                    // Saves position as a fraction of the free space, for example x 265 with
                    // screen 1080 and window 550 gives 0.5; max(1, …) avoids dividing by zero when
                    // the window fills the width.
                    prefs.posX = (p.x.toFloat() / max(1, sw - p.width))
                    prefs.posY = (p.y.toFloat() / max(1, sh - p.height))
                }
            }
            true
        }
        container.addView(handle, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Barra inferior (A-, A+, Fijar) en modo mover
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = View.GONE
            fun btn(label: String, action: () -> Unit) = smallButton(label) { action() }
            // Each tap changes the text size by 4 through resize.
            addView(btn("A−") { resize(-4) })
            addView(btn("A+") { resize(+4) })
            addView(btn("✔ Fijar") { setMoving(false) })
        }
        container.addView(
            bar, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            )
        )

        // Gravity is top-start, so x and y are pixel offsets from the top-left corner.
        val lp = WindowManager.LayoutParams(
            dp(contentW), dp(contentH),
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            0,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }

        root = container
        web = wv
        toolbar = bar
        params = lp
        // The handle is kept in the tag so setMoving can find it.
        container.tag = handle
        // Flags are set before addView, so the window starts non-touchable unless it is in move
        // mode.
        applyFlags()
        wm.addView(container, lp)
        running = true
        // Turns the saved fractions into a pixel position.
        applySize()
    }

    private fun smallButton(text: String, onClick: () -> Unit): Button =
        Button(this).apply {
            this.text = text
            textSize = 12f
            // Clears the default minimums so buttons shrink to their text plus padding.
            minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
            setPadding(dp(10), dp(4), dp(10), dp(4))
            setOnClickListener { onClick() }
        }

    private fun resize(step: Int) {
        // For example, with no override and lastStyleSize 44, A+ saves 48; the result is clamped
        // to 16..120, and the reload lets the page read the new size through pageUrl.
        val base = if (prefs.sizeOverride > 0) prefs.sizeOverride else lastStyleSize
        prefs.sizeOverride = (base + step).coerceIn(16, 120)
        web?.loadUrl(prefs.pageUrl())
    }

    private fun screenSize(): Pair<Int, Int> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = wm.currentWindowMetrics.bounds
            b.width() to b.height()
        } else {
            val dm = resources.displayMetrics
            dm.widthPixels to dm.heightPixels
        }

    private fun applySize() {
        val p = params ?: return
        // Move mode widens the window to at least 220 dp and adds 48 dp of height for the button
        // bar.
        p.width = dp(if (moving) maxOf(contentW, 220) else contentW)
        p.height = dp(contentH + if (moving) 48 else 0)
        val (sw, sh) = screenSize()
        // Reverses the fraction saved on drag; max(0, …) puts the window at 0 when it is larger
        // than the screen.
        p.x = (prefs.posX * max(0, sw - p.width)).toInt()
        p.y = (prefs.posY * max(0, sh - p.height)).toInt()
        root?.let { wm.updateViewLayout(it, p) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Posted to the view's queue, then recomputes the position against the new screen size.
        root?.post { applySize() }
    }

    private fun setMoving(on: Boolean) {
        moving = on
        val container = root ?: return
        // Safe cast because createOverlay always sets the tag before root becomes non-null.
        val handle = container.tag as View
        handle.visibility = if (on) View.VISIBLE else View.GONE
        toolbar?.visibility = if (on) View.VISIBLE else View.GONE
        applyFlags()
        applySize()
    }

    private fun applyFlags() {
        val p = params ?: return
        // Never focusable; FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges.
        var f = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        if (!moving) {
            // When locked, touches pass through to the apps below.
            f = f or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            p.alpha = minOf(prefs.alpha, MAX_PASSTHROUGH_ALPHA)
        } else {
            p.alpha = 1f                                          // para moverlo, visible y nítido
        }
        p.flags = f
    }

    private fun applyPrefs() { applyFlags(); applySize() }

    override fun onDestroy() {
        running = false
        // runCatching absorbs an exception if the view is already detached.
        root?.let { runCatching { wm.removeView(it) } }
        web?.destroy()
        root = null
        web = null
        super.onDestroy()
    }

    /** Puente JS → servicio */
    private inner class Bridge {
        @JavascriptInterface
        fun setSize(w: Int, h: Int) {
            root?.post {
                // Enforces a floor of 60 x 30 dp on the size the page reports.
                contentW = max(60, w)
                contentH = max(30, h)
                applySize()
            }
        }

        @JavascriptInterface
        fun setStyleSize(size: Int) { lastStyleSize = size }

        @JavascriptInterface
        fun onEvent(type: String, seconds: Int) {
            val now = System.currentTimeMillis()
            // Allows at most one sound per second across all event types; throttled events are
            // dropped, not queued.
            if (now - lastSound < 1000) return
            val fire = when (type) {
                "gift" -> kotlin.math.abs(seconds) >= prefs.soundMinSeconds
                else -> true
            }
            if (fire) {
                lastSound = now
                Sounds.play(this@OverlayService, prefs)
            }
        }
    }

    /**
     * Binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
