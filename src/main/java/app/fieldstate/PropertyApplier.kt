package app.fieldstate

import android.view.View
import app.forms.hasTag
import app.forms.isFlagged
import app.ui.ErrorDisplay
import app.ui.TdLog
import field.FieldProperty
import field.FieldState

/**
 * Based on the context of interaction with views,
 * the class applies properties to those views providing a set of default property
 * handlers. These default handlers are applied based on the type of property provided.
 */
open class PropertyApplier(
    private val getViews: () -> Set<View>,
    private val propertyDefaultHandlersProvider: PropertyHandlerProvider
) : StateHandler {
    private fun applyStateToViews(
        views: Set<View>, state: FieldState
    ) {
        if (!state.isNotEmpty) return
        // A view is kept when it carries one of the state's tags. It is excluded if it is an
        // ErrorDisplay that is flagged and invalid while the state sets skipIfNotErrorStatus.
        TdLog.debug(this, "Filtering views by Property aware Tag.")

        // Find all views that fulfill at least one by one tag from the list
        val filteredViews = views.filter { view ->
            return@filter view.hasTag(state.tags) && !(view is ErrorDisplay && state.skipIfNotErrorStatus && view.isFlagged() && !view.isValid)
        }

        // For every view filtered apply the properties; an IFieldPropertyAware
        // view only gets the properties it does not handle itself
        filteredViews.forEach { view ->
            if (view is PropertyAware) {
                TdLog.debug(this, "Applying properties to IFieldPropertyAware view.")
                // Filter properties if the view handles it.
                val filteredStates =
                    state.properties.filter { property -> !view.handlesProperty(property) }

                // This may be empty when the view claims every property, and
                // applyPropertiesWithDefaults then returns at once.
                applyPropertiesWithDefaults(view, filteredStates)
            } else {
                applyPropertiesWithDefaults(view, state.properties)
            }
        }
    }

    /**
     * Applies a list of properties onto the view using the default handler provider.
     *
     * @param view The view to apply the properties to
     * @param properties The list of properties to apply
     */
    protected open fun applyPropertiesWithDefaults(
        view: View, properties: List<FieldProperty>
    ) {
        if (properties.isEmpty()) return
        TdLog.debug(this, "Applying properties with default handlers.")

        // Each property is handled independently. One without a handler only logs a warning, and
        // the remaining properties still apply.
        properties.forEach { it ->
            propertyDefaultHandlersProvider
                .getHandler(it)
                ?.apply { applyProperty(view, it.value, it.data) }
                ?: run {
                    TdLog.warn(
                        this, "Unable to find handler for property"
                    )
                }
        }
    }

    override fun handleStates(
        states: List<FieldState>,
    ) {
        TdLog.debug(this, "Filtering non empty states. States list size ${states.size}.")

        // Empty states are dropped first, so views are not fetched when nothing applies.
        val filteredStates = states.filter {
            it.isNotEmpty
        }

        if (filteredStates.isEmpty()) return

        // getViews is called once per batch, and that same set is used for every state.
        val views = getViews()
        TdLog.debug(
            this,
            "Handling states. States list size: ${states.size}, views list size: ${
                views.size
            }."
        )
        for (state in filteredStates) {
            applyStateToViews(views, state)
        }
    }

    /**
     * Same as the primary constructor, with the provider argument first.
     */
    constructor(
        provider: PropertyHandlerProvider,
        getViews: () -> Set<View>
    ) : this(getViews, provider)
}
