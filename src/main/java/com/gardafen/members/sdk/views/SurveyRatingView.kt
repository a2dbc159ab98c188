/*
 * Shows a row of equally weighted star images for a survey rating, one star per entry in the
 * field's "answers" array, or five when there is no such array. Tapping a star records its 1-based
 * position, calls the rating listener, announces the choice when a screen reader is on, and fills
 * every star up to and including it. getFieldValue then turns the position into the matching
 * answer string, or into the number itself when there are no answers.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.BaseActivity
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField as TDField
import org.json.JSONArray
import org.json.JSONObject
import app.resources.Drawables
import app.typography.FieldRenderer
import app.ui.ColorUtils as ColorResolver
import app.ui.FormFieldView as FormField

@SuppressLint("ViewConstructor")
class SurveyRatingView(
    context: Context,
    override val field: TDField,
) : LinearLayout(context), FormField {

    var listener: ((Int) -> Unit)? = null

    /**
     * Zero means nothing has been picked yet, and getFieldValue then returns "0".
     */
    private var selectedIndex: Int = 0
    private var answers: JSONArray? = null

    fun setOnRatingListener(listener: (Int) -> kotlin.Unit) {
        this.listener = listener
    }

    // the chosen answer, or the 1-based rating when there are no answers
    override fun getFieldValue(): String =
            if (answers != null && selectedIndex > 0) {
                // Example: with answers ["Bad","Ok","Good"] and the third star tapped,
                // selectedIndex is 3 and the value is answers[2], "Good"; the entry must be a
                // string for the cast to succeed.
                answers!![selectedIndex - 1] as String
            } else "" + selectedIndex

    override fun setFieldValue(value: Any?) {}

    init {
        field?.view = this
        orientation = HORIZONTAL

        val height: Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            100f,
            resources.displayMetrics
        ).toInt()
        val margin: Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            16f,
            resources.displayMetrics
        ).toInt()
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, height)
        layoutParams.setMargins(0, 0, 0, margin)
        setLayoutParams(layoutParams)
        setPadding(margin, margin, margin, margin)
        val listener = OnClickListener { v: View -> onRatingClicked(this@SurveyRatingView, v) }

        // field.data must hold a JSONObject under "field_data" for this cast, and a missing
        // "answers" array leaves answers null.
        answers =
            (field.data["field_data"] as JSONObject)
                .optJSONArray("answers")

        // An empty answers array gives the range 1..0, so no stars are added.
        for (i in 1..(answers?.length() ?: 5)) {
            val star = ImageView(context)
            star.setImageResource(Drawables.ratingStar)
            star.setColorFilter(ColorResolver.resolveNamedColor(context, "purple"))
            star.setOnClickListener(listener)
            star.setLayoutParams(
                LayoutParams(
                    0,
                    LayoutParams.MATCH_PARENT,
                    1.0f
                )
            )
            star.setContentDescription(GardafenSdk.sdkHelper.getLocalizedString("survey_rating_icon", i))
            star.setClickable(true)
            addView(star)
        }
    }

    override fun refresh() {
    }

    override fun commit() {
    }

    private fun announceSelection(selectedIndex: Int) {
        if (!GardafenSdk.isScreenReaderEnabled()) return
        val announcement = GardafenSdk.sdkHelper.getLocalizedString("survey_rating_icon", selectedIndex)
        announceForAccessibility(GardafenSdk.sdkHelper.getLocalizedString("%s selected.", announcement))
    }

    override fun getBottomMargin(): Int {
        return 0
    }

    companion object {
        private fun onRatingClicked(self: SurveyRatingView, v: View) {
            // The position comes from the child index, which matches the star number because the
            // stars are the only children and were added in order.
            self.selectedIndex = self!!.indexOfChild(v) + 1
            self!!.listener?.invoke(self.selectedIndex)
            self!!.announceSelection(self.selectedIndex)
            // Example: selectedIndex 3 draws children 0, 1 and 2 as selected and every later star
            // as unselected.
            for (i in 0 until self.childCount) {
                val star: ImageView? = self.getChildAt(i) as ImageView?
                if (i < self.selectedIndex) {
                    star!!.setImageResource(Drawables.ratingStarSelected)
                } else {
                    star!!.setImageResource(Drawables.ratingStar)
                }
            }
        }

        var surveyFormName: String = "formSurvey"
            private set

        fun attachTo(
            context: BaseActivity,
            parent: ViewGroup,
            field: TDField,
            index: Int
        ): Boolean {
            val surveyRatingView = SurveyRatingView(context, field)
            FieldRenderer.addToParent(surveyRatingView, parent, index)
            // Padding is applied only for a ConstraintLayout parent, and the result is always
            // true.
            if (parent is ConstraintLayout)
                FieldRenderer.applyPadding(context, field)
            return true
        }
    }
}
