package com.calletro.ui.utils

import android.graphics.Color
import com.calletro.util.APLogger

object Colors {
    private const val TAG = "Colors"

    /**
     * Strips whitespace, parentheses and the letters r, g, b, a, so "rgba(193, 39, 45, 0.53)"
     * becomes "193,39,45,0.53".
     */
    private val dropRGBA = Regex("""[\srgba()]""")

    fun isRGBString(color: String) = color.startsWith("rgb")

    /**
     *  Takes a percentage alpha value in [0,1] and converts it to [0-255]
     */
    fun parseAlpha(alpha: String): Int = (alpha.toDouble() * 255).toInt()

    /**
     * An unknown color name, a malformed hex string or a bad number yields null.
     */
    fun parseColor(colorString: String): Int? {
        try {
            return when {
                colorString.startsWith("#") -> Color.parseColor(colorString)
                isRGBString(colorString) -> parseRgba(colorString)
                else -> Color.parseColor(colorString)
            }
        } catch (e: IllegalArgumentException) {
            APLogger.error(TAG, "Failed to parse color string $colorString", e)
        }

        return null
    }

    /**
     * Parse a string with values of format rgb(193, 39, 45) or rgba(193, 39, 45, 0.53) and return it
     * as an Android compatible color Int.
     */
    fun parseRgba(color: String): Int {
        val rgbaString = dropRGBA.replace(color, "")
        val rgba = rgbaString.split(",")

        // Missing parts default to opaque alpha and zero channels; an alpha of 0.53 becomes 135.
        return Color.argb(
            rgba.getOrNull(3)?.let { parseAlpha(it) } ?: 255,
            rgba.getOrNull(0)?.toInt() ?: 0,
            rgba.getOrNull(1)?.toInt() ?: 0,
            rgba.getOrNull(2)?.toInt() ?: 0
        )
    }
}
