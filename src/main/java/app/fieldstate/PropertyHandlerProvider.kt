package app.fieldstate

import field.FieldProperty

/**
 * A class that provides default behaviors for the different states
 */
interface PropertyHandlerProvider {
    /**
     * Gets a property handler depending on the assigned field property to be handled.
     *
     * @param property The property object to be handled when applied to the view.
     * @return A handler capable of handling this property or null if one is not found
     */
    fun getHandler(property: FieldProperty): PropertyHandler?
}
