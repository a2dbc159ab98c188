/*
 * Lays out form field views side by side in one horizontal ConstraintLayout row, splitting its
 * width by a running sum of field fractions. attachTo must run first: it gives the row
 * LinearLayout params, inserts it into the parent and places the first view between the row's left
 * edge and a vertical guideline at that field's fraction. Each later addFieldRow chains the next
 * view from the previous guideline and aligns its baseline with the previous view. The shared
 * constraintSet gathers every constraint and is reapplied after each view is added, while
 * lastViewId and lastChildId carry the chain from one call to the next.
 */
package app.typography

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import com.gardafen.members.sdk.R
import app.ui.ViewUtils
import com.gardafen.members.sdk.data.FormField
import kotlin.math.roundToInt

class ExpandableRow(context: Context) : ConstraintLayout(context) {

    /**
     * Id of the most recently added field view, or -1 until attachTo sets it.
     */
    private var lastViewId = -1
    /**
     * Id of the guideline the next view starts from.
     */
    private var lastChildId = -1
    private val spacing = resources.getDimensionPixelSize(R.dimen.field_spacing)
    /**
     * Half of the field spacing, rounded, so 15 px of spacing gives 8 px.
     */
    private val halfSpacing = (spacing / 2f).roundToInt()
    /**
     * Running sum of the fractions of the fields placed so far; attachTo resets it to the first
     * field's fraction.
     */
    var filledRatio = 0f
    /**
     * Margins of the last child seen by setBottomMargin, kept so the next child can be compared
     * against them.
     */
    var topMargin = 0
    var bottomMargin = 0
    /**
     * Adds an unconstrained Guideline with a fresh id; the caller must declare it in constraintSet
     * and set its percent.
     */
    private fun createSpacer() : Int {
        val guide = Guideline(context)
        guide.id = View.generateViewId()
        addView(guide)
        return guide.id
    }

    val constraintSet = ConstraintSet()

    init {
        id = ViewGroup.generateViewId()
        setTag(R.id.row_tag, 1100)
    }

    fun addFieldRow(view: View, formField: FormField) {
        filledRatio += sizeFraction(formField)
        // Once the sum passes two thirds, this view takes the rest of the row, e.g. fractions 0.5
        // then 0.25 give 0.75, so the second view ends at the right edge.
        val isLastInRow = filledRatio > (2f / 3f)

        constraintSet.constrainDefaultHeight(view.id, ConstraintSet.MATCH_CONSTRAINT_WRAP)
        constraintSet.constrainDefaultWidth(view.id, ConstraintSet.MATCH_CONSTRAINT)
        // Baselines are linked both ways so the new view and the previous one align to each other.
        constraintSet.connect(view.id, ConstraintSet.BASELINE, lastViewId, ConstraintSet.BASELINE)
        constraintSet.connect(lastViewId, ConstraintSet.BASELINE, view.id, ConstraintSet.BASELINE)
        constraintSet.connect(view.id, ConstraintSet.LEFT, lastChildId, ConstraintSet.RIGHT)
        constraintSet.setMargin(view.id, ConstraintSet.LEFT, halfSpacing)
        setBottomMargin(view)
        if (isLastInRow) {
            constraintSet.connect(view.id, ConstraintSet.RIGHT, id, ConstraintSet.RIGHT)
            constraintSet.setMargin(view.id, ConstraintSet.RIGHT, spacing)
        } else {
            val rightSpacer = createSpacer()
            constraintSet.create(rightSpacer, ConstraintSet.VERTICAL)
            // The guideline sits at the running total, so with 0.25 then 0.25 the second view ends
            // at 50% of the row width.
            constraintSet.setGuidelinePercent(rightSpacer, filledRatio)
            constraintSet.connect(view.id, ConstraintSet.RIGHT, rightSpacer, ConstraintSet.RIGHT)
            constraintSet.setMargin(view.id, ConstraintSet.RIGHT, halfSpacing)
            lastChildId = rightSpacer
        }

        // The view must be a child before applyTo, which only applies constraints to children
        // already present.
        addView(view)
        lastViewId = view.id
        constraintSet.applyTo(this)
    }

    private fun setBottomMargin(child: View) {
        // The child must have margin params before it is added. The row takes the larger of this
        // child's margins and the previous child's, and its top margin never drops below the
        // value already set on the row.
        val childParams = child.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val rowParams = layoutParams ?: return
        if (rowParams is ViewGroup.MarginLayoutParams) {
            rowParams.bottomMargin = maxOf(childParams.bottomMargin, bottomMargin)
            rowParams.topMargin = maxOf(childParams.topMargin, topMargin, rowParams.topMargin)
        }
        // The bottom and top margins are stored after the row's margins are updated, so each child
        // is compared with the one before it.
        bottomMargin = childParams.bottomMargin
        topMargin = childParams.topMargin
    }

    fun attachTo(parent: ViewGroup, lastTop: Int, index: Int, view: View, formField: FormField) {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = ViewUtils.getBottomMarginAt(parent, lastTop) + formField.topMargin }
        parent.addView(this, index)
        val spacerId = createSpacer()
        // The row starts fresh here, so a reused row does not carry over the earlier sum.
        filledRatio = sizeFraction(formField)
        constraintSet.create(spacerId, ConstraintSet.VERTICAL)
        constraintSet.setGuidelinePercent(spacerId, sizeFraction(formField))
        constraintSet.constrainDefaultHeight(view.id, ConstraintSet.MATCH_CONSTRAINT_WRAP)
        constraintSet.constrainDefaultWidth(view.id, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.connect(view.id, ConstraintSet.LEFT, id, ConstraintSet.LEFT)
        constraintSet.connect(view.id, ConstraintSet.RIGHT, spacerId, ConstraintSet.RIGHT)
        constraintSet.setMargin(view.id, ConstraintSet.LEFT, spacing)
        constraintSet.setMargin(view.id, ConstraintSet.RIGHT, halfSpacing)
        setBottomMargin(view)
        addView(view)

        lastViewId = view.id
        lastChildId = spacerId

        constraintSet.applyTo(this)
    }
}
