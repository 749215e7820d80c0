/*
 * Writes the picked accent hex into the shared reference that style saving reads.
 */
package com.fenriza.contadorlive

import kotlin.jvm.internal.Ref

internal class WidgetAccentSelected(private val accentColor: Ref.ObjectRef<String>) : (String) -> Unit {
    override fun invoke(hex: String) {
        accentColor.element = hex
    }
}
