package runtime

/**
 * Exposes the JVM class that backs this container's declarations.
 */
interface DeclarationContainer : kotlin.reflect.KDeclarationContainer {
    /**
     * Returns the [Class] instance corresponding to this container on the JVM.
     */
    val jClass: Class<*>
}
