/*
 * Turns slider progress into the gift notice duration and shows it on the label.
 */
package com.fenriza.contadorlive

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class WidgetDurationChanged(
    private val tDuration: Ref.IntRef,
    private val durLabel: TextView
) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        // Offset of 2: progress 0 means 2 s and progress 6 means 8 s.
        tDuration.element = seconds + 2
        durLabel.text = "Duración del aviso: ${tDuration.element} s"
    }
}
