/*
 * Lays out one list row as a FrameLayout holding two overlaid text views: a bullet sized to a
 * fixed 30dp column with right-aligned text, and a label shifted 40dp to the right. The label is
 * built from a fresh FormField that carries only the option's text and links. OptionListView
 * changes the bullet text or font and then calls layoutParts again.
 */
package com.gardafen.members.sdk.views;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.screens.ScreenCallbacks;

/**
 * Represents one row in a list field.
 */
final public class OptionRowView extends FrameLayout {
  FormTextLabelTextView bulletView;
  FormTextLabelTextView labelView;

  public OptionRowView(MainActivity ctx, FieldOption option, ScreenCallbacks callbacks) {
    super(ctx);

    bulletView = new FormTextLabelTextView(getContext());
    bulletView.setText("\u2022");
    // The bullet is hidden from screen readers, so only the label text is announced.
    bulletView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(bulletView);

    // A fresh FormField carries just the option's text and links into the label view.
    FormField field = new FormField();
    field.title = option.text;
    field.links = option.links;

    labelView = new FormTextLabelTextView(ctx, field, callbacks);
    addView(labelView);

    layoutParts();
  }

  public void layoutParts() {
    LayoutParams params = new LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT);

    float density = getResources().getDisplayMetrics().density;

    // The label starts after the bullet column plus a gap. At density 2 that is (30 + 10) × 2 =
    // 80px.
    params.leftMargin = Math.round((bulletWidthDp() + labelMarginDp()) * density);
    labelView.setLayoutParams(params);

    LayoutParams bulletParams = new LayoutParams(
      Math.round(bulletWidthDp() * density),
      LayoutParams.WRAP_CONTENT);

    bulletView.setLayoutParams(bulletParams);
    bulletView.setGravity(Gravity.RIGHT);

    // Shift the bullet left a little.
    if (bulletView.getText().equals("\u2022")) {
      bulletParams.width -= Math.round(3 * density);
    }
  }

  public float bulletWidthDp() {
    return 30;
  }

  public float labelMarginDp() {
    return 10;
  }
}
