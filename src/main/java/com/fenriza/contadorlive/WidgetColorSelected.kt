/*
 * Writes the picked number colour hex into the shared reference that style saving reads.
 */
package com.fenriza.contadorlive

import kotlin.jvm.internal.Ref

internal class WidgetColorSelected(private val color: Ref.ObjectRef<String>) : (String) -> Unit {
    override fun invoke(hex: String) {
        color.element = hex
    }
}
