/*
 * Stores the widget settings in a private SharedPreferences file named "contador" and builds the
 * local widget page URL from them. Each getter returns a fixed default for a key never written.
 * Setters save asynchronously with apply, and some clean their input first, so readers such as
 * pageUrl always see the cleaned values.
 */
package com.fenriza.contadorlive

import android.content.Context

import java.net.URLEncoder

/** Ajustes del widget, compartidos entre la app y el servicio (SharedPreferences). */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("contador", Context.MODE_PRIVATE)

    /** Servidor único del widget. */
    val server: String get() = "https://widget-server.example/"

    var pin: String
        get() = sp.getString("pin", "") ?: ""
        set(v) = sp.edit().putString("pin", v).apply()

    var room: String
        get() = sp.getString("room", "") ?: ""
        set(v) = sp.edit().putString("room", v.trim().removePrefix("@").lowercase()).apply()

    // Posición del widget: fracciones de la pantalla (0..1).
    var posX: Float
        get() = sp.getFloat("pos_x", 0.5f)
        set(v) = sp.edit().putFloat("pos_x", v.coerceIn(0f, 1f)).apply()
    var posY: Float
        get() = sp.getFloat("pos_y", 0.02f)
        set(v) = sp.edit().putFloat("pos_y", v.coerceIn(0f, 1f)).apply()

    var alpha: Float
        get() = sp.getFloat("alpha", 0.80f)
        set(v) = sp.edit().putFloat("alpha", v).apply()

    // Se pasa a la página como "&clear=1".
    var clear: Boolean
        get() = sp.getBoolean("clear", false)
        set(v) = sp.edit().putBoolean("clear", v).apply()

    // 0 = tamaño por defecto; un valor mayor lo fuerza.
    var sizeOverride: Int
        get() = sp.getInt("size", 0)
        set(v) = sp.edit().putInt("size", v).apply()

    // Sonido del widget: nombre de un res/raw, "none" o "custom" (pista propia en soundUri).
    var sound: String
        get() = sp.getString("sound", "monedas") ?: "monedas"
        set(v) = sp.edit().putString("sound", v).apply()
    var soundUri: String
        get() = sp.getString("sound_uri", "") ?: ""
        set(v) = sp.edit().putString("sound_uri", v).apply()
    var volume: Float
        get() = sp.getFloat("volume", 0.8f)
        set(v) = sp.edit().putFloat("volume", v).apply()
    // Segundos mínimos para el sonido (0 = sin mínimo).
    var soundMinSeconds: Int
        get() = sp.getInt("sound_min", 0)
        set(v) = sp.edit().putInt("sound_min", v).apply()

    /** Último instante (ms) en que se leyó version.json — el check silencioso se limita a 1 vez/día. */
    var lastUpdateCheck: Long
        get() = sp.getLong("update_check", 0L)
        set(v) = sp.edit().putLong("update_check", v).apply()

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** URL completa de la página del widget con todos los parámetros. */
    fun pageUrl(demo: Boolean = false): String = buildString {
        append("file:///android_asset/widget.html")
        // server, room and pin are always present, even when empty (an unset pin gives "pin=").
        // The optional flags follow only when set, and size only when it is above 0.
        append("?server=${enc(server)}&room=${enc(room)}&pin=${enc(pin)}")
        if (clear) append("&clear=1")
        if (demo) append("&demo=1")
        if (sizeOverride > 0) append("&size=$sizeOverride")
    }
}
