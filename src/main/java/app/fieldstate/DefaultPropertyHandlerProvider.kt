/*
 * Resolves the handler for a field property by comparing the property's type with each handler's
 * type. createDefault builds a provider over the standard set of view-property handlers, covering
 * enablement, visibility, text, accessibility, error status, actions, layout and input clearing.
 */
package app.fieldstate

import app.view.property.AccessibilityVisibilityHandler
import app.view.property.ClearInputHandler
import app.view.property.EnabledHandler
import app.view.property.ErrorStatusHandler
import app.view.property.FocusAccessibilityHandler
import app.view.property.ResetActionEventStatesHandler
import app.view.property.ResetLayoutHandler
import app.view.property.TextColorHandler
import app.view.property.TextHandler
import app.view.property.UpdateActionEventStatesHandler
import app.view.property.UpdateActionHandler
import app.view.property.UpdateLayoutHandler
import app.view.property.VisibilityHandler
import field.FieldProperty

class DefaultPropertyHandlerProvider(private val handlers: List<PropertyHandler>) : PropertyHandlerProvider {
    override fun getHandler(property: FieldProperty): PropertyHandler? {
        // Linear search where the first handler with an equal type wins, so with duplicate types
        // the list order decides. When nothing matches, the result is null.
        return handlers.find { op ->
            op.type == property.type
        }
    }

    companion object {
        fun createDefault(): PropertyHandlerProvider {
            // Each call builds fresh handler instances. The order below matters only if two
            // handlers report the same type.
            return DefaultPropertyHandlerProvider(
                listOf(
                    EnabledHandler(),
                    VisibilityHandler(),
                    TextHandler(),
                    TextColorHandler(),
                    AccessibilityVisibilityHandler(),
                    FocusAccessibilityHandler(),
                    ErrorStatusHandler(),
                    UpdateActionHandler(),
                    UpdateActionEventStatesHandler(),
                    ResetActionEventStatesHandler(),
                    UpdateLayoutHandler(),
                    ResetLayoutHandler(),
                    ClearInputHandler()
                )
            )
        }
    }
}
