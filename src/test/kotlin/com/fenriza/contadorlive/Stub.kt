/*
 * Test helper that starts a Python stub server as a child process, sends it requests carrying room
 * and pin headers, and drives a Robolectric activity by searching its view tree for text. The
 * process handle is shared state, so start must come before call and stop must come after. The
 * until method advances the main looper's clock so delayed UI work runs. Both signedIn and answer
 * rely on it or on idle to settle the UI before the next check.
 */
package com.fenriza.contadorlive

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs stubs/widget_server.py for one test, calls it as room "ana", and walks the app's views. */
object Stub {
    private var process: Process? = null
    private val http = OkHttpClient()

    fun start(version: String? = null) {
        // The listOfNotNull call drops a null version, so the script then gets only the certs
        // argument. The start method blocks until the child's first merged output line is "ready"
        // and fails otherwise.
        process = ProcessBuilder(listOfNotNull("python3", "stubs/widget_server.py", "target/certs", version))
            .redirectErrorStream(true).start()
            .also { check(it.inputStream.bufferedReader().readLine() == "ready") }
    }

    fun stop() {
        // The child's stdin is closed before waitFor, which blocks until the process exits; with
        // nothing started this does nothing.
        process?.run { outputStream.close(); waitFor() }
        process = null
    }

    fun call(method: String, path: String, body: String? = null): JSONObject {
        val request = Request.Builder().url("https://widget-server.example$path")
            .header("X-Room", "ana").header("X-Pin", "1234")
            .method(method, body?.toRequestBody()).build()
        // Here !! throws if there is no body, and a non-JSON reply makes JSONObject throw; use
        // closes the response either way.
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** Lets the main looper run, its clock with it, until the condition holds (10 s at most). */
    fun until(condition: () -> Boolean) {
        // This 10 s limit is wall time, while each pass advances the looper clock by 100 ms.
        val end = System.nanoTime() + 10_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The sleep gives other threads real time to deliver results.
            Thread.sleep(20)
        }
    }

    /** The app signed in to room "ana", with its config loaded. */
    fun signedIn(): MainActivity {
        Prefs(RuntimeEnvironment.getApplication()).apply { room = "ana"; pin = "1234" }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { counting(activity) }
        return activity
    }

    /** Whether the home tab shows the room's countdown, started from an hour. */
    fun counting(activity: Activity) = texts(activity).any { it.startsWith("0:59:") || it.startsWith("1:00:00") }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    fun <T : View> find(root: View, text: String): T =
        views(root).filterIsInstance<TextView>().first { it.text.toString() == text } as T

    fun click(activity: Activity, text: String) = check(find<TextView>(activity.window.decorView, text).performClick())

    /** Fills the latest dialog's fields in order and presses its positive button. */
    fun answer(vararg values: String): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Because zip stops at the shorter list, extra values or extra fields are ignored.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().zip(values).forEach { (f, v) -> f.setText(v) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The idle call runs work already due without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }
}
