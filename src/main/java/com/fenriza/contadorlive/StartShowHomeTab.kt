/*
 * Redraws tab 0 only if it is the tab currently shown.
 */
package com.fenriza.contadorlive

internal class StartShowHomeTab(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (activity.currentTab == 0) activity.showTab(0)
    }
}
