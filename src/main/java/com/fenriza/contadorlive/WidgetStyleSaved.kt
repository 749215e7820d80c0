/*
 * Callback passed to saveConfig that shows a style saved toast.
 */
package com.fenriza.contadorlive

internal class WidgetStyleSaved(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.toast("Estilo guardado")
    }
}
