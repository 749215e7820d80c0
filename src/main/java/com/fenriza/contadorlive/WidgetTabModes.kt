package com.fenriza.contadorlive

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import org.json.JSONObject

object WidgetTabModes {
    /**
     * Checks the clicked mode's button and saves that mode at once, naming it in a toast.
     */
    fun modeClicked(
        modes: List<Pair<String, String>>,
        modeGroup: RadioGroup,
        index: Int,
        value: String,
        activity: MainActivity,
        button: RadioButton,
        view: View
    ) {
        modeGroup.check(button.id)
        activity.saveConfig(JSONObject().put("mode", value)) { activity.toast("Modo: ${modes[index].second}") }
    }
}
