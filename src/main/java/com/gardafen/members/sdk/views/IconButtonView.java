/*
 * Builds a tappable form row from a FormField, with an icon on the left, a title in the middle
 * and, unless the action data asks for a HUD, a caret on the right. A progress spinner shares the
 * caret's slot. The constructor first reads optional size, colour and font overrides from the
 * field's "field_data" JSON, then creates the child views, because icon, caret and font setup all
 * read those values. Children are placed with RelativeLayout rules that point at generated view
 * ids, so the icon and caret must exist before the title is built. commit() reapplies the font and
 * margins, and onStart/onFinish swap the caret for the spinner while an action runs.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import app.typography.FieldRenderer;
import app.ui.ActionListener;
import app.ui.ButtonStateKt;
import app.ui.ColorUtils;
import app.ui.FormFieldView;
import app.ui.FontStyles;

import org.json.JSONObject;

import app.resources.Dimens;
import app.resources.Drawables;

public class IconButtonView extends RelativeLayout implements FormFieldView, ActionListener {
  private Context context;
  private FormField field;
  public static String typeName = "iconButton";
  private LinearLayout.LayoutParams params;
  private ImageView iconView;
  private RelativeLayout.LayoutParams iconParams;
  private TextView titleView;
  private RelativeLayout.LayoutParams titleParams;
  private ProgressSpinner spinner;
  private RelativeLayout.LayoutParams spinnerParams;
  /**
   * Both values are in unscaled units that get multiplied by SdkCore.baseFontSize. The defaults of
   * 80 and 10 are replaced by readParams when field_data supplies them.
   */
  private int height = 80, hPadding = 10;
  /**
   * -1 means no override. Any other value is a multiplier on SdkCore.currentFontSize in applyFont.
   */
  private float fontSize = -1;
  public ImageView caretView;
  private RelativeLayout.LayoutParams caretParams;
  /**
   * iconResId stays 0 when no drawable matched field.image. caretColor is only read when
   * hasCaretColor is true.
   */
  private int iconResId, caretColor = -1;
  private boolean hasCaretColor;
  private String fontWeight = null;
  /**
   * Stays null when field_data has no iconColor, and then the icon is left untinted.
   */
  private Integer iconColor;

  public IconButtonView(Context context, FormField field) {
    super(context);
    this.context = context;
    this.field = field;
    field.view = this;
    params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // readParams must run before the build steps, since buildIcon, addCaretView and applyFont read
    // the values it sets.
    readParams();
    buildIcon();
    // Spinner and caret are created before the title because buildTitle's LEFT_OF rule needs the
    // caret's id, and its RIGHT_OF rule needs the icon's id.
    buildSpinner();
    addCaretView();
    buildTitle();
    applyBackground();
    updateLayout();
    setOnClickListener(v -> onClick(field, v));
  }

  private void updateLayout() {
    if (params == null) return;
    int margins = getResources().getDimensionPixelSize(Dimens.fieldHorizontalMargin);
    // Footer and edge-to-edge fields drop the shared horizontal margin but keep their scaled
    // padding. For example, a 16px margin with padding.left 1 and baseFontSize 8 gives a left
    // margin of 24px, or 8px when edge-to-edge.
    if (field.isFooter() || field.params.contains("TDFieldOptionEdgeToEdge")) margins = 0;
    params.setMargins(margins + Math.round(field.padding.left * SdkCore.baseFontSize),
        Math.round(field.padding.top * SdkCore.baseFontSize) + field.topMargin,
        margins + Math.round(field.padding.right * SdkCore.baseFontSize),
        Math.round(field.padding.bottom * SdkCore.baseFontSize));
    setLayoutParams(params);
    updateIconLayout();
    updateTitleLayout();
    // Spinner and caret layouts are refreshed only when a caret exists, that is, when the button
    // is not in HUD mode.
    if (caretView != null) {
      updateSpinnerLayout();
      updateCaretLayout();
    }
  }

  /**
   * Builds the field's view and adds it to the provided viewgroup
   * @param context - Android Context
   * @param parentView - the parent view group
   * @param field - FormField object containing the field information
   * @param index - position argument passed on to the view placer
   * @return - always true
   */
  public static boolean insertInto(Context context, ViewGroup parentView, FormField field, int index) {
    // build IconButton
    IconButtonView iconButton = new IconButtonView(context, field);
    // add it to the parent view and apply positioning params
    FieldRenderer.ViewPlacer.addToParent(iconButton, parentView, index);
    // Padding is applied after the view has been attached to its parent.
    FieldRenderer.ViewPlacer.applyPadding(context, field);
    return true;
  }

  /**
   * Static, so it reads the listener from the field at click time. It does nothing when no
   * listener is set.
   */
  private static void onClick(FormField field, View v) {
    if (field.clickActionListener != null) {
      field.clickActionListener.onClick(field);
    }
  }

  /**
   * Converts hPadding to pixels. For example, 10 with a baseFontSize of 1.5 gives 15px.
   */
  private int getHorizontalPadding() {
    return Math.round(hPadding * SdkCore.baseFontSize);
  }

  private void addCaretView() {
    // A showHUD flag given as boolean true or integer 1 skips the caret. caretView then stays
    // null, which turns onStart/onFinish into no-ops and leaves the title without a LEFT_OF rule.
    if (field.action.data != null && (field.action.data.optBoolean("showHUD") || field.action.data.optInt("showHUD", 0) == 1)) {
      return;
    }
    // create caret view
    caretView = new ImageView(context);
    caretView.setId(View.generateViewId());
    // With TDFieldOptionNoImage the caret view is still added without an image, so it keeps its
    // place in the layout.
    if(!field.params.contains("TDFieldOptionNoImage")) {
      caretView.setImageResource(Drawables.caret);
    }
    // hasCaretColor is false when field_data gave no caretColor.
    if(hasCaretColor){
      caretView.setColorFilter(caretColor);
    } else {
      // Without a caretColor override, the caret is tinted with the app's primary colour.
      caretView.setColorFilter(ColorUtils.primaryColor(context));
    }
    caretParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    caretParams.addRule(RelativeLayout.CENTER_VERTICAL);
    caretParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    updateCaretLayout();
    addView(caretView);
  }

  private void updateCaretLayout() {
    int margin = getHorizontalPadding();
    // The left margin follows hPadding, while the right edge uses a fixed 15 scaled units.
    caretParams.setMargins(margin, 0, Math.round(15 * SdkCore.baseFontSize), 0);
    caretView.setLayoutParams(caretParams);
  }

  private void applyBackground() {
    int bg = -1;
    // bg stays -1 when the field has no colour name, and it is passed as-is to the state-list
    // builder.
    if (!field.color.isEmpty()) bg = ColorUtils.resolveNamedColor(context, field.color);
    setBackground(ButtonStateKt.buildDefaultStateList(bg, 0));
  }

  private void buildIcon() {
    // create icon view
    iconView = new ImageView(context);
    iconView.setId(View.generateViewId());
    // The tint is set before any image is assigned, so it applies to whatever drawable follows.
    if (null != iconColor) {
      iconView.setColorFilter(iconColor);
    }
    if (!field.image.isEmpty()) {
      // Turns the image name into a drawable resource name, so "Card-Icon" becomes "card_icon".
      // getIdentifier returns 0 when no such drawable exists, and then no image is set here.
      int identifier = context.getResources().getIdentifier(field.image.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());
      if (identifier != 0) {
        iconResId = identifier;
        iconView.setImageResource(identifier);
      }
    }
    iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
    updateIconLayout();
    addView(iconView);
  }

  private void updateIconLayout() {
    // The minimum height sets the row's height. For example, 80 units at a baseFontSize of 1 gives
    // 80px.
    iconView.setMinimumHeight(Math.round(height * SdkCore.baseFontSize));
    // The image is re-applied from iconResId on every layout pass, so commit() keeps the icon.
    iconView.setImageResource(iconResId);
    int margin = getHorizontalPadding();
    iconParams.setMargins(margin, 0, margin, 0);
    iconView.setLayoutParams(iconParams);
  }

  private void buildTitle() {
    titleView = new TextView(context);
    titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
    // The title stretches across the space between the icon and, when present, the caret.
    titleParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
    if (null != caretView) {
      titleParams.addRule(RelativeLayout.LEFT_OF, caretView.getId());
    }
    if(field.textColor.isEmpty()) {
      titleView.setTextColor(Color.BLACK);
    } else {
      titleView.setTextColor(ColorUtils.resolveNamedColor(context, field.textColor));
    }
    updateTitleLayout();
    titleView.setText(field.title);
    titleView.setId(View.generateViewId());
    // Marks the title as the label of this button for accessibility.
    setLabelFor(titleView.getId());
    applyFont();
    addView(titleView);
  }

  private void updateTitleLayout() {
    int margin = getResources().getDimensionPixelSize(Dimens.titleVerticalMargin);
    // Only vertical margins are set, because horizontal spacing comes from the icon and caret
    // margins.
    titleParams.setMargins(0, margin, 0, margin);
    titleView.setLayoutParams(titleParams);
  }

  private void buildSpinner() {
    spinner = new ProgressSpinner(context);
    spinner.setId(View.generateViewId());
    spinnerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL);
    // The spinner starts hidden and is shown only by onStart.
    spinner.setVisibility(GONE);
    updateSpinnerLayout();
    addView(spinner);
  }

  private void updateSpinnerLayout() {
    int spinSize = getResources().getDimensionPixelSize(Dimens.spinnerSize);
    spinnerParams.width = spinSize;
    spinnerParams.height = spinSize;
    // The spinner's right margin uses the hPadding spacing, sitting where the caret's area is.
    spinnerParams.setMargins(0, 0, getHorizontalPadding(), 0);
    spinner.setLayoutParams(spinnerParams);
  }

  private void applyFont() {
    // Starts from the bold style, which fontWeight can change to medium or light. Any other weight
    // stays bold.
    com.gardafen.members.sdk.data.TextStyle style = FontStyles.boldFont();

    if (fontSize != -1) {
      // For example, a fontSize of 1.2 with currentFontSize 16 gives 19.2.
      style.setSize(SdkCore.currentFontSize * fontSize);
    }

    if (fontWeight != null && !fontWeight.isEmpty()) {
      switch (fontWeight) {
        case "medium":
          style.inMedium();
          break;
        case "light":
          style.inLight();
          break;
      }
    }

    com.gardafen.members.sdk.data.TextStyle.setFont(titleView, style);
  }

  private void readParams() {
    Object fieldData = field.data.get("field_data");
    // Anything other than a JSONObject leaves every default in place.
    if (null != fieldData && fieldData instanceof JSONObject) {
      JSONObject data = (JSONObject) fieldData;

      this.height = data.optInt("height", 80);
      this.hPadding = data.optInt("hPadding", 10);
      // With a null fallback, fontWeight stays null when the key is absent.
      this.fontWeight = data.optString("fontWeight", null);

      if (data.has("iconColor")) {
        this.iconColor = ColorUtils.resolveNamedColor(context, data.optString("iconColor"));
      }

      if (data.has("caretColor")) {
        this.caretColor = ColorUtils.resolveNamedColor(context, data.optString("caretColor"));
        // The flag separates an absent caretColor from any resolved colour value, including -1.
        this.hasCaretColor = true;
      }

      if (data.has("fontSize")) {
        this.fontSize = (float) data.optDouble("fontSize");
      }
    }
  }

  @Override
  public void onStart() {
    // HUD-mode buttons have no caret, so loading feedback is skipped entirely.
    if (null == caretView) return;
    // INVISIBLE rather than GONE keeps the caret's space, so the title does not reflow while the
    // spinner shows.
    caretView.setVisibility(INVISIBLE);
    if (field != null) {
      spinner.setColorByFieldColor(field.color);
    }
    spinner.setVisibility(VISIBLE);
    announceForAccessibility("Loading.");
  }

  @Override
  public void onFinish() {
    if (null == caretView) return;
    caretView.setVisibility(VISIBLE);
    spinner.setVisibility(GONE);
  }

  @Override
  public FormField getField() {
    return this.field;
  }

  @Override
  public void commit() {
    // Font first, then layout, so updated SdkCore font sizes are reflected in both.
    applyFont();
    updateLayout();
  }

  @Override
  public int getBottomMargin() {
    return 0;
  }

  @Override
  public void refresh() {

  }

  @Override
  public Object getFieldValue() {
    return null;
  }

  @Override
  public void setFieldValue(Object v) {

  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A disabled button consumes no touches, so its click listener never fires.
    return isEnabled() && super.onTouchEvent(event);
  }
}
