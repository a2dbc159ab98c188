/*
 * Renders a settings row as a CtaView, with a label, a tinted icon and an optional subtitle, and
 * draws its own bordered outline. The constructor looks up the view of the previous field. If that
 * view is a SettingsButtonView and its field is not marked last, the two are joined: the previous
 * one becomes joinedBelow and this one joinedAbove, and this picks which corners of the outline
 * are rounded. onMeasure clears the outline path when the size changes, and onDraw rebuilds it
 * lazily. create fills in a default icon, builds the view and places it through FieldRenderer.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FieldLayout2;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.utils.FieldUtils;

import app.forms.ConstraintUtils;
import app.ui.DimensionHelper;
import app.typography.FieldRenderer;
import app.typography.TextAlignment2;
import app.ui.ColorUtils;
import app.ui.FontStyles;
import app.ui.ShapePaths;

import app.resources.Dimens;
import app.resources.Drawables;
import app.resources.Ids;

public final class SettingsButtonView extends CtaView {
    public static String TAG = "settingsButton";
    /**
     * May be null. The constructor then returns early, leaving the paints and layout unset.
     */
    private FormField field;

    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Created only when the layout sets a background color; if null, only the stroke is drawn.
     */
    private Paint fillPaint;
    private Path outlinePath;
    private int textColor = Color.BLACK;
    private float strokeWidth;
    /**
     * The last measured size is kept to detect a resize in onMeasure.
     */
    private int width;
    private int height;
    /**
     * Set by joining with neighbouring settings buttons, and read by updateOutline to choose the
     * shape.
     */
    private boolean joinedAbove;
    private boolean joinedBelow;
    private float cornerRadius;

    private TextView subtitleView;

    public SettingsButtonView(Context context, FormField field) {
        super(context, field);
        this.field = field;

        // Lets onDraw run so the outline is painted.
        setWillNotDraw(false);

        if (field == null) {
            return;
        }

        int verticalSpacing = getResources().getDimensionPixelSize(Dimens.SMALL_SPACING);
        // Footer fields get no side inset.
        int inset = field.isFooter() ? 0 : getResources().getDimensionPixelSize(Dimens.SECTION_INSET);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.MITER);


        if (field.layout != null && field.layout.backgroundColor != null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(ColorUtils.resolveNamedColor(context, field.layout.backgroundColor));
        }
        if (field.color.isEmpty()) {
            // An empty color gives a gray border.
            strokePaint.setColor(0xffa9a9a9);
        } else {
            strokePaint.setColor(ColorUtils.resolveNamedColor(context, field.color));
        }

        // The top margin is pulled up by one small spacing, e.g. spacing 4 with topMargin 0 and
        // padding.top 0 gives -4 px.
        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Padding is counted in SdkCore.baseFontSize units, so padding.left 1 with baseFontSize 16
        // and inset 16 gives a 32 px left margin.
        layoutParams.setMargins(
                inset + Math.round(field.padding.left * SdkCore.baseFontSize),
                -verticalSpacing + field.topMargin + Math.round(field.padding.top * SdkCore.baseFontSize),
                inset + Math.round(field.padding.right * SdkCore.baseFontSize),
                Math.round(field.padding.bottom * SdkCore.baseFontSize)
        );
        setLayoutParams(layoutParams);

        if (!this.field.textColor.isEmpty()) {
            textColor = ColorUtils.resolveNamedColor(context, this.field.textColor);
        }

        if (!this.field.title.isEmpty()) {
            getLabel().setText(field.title);
            getLabel().setTextColor(textColor);
            applyFonts();

            // Only on first launch, the content description takes the form "_CallToActionButton_"
            // + name + "|" + the upper-cased title.
            if(SdkCore.isFirstLaunch) setContentDescription("_CallToActionButton_" + field.name + "|" + field.title.toUpperCase());
        }

        String iconColor;
        // The icon color is chosen in order: a non-empty string "iconColor" value, then the field
        // textColor, then "lightGray".
        Object iconColorObj = FieldUtils.getValue(field, "iconColor");

        if (iconColorObj instanceof String && !((String)iconColorObj).isEmpty()) {
            iconColor = (String) iconColorObj;
        } else {
            if (!this.field.textColor.isEmpty()) {
                iconColor = this.field.textColor;
            } else {
                iconColor = "lightGray";
            }
        }
        getIcon().setColorFilter(ColorUtils.resolveNamedColor(context, iconColor));

        // Joins this view with the previous one when that view is a settings button not marked
        // last.
        Pair<FormField, View> prev = FieldUtils.findPreviousPair(field);
        if (isFollowedByField(prev.first, prev.second)) {
            // The cast holds because isFollowedByField has already checked the type.
            SettingsButtonView view = (SettingsButtonView) prev.second;
            view.setJoinedBelow();
            setJoinedAbove();
        } else {
            // Both branches end with the same background resource; joining changes only the
            // outline shape.
            applyBackground();
        }


        // Sets 24 dp on the left and right, and keeps the existing top and bottom padding.
        int horizPadding = DimensionHelper.dpToPx(24);
        setPadding(horizPadding, getPaddingTop(), horizPadding, getPaddingBottom());


        setTextAlign(TextAlignment2.LEFT);
    }


    /**
     * A layout borderThickness is scaled by baseFontSize; otherwise the SMALL_SPACING dimension is
     * used.
     */
    private float getBorderThickness() {
        if (field != null) {
            FieldLayout2 layout = field.layout;
            if (layout != null && layout.borderThickness != null) {
                return layout.borderThickness * SdkCore.baseFontSize;
            }
        }
        return getResources().getDimension(Dimens.SMALL_SPACING);
    }

    /**
     * A layout cornerRadius is scaled by baseFontSize; otherwise SdkCore's cached pixel size is
     * used.
     */
    private float getCornerRadius() {
        if (field != null) {
            FieldLayout2 layout = field.layout;
            if (layout != null && layout.cornerRadius != null) {
                return layout.cornerRadius * SdkCore.baseFontSize;
            }
        }
        return SdkCore.getCachedPixelSize();
    }

    /**
     * An empty image defaults to "icn_carrot_fwd_12". Returns whatever placeField reports.
     */
    public static boolean create(Context context, ViewGroup parent, FormField field, int indexInParent) {
        // defaults
        if (TextUtils.isEmpty(field.image)) {
            field.image = "icn_carrot_fwd_12";
        }

        SettingsButtonView view = new SettingsButtonView(context, field);
        boolean placed = FieldRenderer.ViewPlacer.placeField(context, parent, indexInParent, view, field);
        if (parent instanceof ConstraintLayout) {
            FieldRenderer.ViewPlacer.applyPadding(context, field);
        }
        return placed;
    }

    private void setJoinedBelow() {
        joinedBelow = true;
        applyBackground();
    }

    private void setJoinedAbove() {
        joinedAbove = true;
        applyBackground();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is null after a resize, so it is rebuilt here from the current size.
        if (outlinePath == null) {
            updateOutline();
        }
        // The fill is drawn first so the stroke stays on top.
        if (fillPaint != null)
            canvas.drawPath(outlinePath, fillPaint);

        canvas.drawPath(outlinePath, strokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Stroke width and corner radius are re-read only when the size changes, which keeps
        // onMeasure from rebuilding the path on every pass.
        if (width != getMeasuredWidth() || height != getMeasuredHeight()) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
            strokeWidth  = getBorderThickness();
            strokePaint.setStrokeWidth(strokeWidth);
            cornerRadius = getCornerRadius();
            outlinePath = null;  // invalidate
        }
    }

    /**
     * The inset is half the stroke so the stroke stays inside the bounds; a stroke of 4 gives an
     * inset of 2. Joined above only gives rightRoundedPath, both gives rectPath, below only gives
     * leftRoundedPath, and neither gives roundedRectPath.
     */
    private void updateOutline() {
        float radius = cornerRadius;
        float inset = strokeWidth / 2;
        if (joinedAbove) {
            outlinePath = ShapePaths.rightRoundedPath(width, height, inset, radius);
            if (joinedBelow)
                outlinePath = ShapePaths.rectPath(width, height, inset);
        } else if (joinedBelow) {
            outlinePath = ShapePaths.leftRoundedPath(width, height, inset, radius);
        } else {
            outlinePath = ShapePaths.roundedRectPath(width, height, inset, radius);
        }
    }


    private void applyBackground() {
        setBackgroundResource(Drawables.SETTINGS_BUTTON_BACKGROUND);
    }

    private void layoutSubtitle() {
        if (subtitleView == null)
            return;
        // Places the subtitle in a horizontal chain from the label start anchor to the parent end
        // anchor, centred vertically, with an 8 dp start margin.
        int subId = subtitleView.getId();
        androidx.constraintlayout.widget.ConstraintSet constraints = new androidx.constraintlayout.widget.ConstraintSet();
        constraints.clone(this);
        constraints.constrainWidth(subId, ConstraintSet.WRAP_CONTENT);
        constraints.constrainHeight(subId, ConstraintSet.WRAP_CONTENT);
        constraints.addToHorizontalChain(subId, Ids.LABEL_START_ANCHOR, Ids.PARENT_END_ANCHOR);
        constraints.centerVertically(subId, ConstraintSet.PARENT_ID);
        constraints.setMargin(subId, ConstraintSet.START, DimensionHelper.dpToPx(8));

        constraints.applyTo(this);
        ConstraintUtils.applyTo(constraints, this);
    }

    /**
     * The field and view passed in are the previous pair, not this button's own.
     */
    private boolean isFollowedByField(FormField field, View view) {
        return view instanceof SettingsButtonView && !field.params.contains("TDFieldOptionIsLast");
    }

    private void applyFonts() {
        if (subtitleView != null)
            TextStyle.setFont(subtitleView, FontStyles.regularBodyFont());

        // Picks the label font from the result of updateCachedPixelSize: true gives medium small,
        // false gives regular.
        if (SdkCore.updateCachedPixelSize()) {
            TextStyle.setFont(getLabel(), FontStyles.mediumSmallBodyFont());
        } else {
            TextStyle.setFont(getLabel(), FontStyles.regularBodyFont());
        }
    }

    public void setSubtitle(String text, int textColor, boolean bold) {
        // The subtitle is created and laid out once; later calls only update its text, color and
        // typeface.
        if (subtitleView == null) {
            int id = View.generateViewId();
            subtitleView = new TextView(getContext());
            subtitleView.setId(id);
            addView(subtitleView);
            layoutSubtitle();
            applyFonts();
        }

        subtitleView.setText(text);
        subtitleView.setTextColor(textColor);
        TextStyle style = FontStyles.regularBodyFont();
        // Both choices derive from the regular body style, in its bold or light variant.
        if (bold) {
            subtitleView.setTypeface(style.inBold().getTypeface());
        } else {
            subtitleView.setTypeface(style.inLight().getTypeface());
        }
    }

    @Override
    public int getBottomMargin() {
        // Only a field marked last in its group gets the settings bottom margin.
        return (field.params.contains("TDFieldOptionIsLast")) ? getResources().getDimensionPixelSize(Dimens.SETTINGS_BOTTOM_MARGIN) : 0;
    }

    @Override
    public void commit() {
        // Committing reapplies the fonts.
        applyFonts();
    }
}
