/*
 * Forwards each received JSON state object unchanged to the activity's onState handler.
 */
package com.fenriza.contadorlive

import org.json.JSONObject

internal class StartStateReceiver(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(state: JSONObject) {
        activity.onState(state)
    }
}
