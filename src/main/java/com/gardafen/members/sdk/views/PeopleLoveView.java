/*
 * Shows a centred horizontal row: a localized "People", a heart icon, then the app's primary name
 * with an exclamation mark, all in black with the field header font. Accessibility treats the row
 * as one item, described by the localized "People Love %s!" with the app name. It holds no field
 * value; create adds it to the parent at the given index and applies the field's padding.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.utils.FieldUtils;

import app.resources.Drawables;
import app.typography.FieldRenderer;
import app.ui.FormFieldView;
import app.ui.FontStyles;

public final class PeopleLoveView extends LinearLayout implements FormFieldView
{
	protected FormField item;
	static public String tag = "loveGardafen";

	private TextView gardafenView;
	private TextView peopleView;

	public PeopleLoveView(Context context, FormField item)
	{
		super(context);
		this.item = item;
		item.view = this;

		final float density = getResources().getDisplayMetrics().density;

		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			this.setLayoutParams(params);

			this.setOrientation(HORIZONTAL);
			// Bottom gravity aligns texts and icon on the row's bottom edge, and the heart's 8.5
			// dp bottom margin lifts it above that edge.
			this.setGravity(Gravity.BOTTOM);
		}

		int buildVersion;

		{
			peopleView = new TextView(context);
			peopleView.setTextColor(Color.BLACK);
			peopleView.setText(SdkCore.sdkHelper.getLocalizedString("People"));
			// Letter spacing needs API 21; the version read here is reused for the app name text.
			buildVersion = Build.VERSION.SDK_INT;
			if (buildVersion >= 21) {
				peopleView.setLetterSpacing(FieldUtils.letterSpacingFor(getContext()));
			}
			addView(peopleView);
			setLabelFor(peopleView.getId());

		}

		{
			ImageView heartImage = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Margins are dp scaled by density: at density 2 they are 30 px left, 22 px right and
			// 17 px bottom.
			params.leftMargin = Math.round(15 * density);
			params.rightMargin = Math.round(11 * density);
			params.bottomMargin = Math.round(8.5f * density);
			heartImage.setLayoutParams(params);
			heartImage.setScaleType(ImageView.ScaleType.CENTER);
			heartImage.setImageResource(Drawables.PEOPLE_ICON);
			addView(heartImage);
			setLabelFor(heartImage.getId());

		}

		{
			gardafenView = new TextView(context);
			gardafenView.setTextColor(Color.BLACK);
			String appInfoPrimary = SdkCore.sdkHelper.getAppInfoPrimary();
			// The exclamation mark goes into the visible text only; the content description builds
			// its own from the localized format.
			appInfoPrimary += "!";
			gardafenView.setText(appInfoPrimary);
			if (buildVersion >= 21) {
				gardafenView.setLetterSpacing(FieldUtils.letterSpacingFor(getContext()));
			}
			addView(gardafenView);
			setLabelFor(gardafenView.getId());

		}

		applyFonts();

		this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		// A single description for the whole row, so the three children are not read one by one.
		this.setContentDescription(SdkCore.sdkHelper.getLocalizedString("People Love %s!", SdkCore.sdkHelper.getAppInfoPrimary()));

	}

	/**
	 * The index is passed on as the insert position, padding is applied after adding, and the
	 * result is true regardless of placement.
	 */
	public static boolean create(Context ctx, ViewGroup mainLayout, FormField field, int radioButtonIndex)
	{
		PeopleLoveView layout = new PeopleLoveView(ctx, field);

		FieldRenderer.ViewPlacer.addToParent(layout, mainLayout, radioButtonIndex);
		FieldRenderer.ViewPlacer.applyPadding(ctx, field);
		return true;
	}
	
	private void applyFonts()
	{
		TextStyle.setFont(gardafenView, FontStyles.fieldHeaderFont());
		TextStyle.setFont(peopleView, FontStyles.fieldHeaderFont());
	}
	
	/**
	 * The row holds no value: reading yields null and writing is ignored.
	 */
	@Override public String getFieldValue() { return null; }
	@Override public void setFieldValue(Object val) { }
	@Override public FormField getField() { return item; }
	/**
	 * Committing only reapplies the header font to both labels.
	 */
	@Override public void commit() { applyFonts(); }
	@Override public void refresh() { }
	@Override public int getBottomMargin() { return 0; }
}
