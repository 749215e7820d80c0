/*
 * Clears the status with null when connected and otherwise shows a reconnecting message.
 */
package com.fenriza.contadorlive

internal class StartConnectionStatus(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        activity.setStatus(if (connected) null else "Reconectando con el servidor...")
    }
}
