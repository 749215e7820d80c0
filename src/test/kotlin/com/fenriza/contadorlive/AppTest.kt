package com.fenriza.contadorlive

import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.fenriza.contadorlive.Stub.answer
import com.fenriza.contadorlive.Stub.click
import com.fenriza.contadorlive.Stub.find
import com.fenriza.contadorlive.Stub.signedIn
import com.fenriza.contadorlive.Stub.texts
import com.fenriza.contadorlive.Stub.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Before fun up() = Stub.start()
    @After fun down() = Stub.stop()

    @Test fun signInReachesTheLiveStateAndRefusesBadInput() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val empty = answer("ana", "")
        assertEquals("Escribe tu usuario y tu PIN", ShadowToast.getTextOfLatestToast())
        val wrong = answer("ana", "9999")
        assertNotSame(empty, wrong)
        until { ShadowDialog.getLatestDialog() !== wrong }
        answer(" @Ana", "1234")
        until { Stub.counting(activity) }
        assertEquals("ana", activity.prefs.room)
    }

    @Test fun statusLineTellsWhenTheServerIsGoneAndBack() {
        val activity = signedIn()
        Stub.stop()
        until { "Reconectando con el servidor..." in texts(activity) }
        val status = find<TextView>(activity.window.decorView, "Reconectando con el servidor...")
        Stub.start()
        until { status.visibility == View.GONE }
    }

    @Test fun manualUpdateCheckWritesIntoTheVersionLabel() {
        val activity = signedIn()
        until { "Versión 5.0 · estás al día ✅" in texts(activity) }
        click(activity, "Buscar actualizaciones")
        assertEquals("Buscando actualizaciones...", activity.updateStatus!!.text.toString())
        until { activity.updateStatus!!.text == "Versión 5.0 · estás al día ✅" }
    }

    @Test fun giftSecondsAreSavedShownAndAddedByTheLiveFeed() {
        val activity = signedIn()
        click(activity, "Regalos")
        until { "  Rosa · 1 monedas · 0 s" in texts(activity) }
        val row = find<TextView>(activity.window.decorView, "  Rosa · 1 monedas · 0 s").parent as View
        row.performClick()
        answer("")
        assertEquals("Escribe un número entero de segundos", ShadowToast.getTextOfLatestToast())
        row.performClick()
        answer("-15")
        until { "  Rosa · 1 monedas · -15 s" in texts(activity) }
        assertEquals(-15, Stub.call("GET", "/config").getJSONObject("gifts").getInt("rosa"))
        val state = Stub.call("POST", "/live", """{"type": "gift", "user": "leo", "gift": "rosa", "count": 2}""")
        assertEquals(-30, state.getJSONObject("event").getInt("seconds"))
    }

    @Test fun widgetTabSavesTheModeAtOnceAndTheStyleInOneConfig() {
        val activity = signedIn()
        click(activity, "Widget")
        click(activity, "Monedas del directo")
        until { ShadowToast.getTextOfLatestToast() == "Modo: Monedas del directo" }
        assertEquals("coins", Stub.call("GET", "/config").getString("mode"))
        Stub.views(activity.window.decorView).filterIsInstance<EditText>().first().setText("Maratón")
        find<Switch>(activity.window.decorView, "Mostrar me gusta").isChecked = true
        click(activity, "Guardar estilo")
        until { ShadowToast.getTextOfLatestToast() == "Estilo guardado" }
        val style = Stub.call("GET", "/config").getJSONObject("style")
        assertEquals("Maratón", style.getString("title"))
        assertEquals(true, style.getBoolean("show_likes"))
        assertEquals(5, style.getJSONObject("toast").getInt("duration"))
        click(activity, "Inicio")
        until { texts(activity).any { it.startsWith("0 monedas\n") } }
    }
}
