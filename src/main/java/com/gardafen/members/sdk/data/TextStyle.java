/*
 * A mutable typeface-and-size pair for drawing text. Every setter returns the same object, so
 * calls can be chained, and the weight methods swap in SdkCore's typeface families while keeping
 * the italic flag. The setFont overloads apply a style to a TextView or a Paint, and one overload
 * caps how far the system font scale can enlarge text. limitFontScale decides, from a form field's
 * position and options, whether its text should get that cap.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;

import app.typography.FieldSizesKt;

import app.resources.Dimens;

public final class TextStyle {
	public static final float MAX_FONT_SCALE_RATIO = 1.2f;

	private boolean isItalic = false;
	private Typeface typeface;
	/**
	 * In pixels: setFont passes it with COMPLEX_UNIT_PX, and the size helpers read pixel
	 * dimensions.
	 */
	private float size;

	public TextStyle(Typeface typeface, float size) {
		this.typeface = typeface;
		this.size = size;
	}

	public TextStyle(Typeface typeface) {
		this.typeface = typeface;
		// Starts at 10 px when no size is given.
		this.size = 10.0f;
	}

	/**
	 * Changes the passed style in place and returns it. An italic style gets fontItalic, and any
	 * other gets fontRegular.
	 */
	public static TextStyle inRegular(TextStyle textStyle) {
		return textStyle.isItalic() ? textStyle.setTypeface(SdkCore.fontItalic) : textStyle.setTypeface(SdkCore.fontRegular);
	}


	/**
	 * Returns true when the field follows a neighbour that is not added to root, has the
	 * TDFieldOptionSingleLine param, or is partial size. A null field returns false. The neighbour
	 * is the previous entry in the footer list for footer fields that have a screenFooter, and
	 * otherwise in the screen's fields. Example: in fields [a, b] where a.addedToRoot is false, b
	 * is limited. A first field, or one not found (indexOf of -1), has no predecessor.
	 */
	public static boolean limitFontScale(FormField formField) {
		if (formField == null)
			return false;
		boolean limited = false;
		// Whether the preceding field is not attached to the root
		boolean followsDetachedField;
		// The footer list is checked first, so a footer field is never compared with the screen's
		// own field list.
		if (formField.isFooter() && formField.screenFooter != null) {
			int indexOf = formField.screenFooter.footerFields.indexOf(formField);
			FormField previousField = indexOf <= 0 ? null : formField.screenFooter.footerFields.get(indexOf -1);
			if (indexOf > 0 && previousField != null && !previousField.addedToRoot) {
				followsDetachedField = true;
			} else {
				followsDetachedField = false;
			}
		} else if (formField.screen == null) {
			// With no screen there is no neighbour to check, but the param and size checks below
			// still run.
			followsDetachedField = false;
		} else {
			int indexOf = formField.screen.fields.indexOf(formField);

			FormField previousField = indexOf <= 0 ? null : formField.screen.fields.get(indexOf -1);
			if (indexOf <= 0 || previousField == null || previousField.addedToRoot) {
				followsDetachedField = false;
			} else {
				followsDetachedField = true;
			}
		}
		// params must be non-null here, because contains is called on it directly.
		if (followsDetachedField || formField.params.contains("TDFieldOptionSingleLine") || FieldSizesKt.isPartialSize(formField)) {
			limited = true;
		}
		return limited;
	}

	public static void setFont(TextView textView, TextStyle textStyle) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.getSize());
		textView.setTypeface(textStyle.getTypeface());
	}

	/**
	 * The scale factor is the current font size divided by the base font size. Above maxScale, the
	 * size is rescaled as if the font were at exactly maxScale. Example: base 16, current 24
	 * (factor 1.5), maxScale 1.2, size 30 gives 30 / 24 × 19.2 = 24 px.
	 */
	public static void setFont(TextView textView, TextStyle textStyle, float maxScale) {
		float textScaleFactor = SdkCore.currentFontSize / SdkCore.baseFontSize;
		float size = textStyle.getSize();
		if (textScaleFactor > maxScale) {
			size = size / SdkCore.currentFontSize * (SdkCore.baseFontSize * maxScale);
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		textView.setTypeface(textStyle.getTypeface());
	}

	/**
	 * Paint text size is also set in pixels.
	 */
	public static void setFont(Paint paint, TextStyle textStyle) {
		paint.setTextSize(textStyle.getSize());
		paint.setTypeface(textStyle.getTypeface());
	}

	/**
	 * getDimensionPixelSize rounds the dimension to whole pixels before it replaces the size.
	 */
	public TextStyle fontWithSize(Context context, int dimensionRes) {
		return this.setSize(context.getResources().getDimensionPixelSize(dimensionRes));
	}

	public float getSize() {
		return this.size;
	}

	public Typeface getTypeface() {
		return this.typeface;
	}

	/**
	 * Keeps the italic state by choosing fontBoldItalic when the italic flag is set.
	 */
	public TextStyle inBold() {
		return this.isItalic() ? this.setTypeface(SdkCore.fontBoldItalic) : this.setTypeface(SdkCore.fontBold);
	}

	/**
	 * Maps the current typeface to its italic form by comparing it with SdkCore's fonts. Any
	 * typeface that does not match, including one that is already italic, falls back to
	 * fontItalic. The typeface must be non-null, because equals is called on it.
	 */
	public TextStyle inItalics() {
		if (this.getTypeface().equals(SdkCore.fontLight)) {
			this.setTypeface(SdkCore.fontLightItalic);
		} else if (this.getTypeface().equals(SdkCore.fontBold)) {
			this.setTypeface(SdkCore.fontBoldItalic);
		} else if (this.getTypeface().equals(SdkCore.fontRegular)) {
			this.setTypeface(SdkCore.fontItalic);
		} else if (this.getTypeface().equals(SdkCore.fontMedium)) {
			this.setTypeface(SdkCore.fontMediumItalic);
		} else {
			this.setTypeface(SdkCore.fontItalic);

		}
		this.setItalic(true);
		return this;
	}

	public TextStyle inLight() {
		return this.isItalic() ? this.setTypeface(SdkCore.fontLightItalic) : this.setTypeface(SdkCore.fontLight);
	}

	public TextStyle inMedium() {
		return this.isItalic() ? this.setTypeface(SdkCore.fontMediumItalic) : this.setTypeface(SdkCore.fontMedium);
	}

	public boolean isItalic() {
		return this.isItalic;
	}

	/**
	 * Reverses inItalics. A typeface that does not match any italic font becomes fontRegular, and
	 * the flag is cleared.
	 */
	public TextStyle notItalics() {
		if (this.getTypeface().equals(SdkCore.fontLightItalic)) {
			this.setTypeface(SdkCore.fontLight);
		} else if (this.getTypeface().equals(SdkCore.fontBoldItalic)) {
			this.setTypeface(SdkCore.fontBold);
		} else if (this.getTypeface().equals(SdkCore.fontItalic)) {
			this.setTypeface(SdkCore.fontRegular);
		} else if (this.getTypeface().equals(SdkCore.fontMediumItalic)) {
			this.setTypeface(SdkCore.fontMedium);
		} else {
			this.setTypeface(SdkCore.fontRegular);

		}
		this.setItalic(false);
		return this;
	}

	public TextStyle setItalic(boolean isItalic) {
		this.isItalic = isItalic;
		return this;
	}

	public TextStyle setSize(float size) {
		this.size = size;
		return this;
	}

	public TextStyle setTypeface(Typeface typeface) {
		this.typeface = typeface;
		return this;
	}

	/**
	 * The large header dimension is chosen only when the display density value exceeds 100.
	 * Otherwise the regular header size is used.
	 */
	public TextStyle withHeaderSize(Context context) {
		float displayDensity = context.getResources().getDisplayMetrics().density;
		if (displayDensity > 100.0f) {
			this.setSize(context.getResources().getDimensionPixelSize(Dimens.headerTextSizeLarge));
		} else {
			this.setSize(context.getResources().getDimensionPixelSize(Dimens.headerTextSize));
		}
		return this;
	}

	/**
	 * Each with*Size method replaces only the size, with that dimension in whole pixels, and
	 * leaves the typeface unchanged.
	 */
	public TextStyle withLargeBodySize(Context context) {
		this.setSize(context.getResources().getDimensionPixelSize(Dimens.largeBodyTextSize));
		return this;
	}

	public TextStyle withMediumBodySize(Context context) {
		this.setSize(context.getResources().getDimensionPixelSize(Dimens.mediumBodyTextSize));
		return this;
	}

	public TextStyle withRegularBodySize(Context context) {
		this.setSize(context.getResources().getDimensionPixelSize(Dimens.regularBodyTextSize));
		return this;
	}

	public TextStyle withSmallBodySize(Context context) {
		this.setSize(context.getResources().getDimensionPixelSize(Dimens.smallBodyTextSize));
		return this;
	}
}
