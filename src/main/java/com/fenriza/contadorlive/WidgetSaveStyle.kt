/*
 * Gathers the widget editor's current inputs into one config object and sends it through
 * activity.saveConfig. Shared references hold the size, colours and toast duration. Switches and
 * the title field are read at the moment of saving, so the saved values match whatever the editor
 * shows when the button is tapped.
 */
package com.fenriza.contadorlive

import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Switch
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class WidgetSaveStyle(
    private val modes: List<Pair<String, String>>,
    private val modeGroup: RadioGroup,
    private val title: EditText,
    private val size: Ref.IntRef,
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
    private val tDuration: Ref.IntRef,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // Radio button ids start at 100, one per mode
        val mode = modes.getOrNull(modeGroup.checkedRadioButtonId - 100)?.first ?: "subathon"
        // The toast options are nested in their own object under the toast key, next to the
        // top-level style fields.
        val style = JSONObject()
            .put("title", title.text.toString())
            .put("size", size.element)
            .put("color", color.element) // números
            .put("accent", accentColor.element) // acento
            .put("show_likes", showLikes.isChecked)
            .put("show_shares", showShares.isChecked)
            .put(
                "toast",
                JSONObject()
                    .put("enabled", tEnabled.isChecked)
                    .put("name", tName.isChecked)
                    .put("gift", tGift.isChecked)
                    .put("count", tCount.isChecked)
                    .put("seconds", tSeconds.isChecked)
                    .put("coins", tCoins.isChecked)
                    .put("duration", tDuration.element)
            )
        // WidgetStyleSaved is passed as the callback and shows a confirmation toast.
        activity.saveConfig(JSONObject().put("mode", mode).put("style", style), WidgetStyleSaved(activity))
    }
}
