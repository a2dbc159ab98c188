/*
 * Adds a swipe hint to the checkbox description of a MultiResponseFieldView.
 */
package accessibility

import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.views.MultiResponseFieldView as SwipeableCheckCellView

class SwipeCheckBoxAccessibility(view: SwipeableCheckCellView, label: TextView, checkButton: View): CheckBoxAccessibility(view, label, checkButton) {

    override fun getActionHint(): String? {
        // The swipe text follows the inherited hint after one space.
        return super.getActionHint() + " " + "Swipe right for details.".localize()
    }
}
