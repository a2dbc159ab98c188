package app.fieldstate

import field.FieldProperty

/**
 * Views which implement this interface take the responsibility for applying (or not applying)
 * FieldProperties. This is usually useful when the properties handled needs to be applied
 * under some specific circumstances specific to the view logic. This logic belongs 
 * to the view and therefore the view needs to override the definition of having it on or off.
 */
interface PropertyAware {
    /**
     * Called whenever a Property is going to be applied. Returning True means that the view
     * handles the property itself and the default handlers skip it.
     *
     * Returning False leaves the property to the default handlers.
     */
    fun handlesProperty(fieldProperty: FieldProperty): Boolean
}
