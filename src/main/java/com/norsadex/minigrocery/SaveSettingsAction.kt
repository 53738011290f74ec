/*
 * Wraps the settings form widgets as a no-argument function, so the save can be run later by
 * anything that accepts () -> Any?.
 */
package com.norsadex.minigrocery

import android.widget.CheckBox
import android.widget.EditText

// Deferred call into MainActivity with the captured form fields
class SaveSettingsAction(
    val mainActivity: MainActivity,
    val storeName: EditText,
    val address: EditText,
    val contact: EditText,
    val businessInfo: EditText,
    val footer: EditText,
    val vatRegistered: CheckBox,
    val printerIp: EditText,
    val printerPort: EditText,
    val paperWidth: EditText,
) : () -> Any? {
    override fun invoke(): Any? {
        // Returns whatever saveSettings returns, unchanged.
        return MainActivity.saveSettings(mainActivity, storeName, address, contact, businessInfo, footer, vatRegistered, printerIp, printerPort, paperWidth)
    }
}
