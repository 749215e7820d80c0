/*
 * Callback that switches the activity to tab index 1 when invoked.
 */
package com.fenriza.contadorlive

internal class SetGiftSecondsShowGiftsTab(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showTab(1)
    }
}
