/*
 * Saves the minimum gift seconds for a sound straight into prefs and updates the label to match.
 */
package com.fenriza.contadorlive

import android.widget.TextView

internal class WidgetMinSecondsChanged(
    private val activity: MainActivity,
    private val minLabel: TextView
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        activity.prefs.soundMinSeconds = i
        minLabel.text = "Sonar solo si el regalo suma ≥ $i s"
    }
}
