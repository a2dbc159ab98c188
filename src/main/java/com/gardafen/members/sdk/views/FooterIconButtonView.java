/*
 * Builds a clickable footer button from a FormField: a horizontal row holding an optional icon
 * followed by an optional label, aligned in its parent by the field's option params. The
 * constructor picks the icon, resolves the text color and builds the label. It then copies the
 * label's content description to the button and installs a click listener and an accessibility
 * delegate. Touches are handled here only when the field has a clickActionListener: the children
 * are tinted while pressed, and ACTION_UP becomes callOnClick, which passes the field to that
 * listener. The button holds no value, so its value methods are empty or return null.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import accessibility.FieldAccessibilityDelegate;
import app.typography.FieldRenderer;
import app.ui.ColorUtils;
import app.ui.FormFieldView;
import app.ui.FontStyles;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.resources.Dimens;
import app.resources.Drawables;

/**
 * Footer button showing an optional icon next to a label.
 */

@SuppressWarnings("ViewConstructor")
public final class FooterIconButtonView extends LinearLayout implements FormFieldView {
  public static String TYPE_NAME = "footerIconButton";

  private Context context;
  private FormField field;
  private FormTextLabelTextView label;
  private ImageView iconView;

  public FooterIconButtonView(Context context, FormField field) {
    super(context);

    this.context = context;
    this.field = field;
    field.view = this;

    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // Only the first matching option counts, checked in the order center, right, left; with none
    // the gravity stays unset.
    if (field.params.contains("TDFieldOptionCenter")) {
      layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    } else if (field.params.contains("TDFieldOptionRight")) {
      layoutParams.gravity = Gravity.RIGHT;
    } else if (field.params.contains("TDFieldOptionLeft")) {
      layoutParams.gravity = Gravity.LEFT;
    }
    setLayoutParams(layoutParams);
    setGravity(Gravity.CENTER_VERTICAL);

    // Two field names use fixed drawables. Every other field takes its icon from field.image, so
    // "Arrow-Down" becomes "arrow_down" and is looked up as a drawable in the app's own package.
    if (field.name.equals("activateButton")) {
      setIcon(Drawables.activateButtonIcon);
    } else if (field.name.equals("loginButton")) {
      setIcon(Drawables.loginButtonIcon);
    } else {
      String imageName = field.image.toLowerCase().replace("-", "_");
      Resources resources = context.getResources();
      final int resourceId = resources.getIdentifier(imageName,
          "drawable", context.getPackageName());
      // getIdentifier returns 0 when no drawable has that name, and then the button gets no icon.
      if (resourceId != 0) {
        setIcon(resourceId);
      }
    }

    // Colors
    if (!field.textColor.isEmpty()) {
      // Replaces the black default from the field initializer, which has already run because Java
      // runs field initializers before the constructor body.
      textColor = ColorUtils.resolveNamedColor(context, field.textColor);
    }

    // Label
    if (!field.title.isEmpty()) {
      label = new FormTextLabelTextView(context, field);
      field.view = this;
      label.setText(field.title);
      // This description is set only on first launch, and the button itself later takes over
      // whatever description the label ends up with.
      if (SdkCore.isFirstLaunch) {
        label.setContentDescription("_FooterIconButton|" + field.title);
      }

      applyFont();
      int labelPadding = this.getResources().getDimensionPixelSize(Dimens.footerButtonLabelPaddingLeft);
      int padTop = this.getResources().getDimensionPixelSize(Dimens.footerButtonLabelPaddingTop);
      label.setPadding(labelPadding, padTop, 0, 0);
      label.applyTextDirection();
      label.setOnClickListener(null);

      // Added after any icon, so the label sits to the icon's right in this horizontal row.
      addView(label);

      // Expand the label to fill the parent
      LayoutParams labelLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      label.setLayoutParams(labelLayoutParams);
      // The label starts in the resting color; setPressedState swaps it while the button is
      // touched.
      label.setTextColor(textColor);
    }

    setFocusable(true);
    // Need this or the TextView gets focus.
    setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    // The button takes over the label's description.
    if (label != null) {
      setContentDescription(label.getContentDescription());
    }
    // clickListener is initialized before the constructor body runs, so it is already non-null
    // here even though it is declared further down.
    setOnClickListener(clickListener);
    setBackgroundResource(Drawables.footerButtonBackground);
    // The delegate receives the label, which is null when the field has no title.
    FieldAccessibilityDelegate accessibilityDelegate = new FieldAccessibilityDelegate(this, field, label);
    ViewCompat.setAccessibilityDelegate(this, accessibilityDelegate);
  }

