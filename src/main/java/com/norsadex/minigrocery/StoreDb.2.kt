package com.norsadex.minigrocery

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * Dividing by 100.0 goes through a double; 123456 cents prints as "1,234.56".
 */
fun money(cents: Long): String {
    return String.format(Locale.US, "%,.2f", cents / 100.0)
}

fun pesos(input: String): Long {
    // RoundingMode.UNNECESSARY makes amounts with more than two decimal places fail
    val cents = BigDecimal(input.trim())
        .setScale(2, RoundingMode.UNNECESSARY)
        .movePointRight(2)
        .longValueExact()
    // Negative amounts are rejected after parsing, so "-0.50" fails here, while "-0" passes as
    // zero cents.
    require(cents >= 0)
    return cents
}
