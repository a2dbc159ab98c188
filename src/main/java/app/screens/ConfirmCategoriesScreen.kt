/*
 * Screen where the user picks a category from a radio-button field and confirms it. The confirm
 * button stays disabled until a selection exists. On confirm, the chosen name goes to a
 * MessageRoomScreen on the navigator's stack, which is imported under the alias
 * CategorySelectionScreen.
 */
package app.screens

import app.navigation.FormController
import app.screens.MessageRoomScreen as CategorySelectionScreen
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.CtaView
import com.gardafen.members.sdk.views.RadioButtonsFieldView

class ConfirmCategoriesScreen : FormController() {

    override fun onScreenLoaded(screen: Screen?) {
        super.onScreenLoaded(screen)
        // If either expected view is missing or has another type, setup stops and the button keeps
        // its configured state.
        val confirmButtonView = fieldViews["confirm_button"] as? CtaView ?: return
        val radioButtonsView = fieldViews["categories"] as? RadioButtonsFieldView ?: return

        // Disabled up front; the listener enables it again once selectedFieldName is non-null.
        confirmButtonView.isEnabled = false
        radioButtonsView.setSelectionChangeListener {
            updateConfirmEnabled(confirmButtonView, radioButtonsView)
        }
    }

    override fun onAction(action: Action?, field: FormField?) {
        if (field?.name == "confirm_button") {
            // If we need to validate and we are invalid then we need to bail out now
            if (action?.needsValidation == true && !isFieldValid(field)) {
                return
            }
            val radioButtonsView = fieldViews["categories"] as? RadioButtonsFieldView
            val categoryName = radioButtonsView?.selectedFieldName ?: return
            // lastOrNull picks the most recently pushed instance when there are several. With none
            // on the stack, the selection is dropped silently.
            val roomScreenController = mainActivity.rootNavigator.screenStack
                .filterIsInstance<CategorySelectionScreen>()
                .lastOrNull()
            roomScreenController?.selectCategory(categoryName)
        }
        // Reached unless validation failed or no category is selected; both of those early returns
        // skip super.
        super.onAction(action, field)
    }

    companion object {
        private fun updateConfirmEnabled(ctaView: CtaView, radioButtonsView: RadioButtonsFieldView) {
            val selectedCategory = radioButtonsView.selectedFieldName
            ctaView.isEnabled = selectedCategory != null
        }
    }
}
