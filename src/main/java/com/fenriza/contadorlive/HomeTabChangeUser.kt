/*
 * Button action that reopens the activity's PIN prompt through askPin.
 */
package com.fenriza.contadorlive

internal class HomeTabChangeUser(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.askPin()
    }
}