  /**
   * Creates and appends a new ImageView on each call; the constructor calls it at most once. The
   * icon is marked not important for accessibility, and a non-empty field.color tints it.
   */
  private void setIcon(int resource) {
    iconView = new ImageView(context);
    LayoutParams imageViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    iconView.setLayoutParams(imageViewParams);
    iconView.setImageResource(resource);
    iconView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    if (!field.color.isEmpty()) {
      int colorInt = ColorUtils.resolveNamedColor(context, field.color);
      iconView.setColorFilter(colorInt);
    }
    addView(iconView);
  }

  /**
   * Returns placeField's result. Padding is applied through FieldRenderer only when the parent is
   * a ConstraintLayout.
   */
  public static boolean create(Context context, ViewGroup parent, FormField field, int index) {
    FooterIconButtonView buttonView = new FooterIconButtonView(context, field);
    boolean result = FieldRenderer.ViewPlacer.placeField(context, parent, index, buttonView, field);

    if (parent instanceof ConstraintLayout) {
      FieldRenderer.ViewPlacer.applyPadding(context, field);
    }
    return result;
  }

  /**
   * Call only while label is non-null, since both branches style it; the 1.2f overload is used
   * when TextStyle.limitFontScale accepts the field.
   */
  private void applyFont() {
    TextStyle fontStyle = FontStyles.regularBodyFont().inBold();
    if (TextStyle.limitFontScale(field)) {
      TextStyle.setFont(label, fontStyle, 1.2f);
    } else {
      TextStyle.setFont(label, fontStyle);
    }
  }

  private int textColor = Color.BLACK;

  /**
   * Pressed shows the icon at 55% opacity and the label in the contrast color of textColor;
   * released restores full opacity and textColor.
   */
  private void setPressedState(boolean pressed) {
    if (pressed) {
      if (iconView != null) {
        iconView.setAlpha(.55f);
      }
      if (label != null) {
        label.setTextColor(ColorUtils.contrastColor(textColor));
      }
    } else {
      if (iconView != null) {
        iconView.setAlpha(1f);
      }
      if (label != null) {
        label.setTextColor(textColor);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Without a click action the default View touch handling runs, and clickListener does nothing
    // because the action is null.
    if (field.clickActionListener == null) {
      return super.onTouchEvent(event);
    }

    // DOWN and MOVE keep the pressed look; UP, CANCEL and any other action clear it.
    if (event.getAction() == MotionEvent.ACTION_DOWN ||
        event.getAction() == MotionEvent.ACTION_MOVE) {
      setPressedState(true);
    } else {
      setPressedState(false);
    }

    // Every ACTION_UP becomes a click through callOnClick. Returning true claims the whole
    // gesture, so later events of that gesture keep arriving here.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      this.callOnClick();
    }

    return true;
  }

  @Override
  public Object getFieldValue() {
    return null;
  }

  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (field.clickActionListener != null) {
        field.clickActionListener.onClick(field);
      }
    }
  };

  @Override
  public FormField getField() {
    return field;
  }

  @Override
  public void setFieldValue(Object object) {
  }

  @Override
  public void refresh() {

  }

  /**
   * Re-applies the font, guarded because applyFont needs a label.
   */
  @Override
  public void commit() {
    if (label != null) {
      applyFont();
    }
  }

  @Override
  public int getBottomMargin() {
    return 0;
  }
}
