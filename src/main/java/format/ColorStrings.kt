package format

/** Colours as the text the server's colour names use. */
object ColorStrings {
    /** The colour's eight hex digits, alpha first (AARRGGBB): 0xFF0060FC gives "FF0060FC". */
    @JvmStatic
    fun toHex(color: Int): String = String.format("%08X", color)
}
