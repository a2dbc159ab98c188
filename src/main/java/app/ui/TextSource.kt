/*
 * Exposes one nullable string for whatever type implements it.
 */
package app.ui

interface TextSource {
    val string: String?
}
