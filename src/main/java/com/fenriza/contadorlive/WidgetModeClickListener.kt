/*
 * Click listener for one mode radio button that passes its stored mode list, group, index, value,
 * activity and button, plus the clicked view, to WidgetTabModes.modeClicked.
 */
package com.fenriza.contadorlive

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

class WidgetModeClickListener(
    val modes: List<Pair<String, String>>,
    val modeGroup: RadioGroup,
    val index: Int,
    val value: String,
    val activity: MainActivity,
    val button: RadioButton
) : View.OnClickListener {
    override fun onClick(view: View) {
        WidgetTabModes.modeClicked(modes, modeGroup, index, value, activity, button, view)
    }
}
