/*
 * Adapts a single Int callback to SeekBar's listener interface and ignores the tracking events.
 */
package com.fenriza.contadorlive

import android.widget.SeekBar

class SimpleSeekListener(private val onChange: (Int) -> Unit) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
        // Changes made in code, such as setting progress during layout, are not forwarded.
        if (fromUser) onChange(p)
    }
    override fun onStartTrackingTouch(s: SeekBar) {}
    override fun onStopTrackingTouch(s: SeekBar) {}
}
