package com.fenriza.contadorlive

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Callable that forwards each state object to the given activity's onState.
 */
internal class StartStateReceiver(activity: Any) :
    FunctionReferenceImpl(1, activity, MainActivity::class.java, "onState", "onState(Lorg/json/JSONObject;)V", 0),
    (JSONObject) -> Unit {
    /**
     * The receiver must be a MainActivity, otherwise the cast throws.
     */
    override fun invoke(state: JSONObject) {
        (receiver as MainActivity).onState(state)
    }
}
