/*
 * Shows a yes/no cell backed by field options named "Y" and "N". The title is upper-cased with the
 * subtitle on the next line, and a checkmark appears when the cell is active. A tap opens a dialog
 * with No and Yes radio buttons. selectYes and selectNo update the active flag, the option
 * selection, the title, the icon and the accessibility description together. An inactive medicine
 * field cannot be toggled back. getFieldValue returns the selected option's value, or the action
 * data for treatment fields.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.utils.FieldUtils;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import accessibility.ButtonAccessibility;

import app.typography.FieldRenderer;

import app.ui.FontStyles;
import app.ui.StyleTypefaceSpan;

import app.resources.ColorRes;
import app.resources.Dimens;
import app.resources.Drawables;
import app.resources.Ids;

/**
 * Field which behaves like a TableViewCell with an imageView and two labels,
 * a title and a subtitle. Optionally just one label
 */
public final class SelectableCellView extends BaseFieldView {

  private ImageView checkView; // yes/no image view
  public static String typeName = "cellWithSubtitle";
  /**
   * Starts true and turns false in the constructor when an "N" option is already selected.
   */
  private boolean active = true;
  private final ButtonAccessibility selector;

  public SelectableCellView(final MainActivity activity, FormField field) {
    super(activity, field);

    // The initial state is found by option value, while selectYes and selectNo match options by
    // name.
    for (FieldOption o : field.options) {
      if (o.value.equals("N") && o.selected) {
        // Here selector is still null, so setActive's null check skips the hint update.
        setActive(false);
      }
    }

    this.applyMargins();

    this.initDefaultLabel();

    this.updateTitle();

    checkView = new ImageView(activity);
    // It's a square - size for both width/height is the same
    int imageSize = getResources().getDimensionPixelSize(Dimens.checkIconSize);

    RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
    // Lets make the image view 1x height in right margin
    checkParams.rightMargin = imageSize;
    checkParams.addRule(RelativeLayout.CENTER_VERTICAL);
    checkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    checkView.setLayoutParams(checkParams);

    addView(checkView);

    updateCheckIcon();

    addTopDivider();
    addBottomDivider();

    setOnClickListener(v -> {
      onCellClick(v);
    });

    // The selector is created after the initial active state is known, so canToggle() reflects it.
    selector = new ButtonAccessibility(this, titleView, canToggle());
    selector.setExtraDescription(getCurrentSelectedOption());
    ViewCompat.setAccessibilityDelegate(this, selector);
  }

  private void onCellClick(View view) {
    // Only an inactive medicine field refuses the tap.
    if (!canToggle())
      return;

    showDialog();
  }

  /**
   * Selects No
   */
  private void selectNo() {
    setActive(false);

    updateTitle();
    updateCheckIcon();

    activity.dismissDialog();

    // Set options
    for (FieldOption o : field.options) {
      if (o.name.equals("Y")) {
        o.selected = false;
      }
      if (o.name.equals("N")) {
        o.selected = true;
      }
    }
    selector.setExtraDescription(getCurrentSelectedOption());
  }

  private void updateCheckIcon() {
    // Without a title there is never a checkmark, even when the cell is active.
    if(active && !field.title.isEmpty()){
      this.checkView.setImageResource(Drawables.checkmark);
    } else {
      this.checkView.setImageResource(android.R.color.transparent);
    }
  }

