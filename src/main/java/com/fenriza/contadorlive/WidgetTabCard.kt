/*
 * Lays out the widget style editor inside a card: mode choice, title, size, two colour palettes,
 * likes and shares switches, and gift notice options. All views and shared references come in
 * through the constructor, so this class only sets their order. The same references go on to
 * WidgetSaveStyle, which reads them when the save button is pressed.
 */
package com.fenriza.contadorlive

import android.widget.EditText
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class WidgetTabCard(
    private val activity: MainActivity,
    private val modeGroup: RadioGroup,
    private val title: EditText,
    private val sizeLabel: TextView,
    private val sizeBar: SeekBar,
    private val color: Ref.ObjectRef<String>,
    private val accentColor: Ref.ObjectRef<String>,
    private val showLikes: Switch,
    private val showShares: Switch,
    private val tEnabled: Switch,
    private val tName: Switch,
    private val tGift: Switch,
    private val tCount: Switch,
    private val tSeconds: Switch,
    private val tCoins: Switch,
    private val durLabel: TextView,
    private val tDuration: Ref.IntRef,
    private val modes: List<Pair<String, String>>,
    private val size: Ref.IntRef
) : (MainActivity.Col) -> Unit {
    override fun invoke(card: MainActivity.Col) {
        card.add(activity.label("Qué muestra", 13f))
        card.add(modeGroup)
        card.add(activity.labeled("Título (vacío = sin título)", title))
        card.add(sizeLabel)
        card.add(sizeBar)
        card.add(activity.label("Color de los números", 13f))
        // color.element is passed in as the current choice, and WidgetColorSelected writes the
        // tapped hex back into the same reference.
        card.add(
            activity.swatches(listOf("#ffffff", "#ffd400", "#00e5ff", "#39ff14", "#ff9500", "#ff2d78"), color.element, WidgetColorSelected(color))
        )
        card.add(activity.label("Color de acento (título, barra, avisos)", 13f))
        // The accent works the same way, with its own palette and reference.
        card.add(
            activity.swatches(listOf("#fe2c55", "#25f4ee", "#ffd400", "#b026ff", "#00c853", "#ff6d00"), accentColor.element, WidgetAccentSelected(accentColor))
        )
        card.add(showLikes)
        card.add(showShares)
        card.add(activity.section("Aviso de regalo"))
        card.add(tEnabled)
        card.add(tName)
        card.add(tGift)
        card.add(tCount)
        card.add(tSeconds)
        card.add(tCoins)
        card.add(durLabel)
        card.add(
            SeekBar(card.context).apply {
                // Progress 0..6 maps to a duration of 2..8 seconds
                max = 6
                // Progress comes from subtracting the offset; for example, a stored duration of 5
                // s puts the thumb at 3, and WidgetDurationChanged adds the 2 back.
                progress = tDuration.element - 2
                setOnSeekBarChangeListener(
                    activity.simpleSeek(WidgetDurationChanged(tDuration, durLabel))
                )
            }
        )
        // The save button receives every input by reference, so edits made after layout are still
        // captured when it is tapped.
        card.add(
            activity.button(
                "Guardar estilo",
                onClick = WidgetSaveStyle(
                    modes, modeGroup, title, size, color, accentColor,
                    showLikes, showShares, tEnabled, tName, tGift, tCount, tSeconds, tCoins, tDuration, activity
                )
            )
        )
    }
}
