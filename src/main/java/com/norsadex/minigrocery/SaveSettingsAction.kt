package com.norsadex.minigrocery

import android.widget.CheckBox
import android.widget.EditText

// Deferred call into MainActivity with the captured form fields
class SaveSettingsAction(
    val mainActivity: MainActivity,
    val editText: EditText,
    val editText2: EditText,
    val editText3: EditText,
    val editText4: EditText,
    val editText5: EditText,
    val checkBox: CheckBox,
    val editText6: EditText,
    val editText7: EditText,
    val editText8: EditText,
) : () -> Any? {
    /**
     * Passes the ten captured fields in constructor order. Reordering either list swaps form
     * fields without any compile error, since most share the EditText type.
     */
    override fun invoke(): Any? {
        return MainActivity.saveSettings(mainActivity, editText, editText2, editText3, editText4, editText5, checkBox, editText6, editText7, editText8)
    }
}