  private void updateTitle() {
    if(titleView == null) return;
    // For example, title "Aspirin" with text "10mg, daily" renders "ASPIRIN\n10mg, daily", with
    // the regular font on the title and the subtitle font on the rest.
    final String titleText = field.title.toUpperCase();
    SpannableStringBuilder builder = new SpannableStringBuilder(titleText);
    builder.setSpan(new StyleTypefaceSpan(FontStyles.regularBodyFont().getTypeface()), 0, builder
        .length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    if (!field.text.isEmpty()) {
      int currentLength = builder.length();

      String end = "\n" + field.text;

      // Remove the leading new line if there is no title text yet
      if (currentLength == 0) {
        end = end.replace("\n", "");
      }

      builder.append(end);
      builder.setSpan(
          new StyleTypefaceSpan(FontStyles.formCellSubtitleFont().getTypeface()),
          currentLength, currentLength + end.length(), // end
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      // Update our height according to subtitle
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();

      // A subtitle-only cell gets a fixed 40dp height. A cell with a title wraps its content.
      if (field.title.isEmpty()) {
        params.height = Math.round(this.density * 40);
      } else {
        params.height = LayoutParams.WRAP_CONTENT;
      }
    }

    // The cell is dimmed to half opacity when inactive or untitled.
    if (active && !field.title.isEmpty()) {
      titleView.setAlpha(1f);
    } else {
      titleView.setAlpha(0.5f);
    }
    // The base font is set first. The typeface spans in builder then override it per range.
    TextStyle.setFont(titleView, FontStyles.formCellSubtitleFont());
    titleView.setText(builder);
  }

  @Override
  public void refresh() {

  }

  @Override
  public void setFieldValue(Object o) {

  }

  private String getCurrentSelectedOption() {
    // Falls back to a localized "Unknown status". With several selected options, the last one
    // wins.
    String current = SdkCore.sdkHelper.getLocalizedString("Unknown status");
    for (FieldOption o : field.options) {
      if (o.selected) {
        current = o.text;
      }
    }
    return current;
  }

  /**
   * Select Yes
   */
  private void selectYes() {
    this.active = true;

    updateTitle();
    updateCheckIcon();

    activity.dismissDialog();

    // Set options
    for (FieldOption o : field.options) {
      if (o.name.equals("Y")) {
        o.selected = true;
      }
      if (o.name.equals("N")) {
        o.selected = false;
      }
    }
    selector.setExtraDescription(getCurrentSelectedOption());
  }

  @Override
  public Object getFieldValue() {
    // Treatment fields return the action's data object instead of an option value.
    if(field.params.contains("TDFieldOptionIsTreatment") && field.action != null ){
      return field.action.data;
    }

    for(FieldOption o : field.options) {
      if( o.selected )
        return o.value;
    }

    // "Y" is returned when no option is selected.
    return "Y";
  }

  public static boolean create(MainActivity activity, ViewGroup parentView, FormField field, int indexInParent) {
    // build SelectableCellView
    SelectableCellView cellView = new SelectableCellView(activity, field);
    FieldRenderer.ViewPlacer.addToParent(cellView, parentView, indexInParent);

    // Padding is applied only when the parent is a ConstraintLayout.
    if (parentView instanceof ConstraintLayout) {
      FieldRenderer.ViewPlacer.applyPadding(activity, field);
    }

    return true;
  }


  private void showDialog() {
    // No dialog without a title
    if(field.title.isEmpty()) {
      return;
    }

    String yesText = "";
    String noText = "";

    // Any option not named "Y" supplies the No text, and the last such option wins.
    for(FieldOption o : field.options) {
      if(o.name.equals("Y")) {
        yesText = o.text;
      } else {
        noText = o.text;
      }
    }

    // Both options need a text to show the dialog
    if(yesText.isEmpty() || noText.isEmpty()) {
      return;
    }

    Dialog modal = activity.createOptionsDialog();
    modal.show();

    TextView messageView = modal.findViewById(Ids.dialogMessage);
    messageView.setText(dialogMessage());

    final TextView cancellationTitle = modal.findViewById(Ids.dialogTitle);
    String title = dialogTitle();
    // The dialog title is set only for allergy or medicine fields. Otherwise it is left as the
    // dialog defines it.
    if (null != cancellationTitle && null != title) {
      cancellationTitle.setVisibility(VISIBLE);
      cancellationTitle.setText(title);
      ViewCompat.setAccessibilityDelegate(cancellationTitle, new androidx.core.view.AccessibilityDelegateCompat() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
          super.onInitializeAccessibilityNodeInfo(host, info);
          // Announced as a heading by screen readers.
          info.setHeading(true);
        }
      });
    }

    TextView cancelButton = modal.findViewById(Ids.dialogCancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.dismissDialog();
      }
    });

    RadioGroup group = modal.findViewById(Ids.dialogOptions);
    RadioButton noButton = FieldUtils.createRadioButton(activity);
    noButton.setText(noText);
    noButton.setTextColor(getResources().getColor(ColorRes.noOptionColor));
    group.addView(noButton);

    RadioButton yesButton = FieldUtils.createRadioButton(activity);
    yesButton.setText(yesText);
    yesButton.setTextColor(getResources().getColor(ColorRes.yesOptionColor));
    group.addView(yesButton);

    // With a screen reader, picking a radio only reveals the confirm button, and confirming
    // applies the choice. Without one, tapping a radio applies it at once.
    if(SdkCore.isScreenReaderEnabled()) {
      TextView confirmButton = modal.findViewById(Ids.dialogConfirm);
      group.setOnCheckedChangeListener(
        (radioGroup, checkedId) -> onRadioChecked(confirmButton, radioGroup, checkedId));
      confirmButton.setOnClickListener(
          view -> onConfirmToggle(noButton, view));
    } else {
      noButton.setOnClickListener(view -> onNoClick(view));
      yesButton.setOnClickListener(view -> onYesClick(view));
    }


    // Runs after the listeners are attached, so in screen-reader mode the pre-check fires
    // onRadioChecked and shows the confirm button immediately.
    if(active) {
      yesButton.setChecked(true);
    } else {
      noButton.setChecked(true);
    }
  }

  private void setActive(boolean active) {
      this.active = active;
      if (selector != null) {
          // The accessibility hint is offered only while the cell can still be toggled.
          selector.setHintEnabled(canToggle());
      }
  }

  private String dialogTitle() {
    if(field.params.contains("TDFieldOptionIsAllergy")){
      return SdkCore.sdkHelper.getLocalizedString("Update Allergy");
    }

    if(field.params.contains("TDFieldOptionIsMedicine")){
      return SdkCore.sdkHelper.getLocalizedString("Update Medication");
    }

    // null leaves the dialog title untouched.
    return null;
  }

  private String dialogMessage() {
    String message = "";
    if(field.params.contains("TDFieldOptionIsAllergy")){
      message = field.title + "\n" + SdkCore.sdkHelper.getLocalizedString("Reaction") + ": " + field.text;
    } else {
      // Medicine text is split on ", ", so "2 tablets, twice daily" gives Quantity "2 tablets" and
      // Frequency "twice daily". Fewer than two parts gives an empty message.
      String[] opts = field.text.split(", ");
      if(opts.length > 1){
        message = field.title + "\n" + SdkCore.sdkHelper.getLocalizedString("Quantity") + ": " + opts[0] + "\n" + SdkCore.sdkHelper.getLocalizedString("Frequency") + ": " + opts[1];
      }
    }
    return message;
  }

  /**
   * Returns true if this field is not a medicine or is active
   */
  private boolean canToggle(){
    // Only an inactive medicine field is blocked. Allergy and other fields toggle freely.
    return active || !field.params.contains("TDFieldOptionIsMedicine");
  }

  private static void onRadioChecked(TextView confirmButton, RadioGroup radioGroup, int checkedId) {
    // NO_ID means the group was cleared, so the confirm button is hidden again.
    if(checkedId != RadioGroup.NO_ID) {
      confirmButton.setVisibility(View.VISIBLE);
    } else {
      confirmButton.setVisibility(View.GONE);
    }
  }

  private void onConfirmToggle(RadioButton noButton, View view) {
    // Anything other than No being checked is applied as Yes.
    if(noButton.isChecked()) {
      selectNo();
    } else {
      selectYes();
    }

    activity.dismissDialog();
  }

  private void onNoClick(View view) {
    selectNo();
  }

  private void onYesClick(View view) {
    selectYes();
  }

  @Override
  public void commit() {
  }
}
