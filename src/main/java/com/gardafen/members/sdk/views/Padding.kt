/*
 * Holds four float insets, built directly, left at zero, or parsed from a brace-wrapped text form;
 * integerString writes them back in the same top, left, bottom, right order, with each value
 * truncated toward zero.
 */
package com.gardafen.members.sdk.views

import app.ui.TdLog

class Padding {
    @JvmField
    var left = 0f
    @JvmField
    var top = 0f
    @JvmField
    var right = 0f
    @JvmField
    var bottom = 0f

    constructor(left: Float, top: Float, right: Float, bottom: Float) {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    // parses "{top,left,bottom,right}"; all values are 0 when it cannot be parsed
    constructor(padding: String) {
        var top = 0f
        var left = 0f
        var bottom = 0f
        var right = 0f
        try {
            val p = padding
                .replace("{", "")
                .replace("}", "")
                .split(",")
            // Example: "{4,8,2,6}" gives top 4, left 8, bottom 2 and right 6, while "{4,8,2}" has
            // only three parts and falls into the catch with all zeros, as does any part that is
            // not a number.
            if (p.size != 4) throw Exception()
            left = p[1].toFloat()
            top = p[0].toFloat()
            right = p[3].toFloat()
            bottom = p[2].toFloat()
        } catch (e: Exception) {
            TdLog.error(this, "error: " + e.message)
            top = 0f
            left = 0f
            bottom = 0f
            right = 0f
        }
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    constructor()

    override fun toString(): String {
        return "top: $top, left: $left, bottom: $bottom, right: $right\n"
    }

    val integerString: String
        get() = "{" + top.toInt() + "," + left.toInt() + "," + bottom.toInt() + "," + right.toInt() + "}"
}
