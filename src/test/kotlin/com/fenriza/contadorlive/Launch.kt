package com.fenriza.contadorlive

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The start: `mvn -q test -Dtest=Launch` opens the app against the stand-in, prints its screen and draws target/launch.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test fun launch() {
        Stub.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
            println("Pantalla: " + Stub.texts(activity).filter { it.isNotBlank() })
            ShadowDialog.getLatestDialog()?.let { println("Diálogo: " + Stub.texts(it.window!!.decorView).filter { t -> t.isNotBlank() }) }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            Stub.stop()
        }
    }
}
