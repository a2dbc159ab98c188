/*
 * Shows a read-only form field as an optional grey title above a bold value, with an optional
 * divider below. The constructor converts the raw field text into display text according to the
 * field's options (full date, yes/no, state name, uppercase), then derives this view's margins
 * from the field's padding and top margin. Fonts are applied through styleTitle and styleValue,
 * which commit runs again later. getFieldValue returns the raw field text with dollar signs
 * removed, not the converted display text.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.ui.DimensionHelper;
import app.typography.FieldRenderer;
import app.screens.ScreenCallbacks;
import app.ui.ColorUtils;
import app.ui.FontStyles;
import app.ui.FormFieldView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.resources.ColorRes;
import app.resources.Dimens;

public final class FormTextLabelView extends LinearLayout implements FormFieldView {
    /**
     * Layout params for this view itself; the constructor fills in its margins and then sets it on
     * the view.
     */
    private LayoutParams rootParams;

    /**
     * Places the label in the container at the index; the renderer applies the field's padding
     * only when the container is a ConstraintLayout.
     */
    public static boolean attach(
        MainActivity activity,
        ViewGroup container,
        FormField field,
        int index,
        ScreenCallbacks callbacks
    ) {
        FormTextLabelView view = new FormTextLabelView(activity, field, callbacks);
        FieldRenderer.ViewPlacer renderer = FieldRenderer.ViewPlacer;
        boolean placed = renderer.placeField(
            activity,
            container,
            index,
            view,
            field
        );
        if (container instanceof ConstraintLayout) {
            renderer.applyPadding(activity, field);
        }
        return placed;
    }

    private void styleTitle() {
        if (titleView != null) {
            TextStyle.setFont(titleView, FontStyles.fieldTitleLabelFont());
        }
    }

    /**
     * The first matching option wins: the header font with a 6dp upward shift, then bold (unless
     * the pharmacy font option is set) with the regular body font, then the medium header font,
     * and the regular body font as the fallback.
     */
    private void styleValue() {
        if (valueView != null) {
            if (field.params.contains("TDFieldOptionFontHeader")) {
                TextStyle.setFont(valueView, FontStyles.fieldHeaderFont());
                float density = getResources().getDisplayMetrics().density;
                valueView.setPadding(0, -(Math.round(6.0F * density)), 0, 0);
            } else if (field.params.contains("TDFieldOptionBold") && false == field.params.contains("TDFieldOptionFontPharmacy")) {
                TextStyle.setFont(valueView, FontStyles.regularBodyFont());
            } else if (field.params.contains("TDFieldOptionFontMediumHeader")) {
                TextStyle.setFont(valueView, FontStyles.fieldHeaderFont());
            } else {
                TextStyle.setFont(valueView, FontStyles.regularBodyFont());
            }
        }
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public com.gardafen.members.sdk.data.FormField getField() {
        return field;
    }

    @Override
    public void setFieldValue(Object fieldValue) {

    }

    /**
     * Replaces the title text, not the value, and does nothing when the field had no title.
     */
    public void setText(String text) {
        if (titleView == null) {
            return;
        }
        titleView.setText(text);
    }

    @Override
    public void refresh() {
        // no-op
    }

    @Override
    public void commit() {
        // Applies the same fonts the constructor set.
        styleTitle();
        styleValue();
    }

    @Override
    public int getBaseline() {
        // Half of the measured height after taking off 8dp, the same as the bottom padding set in
        // the constructor; e.g. 100px measured, with 8dp being 16px, gives 42.
        return Math.round((getMeasuredHeight() - DimensionHelper.dpToPx(8)) / 2.0F);
    }

    @Override
    public String getFieldValue() {
        // Empty text maps to null; otherwise every "$" is removed, so "$12.50" becomes "12.50".
        if (field.text.isEmpty()) {
            return null;
        }

        return field.text.replace("$", "");
    }

    public FormTextLabelView(
        MainActivity activity,
        FormField formField,
        ScreenCallbacks callbacks
    ) {
        super(activity);
        float density = getResources().getDisplayMetrics().density;
        this.field = formField;
        formField.view = this;
        // 1 is LinearLayout.VERTICAL, stacking title, value and divider.
        setOrientation(1);
        // if the field option is right, set the gravity to right
        if (formField.params.contains("TDFieldOptionRight")) {
            setGravity(Gravity.RIGHT);
        }

        if (false == formField.title.isEmpty()) {
            titleView = new FormTextLabelTextView(activity);
            // -2 is WRAP_CONTENT for both width and height.
            LayoutParams params = new LayoutParams(-2, -2);
            params.bottomMargin = Math.round(1.25f * density);
            titleView.setLayoutParams(params);
            titleView.setText(formField.title);
            addView(titleView);
            titleView.setTextColor(ColorUtils.resolveNamedColor(activity, "darkGray"));
        }

        if (false == formField.text.isEmpty()) {
            String value = formField.text;
            // Formats the text using the callbacks' subtitle together with the 24-hour option.
            if (formField.params.contains("TDFieldOptionConvertFullDate")) {
                boolean is24Hours = formField.params.contains("TDFieldOption24HoursFormat");
                value = FieldUtils.formatFullDate(
                    callbacks.getSubtitle(),
                    value,
                    is24Hours
                );
            } else if (formField.params.contains("TDFieldOptionConvertBool")) {
                // Only the exact string "Y" counts as yes; anything else, including "y", is shown
                // as the localized No.
                if (value.equals("Y")) {
                    value = SdkCore.sdkHelper.getLocalizedString("Yes");
                } else {
                    value = SdkCore.sdkHelper.getLocalizedString("No");
                }
            } else if (formField.params.contains("TDFieldOptionConvertState")) {
                try {
                    // The asset holds a JSON array of objects with "value" and "text"; the first
                    // object whose value equals the field text supplies the display text. If
                    // reading or parsing fails, or nothing matches, the raw text is kept.
                    JSONArray array = new JSONArray(
                        FieldUtils.readAssetText(activity, "gardafen_sdk/state_strings.txt")
                    );
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject object = array.getJSONObject(i);
                        if (value.equals(object.optString("value"))) {
                            value = object.optString("text");
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            if (formField.params.contains("TDFieldOptionCapitalizeCharacters")) {
                // Uppercases with the device's default locale, after any conversion above, so
                // converted text is uppercased as well.
                value = value.toUpperCase();
            }


            if (formField.params.contains("TDFieldOptionIsLink")) {
                // Link fields use the constructor that also takes the field and callbacks;
                // field.view is then pointed back at this layout.
                valueView = new FormTextLabelTextView(activity, formField, callbacks);
                formField.view = this;
            } else {
                valueView = new FormTextLabelTextView(activity);
            }

            valueView.setBold(true);
            valueView.setLayoutParams(new LayoutParams(-2, -2));
            valueView.setText(value);
            // A named text color is resolved through ColorUtils; without one the value is drawn in
            // black.
            if (false == formField.textColor.isEmpty()) {
                valueView.setTextColor(
                    ColorUtils.resolveNamedColor(
                        activity,
                        formField.textColor
                    )
                );
            } else {
                valueView.setTextColor(
                    Color.BLACK
                );
            }
            addView(valueView);
        }

        // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
        this.rootParams = new LayoutParams(-1, -2);
        if (formField.params.contains("TDFieldOptionHasBottomDivider")) {
            View divider = new View(activity);
            LayoutParams params = new LayoutParams(-1, getResources().getDimensionPixelSize(Dimens.DIVIDER_HEIGHT));
            // With a divider, the field's padding goes onto the divider's margins, plus 7.5dp
            // above and 3dp below, with topMargin added in pixels; at density 2 with zero padding
            // and topMargin the divider gets 15px above and 6px below.
            params.setMargins(
                Math.round(formField.padding.left * density),
                Math.round((7.5f + formField.padding.top) * density) + formField.topMargin,
                Math.round(formField.padding.right * density),
                Math.round((3.0f + formField.padding.bottom) * density)
            );

            divider.setLayoutParams(params);

            if (false == formField.color.isEmpty()) {
                divider.setBackgroundColor(ColorUtils.resolveNamedColor(activity, formField.color));
            } else {
                divider.setBackgroundColor(getResources().getColor(ColorRes.DEFAULT_DIVIDER));
            }
            addView(divider);
            // Footer fields keep zero side margins and span the full width; other fields get only
            // SIDE_MARGIN on each side.
            if (false == formField.isFooter()) {
                int margin = getResources().getDimensionPixelSize(Dimens.SIDE_MARGIN);
                rootParams.setMargins(margin, 0, margin, 0);
            }

        } else {
            int margin = getResources().getDimensionPixelSize(Dimens.SIDE_MARGIN);
            // Without a divider the padding becomes this view's own margins, with SIDE_MARGIN
            // added on both sides; padding.left 4 at density 2 with a 32px side margin gives 40px.
            rootParams.setMargins(
                Math.round(formField.padding.left * density) + margin,
                Math.round(formField.padding.top * density) + formField.topMargin,
                Math.round(formField.padding.right * density) + margin,
                Math.round(formField.padding.bottom * density)
            );
        }

        // Reads the margins just computed; they are set again below after width is forced to
        // MATCH_PARENT and weight to 0.
        int top = rootParams.topMargin;
        int bottom = rootParams.bottomMargin;
        int left = rootParams.leftMargin;
        int right = rootParams.rightMargin;
        // the result of this check is not used
        formField.params.contains("TDFieldOptionLocked");

        rootParams.width = LayoutParams.MATCH_PARENT;
        rootParams.weight = 0.0f;
        rootParams.setMargins(left, top, right, bottom);
        setLayoutParams(rootParams);

        // 8dp of bottom padding, which getBaseline subtracts.
        setPadding(0, 0, 0, DimensionHelper.dpToPx(8));

        styleTitle();
        styleValue();
    }


    private com.gardafen.members.sdk.data.FormField field;
    private FormTextLabelTextView titleView;
    private FormTextLabelTextView valueView;

    public static java.lang.String typeName = "formTextLabel";

    /**
     * For labels built without screen callbacks (buttons, slider titles). The context must be the
     * MainActivity; callbacks are null, so such fields must not use TDFieldOptionConvertFullDate.
     */
    public FormTextLabelView(android.content.Context context, FormField formField) {
        this((MainActivity) context, formField, null);
    }
}
