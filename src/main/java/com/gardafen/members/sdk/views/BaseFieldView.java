/*
 * Abstract RelativeLayout base for a form field row, linked both ways with its FormField.
 * Subclasses build the row in a set order: any checkIcon first, then createLabel or
 * initDefaultLabel, then addTopDivider and addBottomDivider, which need the label to exist.
 * applyMargins turns the field's dp paddings and option flags into LinearLayout margins. Focus
 * changes recolor both dividers through setHighlighted and getHighlightColor, so both dividers
 * must have been added before the view can take focus.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.utils.FieldUtils;

import app.ui.ColorUtils;
import app.ui.FontStyles;
import app.ui.FormFieldView;

import app.resources.ColorRes;
import app.resources.Dimens;
import app.resources.Drawables;
import app.resources.Ids;

/**
 * Base field view
 */
public abstract class BaseFieldView extends RelativeLayout implements FormFieldView {

  protected MainActivity activity;
  protected FormField field;
  protected View topDivider;
  protected View bottomDivider;
  protected TextView titleView;
  /**
   * Subclasses set this before createLabel when the label should sit left of an icon; while it is
   * null the label instead gets a 20 dp right margin.
   */
  public ImageView checkIcon;
  /**
   * Display scale factor that turns the field's dp paddings into pixels, e.g. a padding of 10 at
   * density 2.0 becomes 20 px.
   */
  protected float density;

  public BaseFieldView(MainActivity activity, FormField field) {
    super(activity);
    this.density = activity.getResources().getDisplayMetrics().density;
    this.activity = activity;

    this.field = field;
    // Back-reference so code holding only the FormField can reach this view.
    this.field.view = this;

    // Below API 26 the row gets its background from a drawable resource; from API 26 on no
    // background is set here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

      setBackgroundResource(Drawables.cell_background);
    }
  }

  /**
   * The divider is aligned to the label's bottom edge, so titleView must already exist or getId()
   * throws a NullPointerException.
   */
  protected void addBottomDivider() {
    // bottom divider
    this.bottomDivider = new View(activity);
    this.bottomDivider.setId(Ids.bottom_divider);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelOffset(Dimens.divider_height));
    params.addRule(RelativeLayout.ALIGN_BOTTOM, this.titleView.getId());
    this.bottomDivider.setLayoutParams(params);
    this.bottomDivider.setBackgroundColor(this.getResources().getColor(ColorRes.divider));
    this.addView(this.bottomDivider);
  }

  protected void initDefaultLabel() {
    // default label
    this.createLabel(Color.BLACK);
  }

  /**
   * Builds the label and adds it to the row; the layout rules depend on whether checkIcon was
   * already set.
   */
  protected void createLabel(int color) {
    this.titleView = new TextView(activity);
    this.titleView.setMinimumHeight(this.activity.getDimensionPixels(Dimens.cell_height));

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

    if (this.checkIcon != null) {
      // LEFT_OF keeps long titles from running under the icon; the ellipsize setting below then
      // truncates them at the end.
      params.addRule(RelativeLayout.LEFT_OF, this.checkIcon.getId());
    } else {
      params.rightMargin = Math.round(20 * this.density);
    }

    int padding = this.getResources().getDimensionPixelSize(Dimens.label_padding);
    this.titleView.setPadding(padding, padding, padding, padding);
    this.titleView.setEllipsize(TextUtils.TruncateAt.END);
    this.titleView.setId(Ids.field_title);
    this.titleView.setLayoutParams(params);

    // The font is applied before the color and gravity; refresh re-runs applyFont later without
    // touching those.
    this.applyFont();

    this.titleView.setTextColor(color);
    this.titleView.setGravity(Gravity.CENTER_VERTICAL);

    // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.titleView.setLetterSpacing(FieldUtils.letterSpacingFor(this.getContext()));
    }

    this.addView(this.titleView);
  }

  protected void addTopDivider() {
    //top divider
    this.topDivider = new View(activity);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelOffset(Dimens.divider_height));
    this.topDivider.setLayoutParams(params);
    this.topDivider.setBackgroundColor(this.getResources().getColor(ColorRes.divider));
    this.addView(this.topDivider);
  }

  @Override
  public int getBottomMargin() {
    // Only rows flagged as last get the extra bottom margin; every other row returns 0.
    if (this.field.params.contains("TDFieldOptionIsLast")) {
      return this.getResources().getDimensionPixelSize(Dimens.last_field_bottom_margin);
    }

    return 0;
  }

  @Override
  public FormField getField() {
    return this.field;
  }


  /**
   * Active with a screen uses the screen's bar color, active without one uses the highlight
   * resource, and inactive returns the divider color, which restores the dividers' default look.
   */
  protected int getHighlightColor(boolean active) {
    if (active) {
      Screen screen = (this.field != null && this.field.screen != null) ? this.field.screen : null;

      if (screen != null) {
        return ColorUtils.resolveNamedColor(activity, screen.barColor);
      }

      return this.getResources().getColor(ColorRes.highlight);
    }

    return this.getResources().getColor(ColorRes.divider);
  }

  @Override
  public abstract Object getFieldValue();

  @Override
  public abstract void setFieldValue(Object value);

  protected void applyMargins() {
    int margin = this.getResources().getDimensionPixelSize(Dimens.field_horizontal_margin);
    // The divider height is subtracted from the bottom padding, e.g. padding.bottom 10 at density
    // 2.0 with a 1 px divider gives 20 − 1 = 19 px.
    int botMar = Math.round(this.field.padding.bottom * this.density) - this.getResources().getDimensionPixelSize(Dimens.divider_height);

    if (this.field.params.contains("TDFieldOptionIndent")) {
      margin *= 2;
    }

    // This check runs after the indent doubling, so a footer ends up with no horizontal margin
    // even when it is also indented.
    if (this.field.isFooter()) {
      margin = 0;
    }

    //Conditional switch field margins.
    if (this.field.params.contains("TDFieldOptionDropdownConditionalSwitch")) {

      if (!this.field.params.contains("TDFieldOptionDropdownFirst")) {
        // This writes into the shared FormField, and the top margin computed below reads that
        // value.
        this.field.topMargin = 0;
      } else {
        this.field.topMargin = this.getResources().getDimensionPixelSize(Dimens.conditional_switch_margin);
      }
      botMar = this.getResources().getDimensionPixelSize(Dimens.conditional_switch_margin);
    }

    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    // For example, a 16 px margin with left padding 4 at density 2.0 gives a left margin of 16 + 8
    // = 24 px.
    params.setMargins(
        margin + Math.round(this.field.padding.left * this.density),
        Math.round(this.field.padding.top * this.density) + this.field.topMargin,
        margin + Math.round(this.field.padding.right * this.density),
        botMar);

    this.setLayoutParams(params);
  }

  protected void applyFont() {
    TextStyle.setFont(this.titleView, FontStyles.regularBodyFont());
  }

  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

    // Losing focus always clears the highlight, but gaining it highlights only outside touch mode,
    // so the rows light up under key or D-pad navigation only.
    if (!gainFocus) {
      this.setHighlighted(false);
    } else if (!this.isInTouchMode()) {
      this.setHighlighted(true);
    }
  }

  /**
   * Needs both dividers to exist; subclasses that add more lines extend this.
   */
  protected void setHighlighted(boolean highlighted) {
    int color = this.getHighlightColor(highlighted);

    this.topDivider.setBackgroundColor(color);

    this.bottomDivider.setBackgroundColor(color);
  }

  @Override
  public void refresh() {
    this.applyFont();
  }
}
