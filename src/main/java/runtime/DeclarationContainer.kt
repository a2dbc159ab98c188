package runtime

/**
 * Exposes the JVM class that backs this container's declarations.
 */
interface DeclarationContainer : ua.c_2 {
    /**
     * Returns the [Class] instance corresponding to this container on the JVM.
     */
    val jClass: Class<*>
}
