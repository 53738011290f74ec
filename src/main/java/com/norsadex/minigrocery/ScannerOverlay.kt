/*
 * Draws a fixed aiming guide over a scanner view, placed as fractions of the view's current size.
 */
package com.norsadex.minigrocery

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

// Scanner overlay: a red aiming box with a horizontal guide line through its middle
class ScannerOverlay internal constructor(mainActivity: MainActivity) : View(mainActivity) {
    private val red = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        color = Color.RED
        style = Paint.Style.STROKE
        // The stroke width is 5 scaled by screen density.
        strokeWidth = resources.displayMetrics.density * 5.0f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Example: on a 1000x2000 view the box spans x 300–700 and y 860–1140, and the line runs
        // from x 320 to 680 at y 1000, inside the box.
        canvas.drawRect(width * 0.3f, height * 0.43f, width * 0.7f, height * 0.57f, red)
        canvas.drawLine(width * 0.32f, height * 0.5f, width * 0.68f, height * 0.5f, red)
    }
}
