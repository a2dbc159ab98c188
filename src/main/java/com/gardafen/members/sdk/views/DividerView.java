/*
 * Draws a horizontal rule as a plain View: its background color is the line color and its layout
 * height is the line thickness. The thickness comes from field.text read as dp, the color from
 * field.color, and the margins from the field padding plus a section inset. addTo builds the view
 * and places it in a parent. The form-value methods do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.utils.FieldUtils;

import app.typography.FieldRenderer;
import app.ui.ColorUtils;
import app.ui.FormFieldView;

import app.resources.Dimens;

public final class DividerView extends View implements FormFieldView {
    public static String TAG = "divider";

    private FormField field;

    public DividerView(Context context, FormField field) {
        super(context);
        this.field = field;
        field.view = this;

        int inset;
        int line;

        // An empty color gives an opaque black line.
        if (!field.color.isEmpty()) {
            setBackgroundColor(ColorUtils.resolveNamedColor(context, field.color));
        } else {
            setBackgroundColor(0xff000000);
        }

        float density = getResources().getDisplayMetrics().density;

        // A result of -1 falls back to one dp. Otherwise the value is scaled, so a parsed 3 at
        // density 2.5 gives Math.round(7.5) = 8 px.
        int textHeight = FieldUtils.parseIntOrMinusOne(field.text);
        if (textHeight == -1) {
            line = Math.round(density); // default to 1dp
        } else {
            line = Math.round(textHeight * density);
        }

        // The width fills the parent, and the height is the line thickness.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, line);

        inset = getResources().getDimensionPixelSize(Dimens.SECTION_INSET);
        // The edge-to-edge option removes the inset on both sides, but the field padding still
        // applies.
        if (field.params.contains("TDFieldOptionEdgeToEdge")) {
            inset = 0;
        }
        // Inset and scaled padding add up, so an inset of 16 with padding.left 2 at density 2
        // gives a 20 px left margin.
        lp.setMargins(inset + Math.round(field.padding.left * density),
                field.topMargin + Math.round(field.padding.top * density),
                inset + Math.round(field.padding.right * density),
                Math.round(field.padding.bottom * density));
        setLayoutParams(lp);
    }

    /**
     * Always returns true once the view is placed.
     */
    public static boolean addTo(Context context, ViewGroup parent, FormField field, int indexInParent) {
        DividerView view = new DividerView(context, field);
        FieldRenderer.ViewPlacer.addToParent(view, parent, indexInParent);

        // Constraint-layout parents also get the field padding applied through ViewPlacer.
        if (parent instanceof ConstraintLayout) {
            FieldRenderer.ViewPlacer.applyPadding(context, field);
        }
        return true;
    }

    /******************************************************************
     * FormField interface implementation.
     */

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    public void commit() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }
}
