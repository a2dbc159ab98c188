/*
 * Parses and prints size values written as text: the keywords content and parent, percentages, and
 * plain whole numbers taken as dp.
 */
package app.typography

import com.gardafen.members.sdk.utils.FieldUtils

class Dimension(val type: DimensionType, val value: Float = 0f) {
    companion object {
        @JvmStatic
        fun parse(value: String) : Dimension? {
            if (value == "content") return Dimension(DimensionType.CONTENT)
            if (value == "parent") return Dimension(DimensionType.PARENT)

            if (value.contains("%")) {
                return FieldUtils.parseFloatOrNull(value.replace("%", ""))
                    ?.let { Dimension(DimensionType.PERCENT, it) }
            }

            // A result of -1 counts as unparsed, so the value falls through to null.
            val dpValue = FieldUtils.parseIntOrMinusOne(value)
            if (dpValue != -1) return Dimension(DimensionType.DP, dpValue.toFloat())

            return null
        }
    }

    fun toDisplayString(): String {
        return when (type) {
            // DP drops any fraction, while PERCENT prints the float as it is: 50f becomes "50.0%",
            // which parse routes back into the percentage branch.
            DimensionType.DP -> value.toInt().toString()
            DimensionType.PERCENT -> "$value%"
            DimensionType.PARENT -> "parent"
            DimensionType.CONTENT -> "content"
        }
    }
}
