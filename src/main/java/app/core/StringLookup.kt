package app.core

/** Turns a text key into the text to show or speak (e.g. in the user's language). */
fun interface StringLookup {
    fun lookup(key: String): String
}
