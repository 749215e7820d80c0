/*
 * Plays the widget's sound in one of two ways: built-in clips go through one shared SoundPool that
 * loads each raw resource once, and a user track gets a new MediaPlayer on every call. The volume
 * is read from Prefs on each play.
 */
package com.fenriza.contadorlive

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri

/**
 * Sonidos del widget: los incluidos en res/raw o una pista propia del usuario.
 */
object Sounds {
    // Sonidos incluidos: nombre del recurso raw a etiqueta visible.
    val BUILT_IN = listOf(
        "monedas" to "Monedas", "campana" to "Campana", "ding" to "Ding",
        "pop" to "Pop", "fanfarria" to "Fanfarria",
    )

    private val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
    private var pool: SoundPool? = null
    /**
     * Maps a sound name to its SoundPool sample id, stored as soon as loading starts.
     */
    private val loaded = HashMap<String, Int>()

    private fun rawId(ctx: Context, name: String): Int =
        ctx.resources.getIdentifier(name, "raw", ctx.packageName)

    /**
     * Reproduce el sonido 'name' (o el de Prefs si no se da) al volumen configurado.
     * "none" no suena; "custom" reproduce la pista del usuario; el resto busca un res/raw homónimo.
     */
    fun play(ctx: Context, prefs: Prefs, name: String = prefs.sound) {
        if (name == "none") return
        if (name == "custom") { playUri(ctx, prefs.soundUri, prefs.volume); return }
        // The pool is built on the first play and reused afterwards, with up to four overlapping
        // streams.
        val sp = pool ?: SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs).build().also { pool = it }
        val id = loaded[name]
        if (id != null) { sp.play(id, prefs.volume, prefs.volume, 1, 0, 1f); return }
        // getIdentifier returns 0 when no raw resource has that name, and then nothing plays.
        val resId = rawId(ctx, name).takeIf { it != 0 } ?: return
        // A sound cannot play before it finishes loading, so its first play happens in this
        // listener, and only when the status is 0 (success).
        sp.setOnLoadCompleteListener { p, sid, status -> if (status == 0) p.play(sid, prefs.volume, prefs.volume, 1, 0, 1f) }
        loaded[name] = sp.load(ctx.applicationContext, resId, 1)
    }

    private fun playUri(ctx: Context, uri: String, volume: Float) {
        if (uri.isBlank()) return
        // Each call gets its own player. The player is released when playback completes, on a
        // playback error, or here if any setup step throws.
        val mp = MediaPlayer()
        runCatching {
            mp.setAudioAttributes(attrs)
            mp.setDataSource(ctx.applicationContext, Uri.parse(uri))
            mp.setVolume(volume, volume)
            mp.setOnCompletionListener { it.release() }
            mp.setOnErrorListener { it, _, _ -> it.release(); true }
            mp.prepareAsync(); mp.setOnPreparedListener { it.start() }
        }.onFailure { mp.release() }
    }
}
