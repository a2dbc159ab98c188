/*
 * Builds a tappable form row from a FormField: an optional tinted icon followed by an optional
 * bold title label, laid out horizontally with margins and gravity taken from the field. The
 * constructor links field and view both ways through item.view, and a tap is forwarded to the
 * field's clickActionListener. The static create method constructs the view and hands it to
 * FieldRenderer.ViewPlacer for insertion. As a FormFieldView it carries no value, and commit only
 * reapplies the label font.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import accessibility.FieldAccessibilityDelegate;
import app.resources.Dimens;
import app.resources.Drawables;
import app.typography.FieldRenderer;
import app.ui.ColorUtils;
import app.ui.FormFieldView;
import app.ui.FontStyles;

public final class FormButtonView extends LinearLayout implements FormFieldView
{
    private FormField item;
	static public String buttonType = "button";

    /**
     * Stays null when the field has no title; applyBoldFont checks for that, while the
     * accessibility delegate receives it as it is.
     */
    private FormTextLabelTextView labelView;

    public FormButtonView(final Activity activity, FormField item)
    {
        super(activity);
        this.item = item;
        item.view = this;

        // Density converts the field's dp padding to pixels; the button padding dimension is
        // already in pixels.
        final float density = getResources().getDisplayMetrics().density;
        Resources resources = this.getResources();
        int padding = resources.getDimensionPixelSize(Dimens.BUTTON_PADDING);

        int extraLeftPadding = padding;

        // Footer buttons drop the base left margin, so their left margin is only the field's own
        // left padding: 4 dp at density 2 gives 8 px instead of padding + 8.
        if (item.isFooter()) {
        	extraLeftPadding = 0;
        }

        // Skip the calendar button below API 17
        if ((item.name != null) && (item.name.equals("calendarButton")))
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        		// Returning here leaves the view empty, with no layout params, click listener,
        		// background or accessibility delegate, although item.view already points to it.
        		return;
        	}

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.weight = 0;

        // Apply gravity from the field's parameters.
        if (item.params.contains("TDFieldOptionCenter")){
        	// Only the first matching option applies, and none of them sets both kinds of gravity.
        	params.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (item.params.contains("TDFieldOptionRight")) {
			params.gravity = Gravity.RIGHT;
        } else if (item.params.contains("TDFieldOptionLeft")) {
			params.gravity = Gravity.LEFT;
        } else if (item.params.contains("TDFieldOptionGravityCenter")) {
			// Unlike the options above, this centres the view's own children rather than placing
			// the view in its parent; layout gravity stays unset.
			this.setGravity(Gravity.CENTER);
        }
        // Each margin adds the field's dp padding scaled by density to a base: left is padding (or
        // 0 for footers), top is item.topMargin, right is padding, bottom has no base.
        params.setMargins(extraLeftPadding + Math.round(item.padding.left * density), item.topMargin + Math.round(item.padding.top * density), padding + Math.round(item.padding.right * density), Math.round(item.padding.bottom * density));
        this.setLayoutParams(params);


        if (!item.image.isEmpty()) {
            ImageView imageView = new ImageView(activity);
            imageView.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
            // Drawables are looked up by name, lowercased with hyphens turned to underscores, so
            // "Icon-Star" resolves "icon_star"; an id of 0 means no match, and the empty ImageView
            // is still added.
            int resId = activity.getResources().getIdentifier(item.image.toLowerCase().replace("-", "_"), "drawable", activity.getPackageName());

            if (resId != 0) {
                imageView.setImageResource(resId);
            }

            // The tint applies whether or not a drawable was found; without a color name it is
            // black.
            if (!item.color.isEmpty()) {
                imageView.setColorFilter(ColorUtils.resolveNamedColor(activity, item.color));
            } else {
                imageView.setColorFilter(Color.BLACK);
            }

            // Event propagates to parent, make image unfocusable
            imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            addView(imageView);
        }

        // Set Title Label
        if (!item.title.isEmpty()) {
            labelView = new FormTextLabelTextView(activity, item);
            item.view = this;
            labelView.setText(item.title);
            labelView.applyTextStyle();
            addView(labelView);

        	LinearLayout.LayoutParams paramsLeftMargin = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        	// Fixed 10 dp gap between icon and title, e.g. 30 px at density 3, with the label
        	// centred vertically in the row.
        	paramsLeftMargin.leftMargin = Math.round(10 * density);
            paramsLeftMargin.gravity = Gravity.CENTER_VERTICAL;

            labelView.setLayoutParams(paramsLeftMargin);
        }

        applyBoldFont();

        // Children cannot take focus, so the whole row is a single focus and click target, spoken
        // as the title set below.
        this.setOnClickListener(clickListener);
        this.setFocusable(true);
        this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        if (!item.title.isEmpty()) this.setContentDescription(item.title);

        this.setBackgroundResource(Drawables.BUTTON_BACKGROUND);

        ViewCompat.setAccessibilityDelegate(this, new FieldAccessibilityDelegate(this, item, labelView));
    }

    /**
     * Reads the field's listener at click time, so a listener set after construction is still
     * used; with none set the tap does nothing.
     */
    private OnClickListener clickListener = new OnClickListener() {
            public void onClick(View v) {
            	if (item.clickActionListener != null) {
            		item.clickActionListener.onClick(item);
            	}
            }
    };
    
    /**
     * Returns whatever placeField reports; padding is applied only when the parent is a
     * ConstraintLayout.
     */
    public static boolean create(final MainActivity ctx, final ViewGroup mainLayout, final FormField field, final int index) {
        FormButtonView buttonView = new FormButtonView(ctx, field);
                        boolean okay = FieldRenderer.ViewPlacer.placeField(ctx, mainLayout, index, buttonView, field);

                        if (mainLayout instanceof ConstraintLayout) {
                            FieldRenderer.ViewPlacer.applyPadding(ctx, field);
                        }

                        return okay;
    }

    /**
     * Does nothing when there is no title label; otherwise sets the bold body font on it.
     */
    private void applyBoldFont()
    {
        if (labelView != null) {
            TextStyle.setFont(labelView, FontStyles.regularBodyFont().inBold());
        }
    }
    
    /**
     * Buttons hold no value: reading yields null and writing is ignored.
     */
    @Override public Object getFieldValue() { return null; }
	@Override public void setFieldValue(Object val) { }
	@Override public FormField getField() { return item; }
	@Override public void commit() { applyBoldFont(); }
	@Override public void refresh() { }
	@Override public int getBottomMargin() { return 0; }
}
