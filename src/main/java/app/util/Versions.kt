package app.util

/**
 * Provides the current version
 */
internal object Versions {
    @JvmStatic
    fun current(): Version {
        // This backs Version.CURRENT, so every comparison against CURRENT depends on it.
        return Version(1, 6, 0)
    }
}
