/*
 * Renders a list field as a vertical stack: an optional title label followed by one OptionRowView
 * per field option. Field params switch on bold labels (TDFieldOptionBold) and numbered bullets
 * (TDFieldOptionNumber), and a non-empty textColor tints both bullets and labels. create() builds
 * the view and places it in the parent. commit() later reapplies fonts, row margins and row
 * layout.
 */
package com.gardafen.members.sdk.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import java.util.ArrayList;

import app.typography.FieldRenderer;
import app.screens.ScreenCallbacks;
import app.ui.ColorUtils;
import app.ui.FormFieldView;
import app.ui.FontStyles;

import app.resources.Dimens;

final public class OptionListView
    extends LinearLayout
    implements FormFieldView {
  public static String typeName = "list";

  private FormField field;
  private LinearLayout.LayoutParams layoutParams;
  private ArrayList<OptionRowView> rows = new ArrayList<>();
  private FormTextLabelTextView titleView;

  public OptionListView(MainActivity ctx, FormField field, ScreenCallbacks callbacks) {
    super(ctx);
    this.field = field;
    field.view = this;
    setOrientation(VERTICAL);
    layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // Margins combine the shared horizontal margin with the field padding scaled by baseFontSize.
    applyMargins();

    // The title label is created only when the field has a title. Otherwise titleView stays null,
    // which commit() checks.
    if (!field.title.isEmpty()) {
      titleView = new FormTextLabelTextView(ctx);
      addView(titleView);
      titleView.setText(field.title);

      if (!field.textColor.isEmpty())
        titleView.setTextColor(ColorUtils.resolveNamedColor(ctx, field.textColor));
    }

    for (FieldOption o : field.options) {
      OptionRowView row = new OptionRowView(ctx, o, callbacks);

      if (field.params.contains("TDFieldOptionBold")) {
        TextStyle.setFont(row.labelView, FontStyles.boldFont());
        // layoutParts is re-run after a font or bullet text change so the row's child params are
        // rebuilt.
        row.layoutParts();
      }

      if (field.params.contains("TDFieldOptionNumber")) {
        // Numbers are 1-based positions, so the third option gets "3.". indexOf finds the first
        // equal option in the list.
        row.bulletView.setText(String.format("%d.", field.options.indexOf(o) + 1));
        row.layoutParts();
      }

      if (!field.textColor.isEmpty()) {
        row.bulletView.setTextColor(ColorUtils.resolveNamedColor(ctx, field.textColor));
        row.labelView.setTextColor(ColorUtils.resolveNamedColor(ctx, field.textColor));
      }

      addView(row);
      // addView assigns the row default LinearLayout params, which are MarginLayoutParams, so the
      // cast and margin write happen after adding.
      ViewGroup.MarginLayoutParams params =
          (MarginLayoutParams) row.getLayoutParams();
      params.topMargin = getResources().getDimensionPixelSize(Dimens.listItemTopMargin);
      rows.add(row);
    }
  }

  public static boolean create(
      MainActivity activity,
      ViewGroup parentView,
      FormField field,
      int indexInParent,
      ScreenCallbacks callbacks) {

    // Build the list view
    OptionListView listView = new OptionListView(activity, field, callbacks);
    FieldRenderer.ViewPlacer.addToParent(listView, parentView, indexInParent);



    // Padding is applied after the list has been attached to its parent.
    FieldRenderer.ViewPlacer.applyPadding(activity, field);

    return true;
  }

  private void applyMargins() {
    int margins = getResources().getDimensionPixelSize(Dimens.fieldHorizontalMargin);
    layoutParams.setMargins(margins + Math.round(field.padding.left * SdkCore.baseFontSize),
        Math.round(field.padding.top * SdkCore.baseFontSize),
        margins + Math.round(field.padding.right * SdkCore.baseFontSize),
        Math.round(field.padding.bottom * SdkCore.baseFontSize));
    setLayoutParams(layoutParams);
  }

  @Override
  public int getBottomMargin() {
    // The gap reserved below the whole list, read from a dimension resource.
    return getResources().getDimensionPixelSize(Dimens.listBottomMargin);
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
  public FormField getField() {
    return this.field;
  }

  @Override
  public void commit() {
    if (null != titleView) {
      if (field.params.contains("TDFieldOptionBold")) {
        TextStyle.setFont(titleView, FontStyles.boldFont());
      } else {
        TextStyle.setFont(titleView, FontStyles.fieldTitleLabelFont());
      }
    }

    // Walks the children and uses the instanceof check to skip the title label.
    for (int i = 0; i < getChildCount(); i++) {
      View v = getChildAt(i);
      if (v instanceof OptionRowView) {
        OptionRowView row = (OptionRowView) v;
        if (null == row.labelView) continue;
        if (field.params.contains("TDFieldOptionBold")) {
          TextStyle.setFont(row.labelView, FontStyles.boldFont());
        } else {
          // Non-bold rows get their label's own default styling back through commit().
          row.labelView.commit();
        }
        ViewGroup.MarginLayoutParams params =
            (MarginLayoutParams) row.getLayoutParams();
        params.topMargin = getResources().getDimensionPixelSize(Dimens.listItemTopMargin);
        // The params are set again so the changed top margin takes effect.
        row.setLayoutParams(params);

        row.layoutParts();
      }
    }
  }
}
