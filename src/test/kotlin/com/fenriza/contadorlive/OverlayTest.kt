package com.fenriza.contadorlive

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.media.SoundPool
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import com.fenriza.contadorlive.Stub.click
import com.fenriza.contadorlive.Stub.find
import com.fenriza.contadorlive.Stub.signedIn
import com.fenriza.contadorlive.Stub.until
import com.fenriza.contadorlive.Stub.views
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    @After fun down() = Stub.stop()

    /** Starts the widget from the home tab's button, as the app does. */
    private fun startWidget(): OverlayService {
        Stub.start()
        ShadowSettings.setCanDrawOverlays(true)
        val activity = signedIn()
        click(activity, "Mostrar widget")
        val intent = shadowOf(activity).nextStartedService
        assertEquals(OverlayService.ACTION_START, intent.action)
        return Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun window(): View =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.last()

    private fun web() = shadowOf(views(window()).filterIsInstance<WebView>().single())

    private fun params() = window().layoutParams as WindowManager.LayoutParams

    private fun action(service: OverlayService, title: String) {
        val action = shadowOf(service).lastForegroundNotification.actions.first { it.title == title }
        service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
    }

    @Test fun widgetShowsThePageAndItsNotificationActionsMoveFixAndClose() {
        val service = startWidget()
        assertTrue(OverlayService.running)
        assertEquals(prefs.pageUrl(), web().lastLoadedUrl)
        val touchless = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        assertEquals(touchless, params().flags and touchless)
        action(service, "Mover")
        assertEquals(0, params().flags and touchless)
        action(service, "Fijar")
        assertEquals(touchless, params().flags and touchless)
        action(service, "Cerrar")
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun dragStoresThePositionAsFractionsAndAPlusRaisesTheSize() {
        val service = startWidget()
        action(service, "Mover")
        val handle = window().tag as View
        fun touch(action: Int, x: Float, y: Float) = handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        val start = params().x to params().y
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 60f, 110f)
        touch(MotionEvent.ACTION_UP, 60f, 110f)
        val bounds = app.getSystemService(WindowManager::class.java)!!.currentWindowMetrics.bounds
        assertEquals((start.first + 50f) / (bounds.width() - params().width), prefs.posX, 0.001f)
        assertEquals((start.second + 100f) / (bounds.height() - params().height), prefs.posY, 0.001f)
        find<View>(window(), "A+").performClick()
        assertEquals(48, prefs.sizeOverride)
        assertTrue(web().lastLoadedUrl.endsWith("&size=48"))
    }

    @Test fun bridgeEventsSoundOnlyAtTheMinimumAndOncePerSecond() {
        val service = startWidget()
        prefs.sound = "ding"
        prefs.soundMinSeconds = 10
        val bridge = web().getJavascriptInterface("Android")
        fun event(type: String, seconds: Int) =
            bridge.javaClass.getMethod("onEvent", String::class.java, Int::class.java)
                .apply { isAccessible = true }.invoke(bridge, type, seconds)
        val field = Sounds.javaClass.getDeclaredField("pool").apply { isAccessible = true }
        val pool = { shadowOf(field.get(Sounds) as SoundPool) }
        event("gift", 9)
        assertEquals(null, field.get(Sounds))
        event("gift", -10)
        pool().notifyResourceLoaded(R.raw.ding, true)
        assertTrue(pool().wasResourcePlayed(R.raw.ding))
        pool().clearPlayed()
        event("share", 0)
        assertFalse(pool().wasResourcePlayed(R.raw.ding))
        Thread.sleep(1000)
        event("share", 0)
        assertTrue(pool().wasResourcePlayed(R.raw.ding))
        service.onDestroy()
    }

    /** Serves a version.json for version 6 with this url (the stand-in reads it on each request), and presses "Actualizar" on the offer. */
    private fun update(activity: MainActivity?, url: String): MainActivity {
        val version = File("target/version-6.json")
        version.writeText("""{"version_code": 6, "version_name": "6.0", "notes": "Nuevo", "url": "$url"}""")
        val shown = activity ?: run { Stub.start(version.path); signedIn() }
        val old = ShadowDialog.getLatestDialog()
        click(shown, "Buscar actualizaciones")
        until { ShadowDialog.getLatestDialog().let { it !== old && it?.isShowing == true } }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shown
    }

    @Test fun newerVersionIsOfferedAndItsDownloadOpensTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A url that would leave the server (here as user info before another host) downloads nothing.
        val activity = update(update(null, "@other.example/app.apk"), "/app.apk")
        assertEquals(1, shadowOf(downloads).requestCount)
        assertEquals("https://widget-server.example/app.apk", shadowOf(shadowOf(downloads).getRequest(0)).uri.toString())
        File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ExtensibleLive.apk").writeText("apk")
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.fenriza.contadorlive.files/downloads/ExtensibleLive.apk", install.data.toString())
    }
}
