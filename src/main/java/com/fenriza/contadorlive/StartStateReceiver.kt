package com.fenriza.contadorlive

import org.json.JSONObject

/**
 * Callable that forwards each state object to the given activity's onState.
 */
internal class StartStateReceiver(private val receiver: Any) : (JSONObject) -> Unit {
    /**
     * The receiver must be a MainActivity, otherwise the cast throws.
     */
    override fun invoke(state: JSONObject) {
        (receiver as MainActivity).onState(state)
    }
}
