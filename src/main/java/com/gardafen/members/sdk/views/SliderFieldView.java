/*
 * Wraps a SliderSeekBar in a vertical LinearLayout with an optional title label above it, and
 * exposes the slider's value, score and error state as a form field. Validation and error text go
 * through a FieldFormError helper, while error status is also pushed to the slider so it redraws.
 * Margins come from the field's padding scaled by SdkCore.baseFontSize. Whenever the measured size
 * changes, a layout listener calls commit, which re-applies the label font, the margins and the
 * slider's own commit. A string value is mapped to a slider position by finding the index of its
 * option.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.typography.FieldRenderer;
import app.ui.FieldErrorDisplay;
import app.ui.FieldFormError;
import app.ui.FormFieldView;
import app.ui.FontStyles;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelView;

import app.resources.Dimens;

@SuppressWarnings("ViewConstructor")
final public class SliderFieldView extends LinearLayout implements FormFieldView, FieldErrorDisplay {
  public static String TYPE_NAME = "slider";

  private SliderSeekBar slider;
  private FormTextLabelView labelView;

  private FormField field;
  private int lastWidth;
  private int lastHeight;
  /**
   * Holds validity and the error message; setErrorStatus mirrors the error status onto the slider
   * as well.
   */
  private final FieldFormError errorHelper;

  public SliderFieldView(Context context, FormField rawField) {
    super(context);
    field = rawField;
    field.view = this;

    errorHelper = new FieldFormError(field);

    setOrientation(LinearLayout.VERTICAL);
    // Needs field set first, since the margins are computed from its padding and footer flag.
    applyLayoutParams();

    slider = new SliderSeekBar(context, rawField);
    if (SdkCore.isFirstLaunch) {
      slider.setContentDescription("_Slider_" + rawField.name);
    }
    field.view = this;

    final SliderFieldView self = this;
    this.addView(slider);
    // The slider is added first, and addLabel then inserts the label at index 0, so the label ends
    // up above the slider.
    addLabel();

    // LinearLayout skips onDraw by default; clearing this flag lets onDraw paint the slider
    // decorations.
    setWillNotDraw(false);
    addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
    {
      self.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    });
  }

  private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // Compares against the last recorded measured size, so commit runs once per size change. The
    // size is stored after commit, and a later layout at the same size does nothing.
    if (this.lastWidth != this.getMeasuredWidth() || this.lastHeight != this.getMeasuredHeight()) {
      this.commit();
      this.lastWidth = this.getMeasuredWidth();
      this.lastHeight = this.getMeasuredHeight();
    }
  }

  private void updateLabelFont() {
    if (labelView != null) {
      if (labelView.labelView != null) {
        TextStyle.setFont(labelView.labelView, FontStyles.boldFont());
      }
    }
  }

  private void addLabel() {

    // A null or empty title gets no label, leaving labelView null, and updateLabelFont then does
    // nothing.
    if (field.title == null || field.title.isEmpty()) {
      return;
    }

    labelView = new FormTextLabelView(getContext(), field);
    labelView.setFocusable(false);
    if (field.params.contains("TDFieldOptionTextAlignCenter")) {
      labelView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    labelView.labelView.setTextColor(Color.BLACK);

    this.updateLabelFont();

    this.addView(labelView, 0);

    field.view = this;
  }

  @Override
  public boolean isErrorShown() {
    return slider.isErrorShown();
  }

  public static boolean create(Context context, ViewGroup parent, FormField field, int index) {
    // Unlike the footer button's create, this always reports success.
    LinearLayout row = new SliderFieldView(context, field);

    FieldRenderer.ViewPlacer.addToParent(row, parent, index);

    if (parent instanceof ConstraintLayout) {
      FieldRenderer.ViewPlacer.applyPadding(context, field);
    }

    row.invalidate();

    return true;
  }

  /**
   * Horizontal margins add the form margin (zero for footer fields) to padding times baseFontSize:
   * padding.left 1, baseFontSize 16 and a 20 px form margin give 36. The bottom margin always adds
   * round(5 × baseFontSize) more, which is 80 at baseFontSize 16.
   */
  protected void applyLayoutParams() {
    int defaultMargin = getResources().getDimensionPixelSize(Dimens.formFieldHorizontalMargin);

    // Footer fields have no side margin
    if (field.isFooter()) {
      defaultMargin = 0;
    }

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    int margin = Math.round(field.padding.left * SdkCore.baseFontSize) + defaultMargin;
    int top = Math.round(field.padding.top * SdkCore.baseFontSize) + field.topMargin;
    params.setMargins(
        margin,
        top,
        Math
            .round(field.padding.right * SdkCore.baseFontSize) +
            defaultMargin,
        Math.round(field.padding.bottom * SdkCore.baseFontSize) + Math.round(5f * SdkCore.baseFontSize) );

    this.setLayoutParams(params);
  }

  @Override
  public boolean isValid() {
    return errorHelper.isValid();
  }

  @Override
  public int getBottomMargin() {
    // Returns the bottom margin set by applyLayoutParams, including the extra 5 × baseFontSize.
    LayoutParams params = (LayoutParams) getLayoutParams();
    return params.bottomMargin;
  }

  @Override
  public FormField getField() {
    return field;
  }

  @Override
  public String getFieldErrorMessage() {
    return SdkCore.sdkHelper.getLocalizedString("%s field is missing", FieldUtils.normalizeTitle(getField().title));
  }

  public int getFieldScore() {
    return slider.getFieldScore();
  }

  @Override
  public Object getFieldValue() {
    return slider.getFieldValue();
  }

  @Override
  public FormErrorModel getFormErrorModel() {
    return errorHelper.getFormErrorModel();
  }

  /**
   * Runs from the layout listener on each size change as well as from callers, and each run
   * rebuilds the layout params.
   */
  @Override
  public void commit() {
    this.updateLabelFont();

    this.applyLayoutParams();

    if (slider != null) {
      slider.commit();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (slider != null) {
      // Decorations are drawn on this view's canvas, offset by the slider's top so they line up
      // with the slider below the label.
      slider.drawDecorations(field, canvas, slider.getTop());
    }
  }

  /**
   * Slider value is indexed from 0 to number of possible values
   * minus 1. An option value of "2" for a slider with options [0,1,2]
   * will set check the third option.
   */
  public void setCheckOnForOptionValue(String value) {
    // At least two options are needed because the position divides by size − 1; with fewer, the
    // method returns without moving the slider.
    if (field.options.size() < 2) {
      return;
    }
    // Matches by option value; a value that matches no option leaves the progress as it was.
    for (int i = 0; i < field.options.size(); i++) {
      FieldOption option = field.options.get(i);
      if (option.value.equals(value)) {
        int index = field.options.indexOf(option);
        // Spreads the options evenly over the range: with 5 options and a max of 100, index 1
        // gives 0.25 and progress 25, and the last option always gives max.
        float sliderProgress = (float) index / (float) (field.options.size() - 1);
        int sliderValue = Math.round(sliderProgress * slider.getMax());
        // Set before setProgress so the flag is already true while the slider handles the new
        // progress.
        slider.programmaticChange = true;
        slider.setProgress(sliderValue);
        return;
      }
    }
  }

  @Override
  public void refresh() {
  }

  @Override
  public void setErrorMessage(String message) {
    errorHelper.setErrorMessage(message);
  }

  @Override
  public void setErrorStatus(boolean error) {
    // Updates both the helper and the slider, then invalidates the slider so its error look is
    // redrawn.
    errorHelper.setErrorStatus(error);
    slider.setErrorStatus(error);
    slider.invalidate();
  }

  @Override
  public void setFieldValue(Object object) {
    // Non-string values are ignored.
    if (object instanceof String) {
      setCheckOnForOptionValue((String) object);
    }
  }

  public void setOnSeekBarProgressChangeListener(SeekBarProgressListener listener) {
    slider.setOnSeekBarProgressChangeListener(listener);
  }
}
