/*
 * Holds the receipt header, footer and printer settings and converts them to and from JSON under
 * the same key names. A string from toJson, read back by fromJson, restores every field.
 */
package com.norsadex.minigrocery

import org.json.JSONObject

data class ReceiptSettings(
    val storeName: String = "MINI GROCERY",
    val address: String = "",
    val contact: String = "",
    val businessInfo: String = "",
    val footer: String = "THANK YOU!",
    val vatRegistered: Boolean = false,
    val printerIp: String = "",
    val printerPort: Int = 9100,
    val paperWidth: Int = 32,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("storeName", storeName)
        .put("address", address)
        .put("contact", contact)
        .put("businessInfo", businessInfo)
        .put("footer", footer)
        .put("vatRegistered", vatRegistered)
        .put("printerIp", printerIp)
        .put("printerPort", printerPort)
        .put("paperWidth", paperWidth)

    companion object {
        fun fromJson(s: String): ReceiptSettings {
            // Malformed JSON throws JSONException here.
            val o = JSONObject(s)
            // Missing keys fall back to the constructor defaults, and optString with no default
            // gives an empty string. The port and the width are not range-checked here.
            return ReceiptSettings(
                storeName = o.optString("storeName", "MINI GROCERY"),
                address = o.optString("address"),
                contact = o.optString("contact"),
                businessInfo = o.optString("businessInfo"),
                footer = o.optString("footer", "THANK YOU!"),
                vatRegistered = o.optBoolean("vatRegistered", false),
                printerIp = o.optString("printerIp"),
                printerPort = o.optInt("printerPort", 9100),
                paperWidth = o.optInt("paperWidth", 32),
            )
        }
    }
}
