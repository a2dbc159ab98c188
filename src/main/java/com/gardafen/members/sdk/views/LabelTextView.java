/*
 * Shows a section header: black text in the field-header font, equal side margins, and marked as a
 * heading for accessibility services. It implements FormFieldView but holds no field and no value,
 * and commit only reapplies the font and margins. attach builds one from a field's title and
 * places it in the form.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import app.resources.Dimens;
import app.screens.ScreenCallbacks;
import app.typography.FieldRenderer;
import app.ui.FontStyles;
import app.ui.FormFieldView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.TextStyle;

public final class LabelTextView extends TextView implements FormFieldView {

    /**
     * Created once in init and reused by each applyMargins call, so commit changes the margins on
     * the same instance.
     */
    private LinearLayout.LayoutParams labelParams;

    public LabelTextView(Context context) {
        super(context);

        init();
    }

    private void applyMargins() {
        // Left and right margins both use the side-margin dimension; top and bottom stay zero.
        int margin = getResources().getDimensionPixelSize(Dimens.sideMargin);
        labelParams.setMargins(margin, 0, margin, 0);

        this.setLayoutParams(labelParams);
    }

    private void init() {
        this.setTextColor(Color.BLACK);
        applyFont();

        labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        applyMargins();

        // Adds the heading flag on top of the default node info, so screen readers treat the label
        // as a section heading.
        ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });
    }

    private void applyFont() {
        TextStyle.setFont(this, FontStyles.fieldHeaderFont());
    }

    @Override
    public FormField getField() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public void refresh() {
    }

    @Override
    public int getBottomMargin() {
        // The gap below the header comes from the label bottom-margin dimension.
        return getResources().getDimensionPixelSize(Dimens.labelBottomMargin);
    }

    @Override
    public void commit() {
        applyFont();
        applyMargins();
    }

    @Override
    public String getFieldValue() {
        return null;
    }

    /** The server type of a section header. */
    public static String typeName = "section";

    /**
     * Places a header showing the field's title. The header stays unbound (getField is null), but
     * it becomes the field's view so the screen can find it.
     */
    public static boolean attach(MainActivity activity, ViewGroup root, FormField field, int index, ScreenCallbacks callbacks) {
        LabelTextView label = new LabelTextView(activity);
        label.setText(field.title);
        field.view = label;
        return FieldRenderer.ViewPlacer.placeField(activity, root, index, label, field);
    }
}
