/*
 * EditText that paints its own rounded background. onDraw fills and then strokes strokeRect before
 * drawing the text. onFocusChanged switches the stroke between its unfocused 1 dp and focused 2 dp
 * states, onMeasure rebuilds strokeRect when the size changes, and onScrollChanged moves its
 * bottom with vertical scroll but never above the measured bottom. The field also opts out of
 * autofill, shows at most 4 lines, and clears the activity's keyboard flag when back is pressed
 * before the IME handles it.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import app.ui.DimensionHelper;
import app.resources.ColorRes;
import app.resources.Dimens;
import app.ui.ColorUtils;
import app.ui.FontStyles;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.TextStyle;

/**
 * EditText that draws its own rounded, filled background with a focus-dependent stroke.
 */
public class RoundedEditText extends EditText {

    private RectF strokeRect; // The rounded stroke rectangle
    private Paint strokePaint;
    private Paint fillPaint;
    private float thinStrokeWidth;
    private float thickStrokeWidth;
    private int unfocusedStrokeColor;
    private int focusedStrokeColor;
    /**
     * Last size seen by onMeasure; strokeRect is recomputed only when the size changes.
     */
    private int measuredWidth;
    private int measuredHeight;
    private float cornerRadius;
    private BaseActivity activity;
    /**
     * Bottom from the last measure, used by onScrollChanged as the lowest the bottom edge may go.
     */
    private float minBottom;

    public RoundedEditText(BaseActivity activity, String hintText) {
        super(activity);

        strokePaint = new Paint();
        fillPaint = new Paint();
        strokeRect = new RectF();

        this.activity = activity;

        // The system will be searching for this first to determine if autofill is possible.
        // If returns NO, that is the end of the story on the autofill setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        }

        // hint
        if (hintText != null && !hintText.isEmpty()) {
            setHint(hintText);
        }

        ColorUtils.setCursorColor(this, "purple");

        // text
        setTextColor(Color.BLACK);
        applyHintColor();

        setMaxLines(4); // limit to 4 lines

        thinStrokeWidth = DimensionHelper.dpToPx(1);
        thickStrokeWidth = DimensionHelper.dpToPx(2);
        // Both colors start equal, so focus changes only the stroke width until a setter assigns
        // different colors.
        unfocusedStrokeColor = 0xFF979797;
        focusedStrokeColor = 0xFF979797;

        // Initialize stroke paint
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Before attachment the view isn't focused, so the unfocused color and width apply
        // initially.
        setStrokePaintColor(isFocused());
        setStrokePaintWidth(isFocused());

        // Initialize fill paint
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.TRANSPARENT);

        cornerRadius = DimensionHelper.dpToPx(4);

        applyPadding();

        // Replaces the default EditText background drawable so only the custom shape shows.
        setBackgroundResource(android.R.color.transparent); // Remove background
        applyFont();
    }

    private void applyHintColor() {
        int hintColor = ContextCompat.getColor(getContext(), ColorRes.inputHint);

        setHintTextColor(hintColor);
    }

    private void applyPadding() {
        // padding
        int defaultVerticalPadding = DimensionHelper.getPixelOffset(getContext(), Dimens.inputVerticalPadding);
        // Example: baseFontSize 2 gives 24 px of left padding and 100 px of right padding.
        int left = Math.round(SdkCore.baseFontSize * 12);
        int right = Math.round(SdkCore.baseFontSize * 50);

        setPadding(left, defaultVerticalPadding, right,  defaultVerticalPadding);
    }

    private void applyFont() {
        TextStyle.setFont(this, FontStyles.fieldTitleLabelFont());
    }

    private void setStrokePaintWidth(boolean focus) {
        if (focus) {
            strokePaint.setStrokeWidth(thickStrokeWidth);
        } else {
            strokePaint.setStrokeWidth(thinStrokeWidth);
        }
    }

    private void setStrokePaintColor(boolean focus) {
        if (focus) {
            strokePaint.setColor(focusedStrokeColor);
        } else {
            strokePaint.setColor(unfocusedStrokeColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing the rounded filled shape in the background
        canvas.drawRoundRect(strokeRect, cornerRadius, cornerRadius, fillPaint);

        // Draw the border
        canvas.drawRoundRect(strokeRect, cornerRadius, cornerRadius, strokePaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Change stroke color based on focused state
        setStrokePaintColor(focused);
        setStrokePaintWidth(focused);
        invalidate(); // Redraw the view
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Detect the back button press
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Set before the IME handles back, so the activity's flag updates even though the IME
            // consumes the key to close itself.
            activity.isKeyboardVisible = false;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Update stroke rectangle bounds to fit the view's new size
        if (measuredWidth != getMeasuredWidth() || measuredHeight != getMeasuredHeight()) {
            measuredWidth = getMeasuredWidth();
            measuredHeight  = getMeasuredHeight();

            // Using the larger width means switching between the 1 dp and 2 dp strokes never needs
            // a new rectangle.
            float halfStrokeWidth = Math.max(thinStrokeWidth, thickStrokeWidth) / 2;

            // Example: 20 px vertical padding and a 1 px half stroke give top = 10 − 1 = 9 and
            // bottom = height − 10 − 1.
            strokeRect.top = getPaddingTop() / 2f - halfStrokeWidth;
            strokeRect.left = halfStrokeWidth;
            strokeRect.right = measuredWidth - halfStrokeWidth;
            strokeRect.bottom = measuredHeight - getPaddingBottom() / 2f - halfStrokeWidth;

            minBottom = strokeRect.bottom;
        }
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);

        int vertScroll = (vert - oldVert);

        // Example: scrolling 12 px down lowers the bottom by 12; scrolling back up brings it back,
        // clamped at minBottom.
        strokeRect.bottom += vertScroll;

        if (strokeRect.bottom < minBottom) {
            strokeRect.bottom = minBottom;
        }
    }

    public void setBackgroundFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets only the unfocused color; it shows at once only while the field is unfocused.
     */
    public void setStrokePaintColor(int value) {
        unfocusedStrokeColor = value;

        setStrokePaintColor(isFocused());

        invalidate();
    }

    public void setStrokePaintFocusedColor(int value) {
        // Sets only the focused color; it shows at once only while the field has focus.
        focusedStrokeColor = value;

        setStrokePaintColor(isFocused());

        invalidate();
    }
}
