/*
 * Stores the slider value in prefs divided by 100, so 75 becomes 0.75, and shows the percent on
 * the label.
 */
package com.fenriza.contadorlive

import android.widget.TextView

internal class WidgetVolumeChanged(
    private val activity: MainActivity,
    private val volLabel: TextView
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        activity.prefs.volume = i / 100f
        volLabel.text = "Volumen: $i %"
    }
}
