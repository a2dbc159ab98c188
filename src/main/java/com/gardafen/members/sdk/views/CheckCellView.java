/*
 * A form row with a checkbox icon, working in one of two modes chosen from the field's params. In
 * plain mode the icon toggles a "Y" option on and off. In family-history or includes-options mode
 * an unchecked icon opens a radio dialog for choosing one option, and a checked icon clears the
 * choice. Clicks keep field.text and each option's selected flag in step with the icon.
 * getFieldValue builds its map from the first selected option, and setFieldValue maps an incoming
 * value back onto an option. For accessibility the row is the only focusable element, and row
 * clicks reach the icon only while a screen reader is on.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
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

import accessibility.CheckBoxAccessibility;

import app.typography.FieldRenderer;
import app.ui.FontStyles;
import app.ui.StyleTypefaceSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.resources.ColorRes;
import app.resources.Dimens;
import app.resources.Drawables;
import app.resources.Ids;

/**
 * Cell with checkbox
 */
public class CheckCellView extends BaseFieldView {

  public static String cellType = "cellWithCheck";

  private View separator;
  /**
   * Set from the constructor's params; together with includesOptions it picks dialog mode over
   * plain toggling.
   */
  private boolean isFamilyHistory;
  private boolean includesOptions = false;

  /**
   * Always returns true. When the parent is a ConstraintLayout, padding is applied through
   * FieldRenderer after the view is added.
   */
  public static boolean attach(final MainActivity activity, ViewGroup root, FormField field, int index) {
    CheckCellView view = new CheckCellView(activity, field);
    FieldRenderer.ViewPlacer.addToParent(view, root, index);
    if (root instanceof ConstraintLayout) {
      FieldRenderer.ViewPlacer.applyPadding(activity, field);
    }
    return true;

  }

  public CheckCellView(final MainActivity activity, final FormField field) {
    super(activity, field);

    if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
      this.isFamilyHistory = true;
    }

    if (field.params.contains("TDFieldOptionIncludesOptions")) {
      this.includesOptions = true;
    }

    // Margins are set before any child is built; for conditional-switch fields this also writes
    // field.topMargin.
    this.applyMargins();

    // Check icon

    this.checkIcon = new CheckboxImageView(activity);
    // The icon and its id exist before initDefaultLabel, so createLabel places the label to the
    // icon's left.
    this.checkIcon.setId(Ids.check_icon);

    this.initDefaultLabel();
    // Titles are only drawn when non-empty; an empty title leaves the label without text.
    if (!field.title.isEmpty()) {
      this.updateTitle();

      if (this.isFamilyHistory || this.includesOptions) {
        this.titleView.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View view) {

              }
            });
      }


    }

    // The icon is a right-aligned square of cell_height and stretches to the label's top and
    // bottom.
    int size = this.getResources().getDimensionPixelSize(Dimens.cell_height);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
      checkIcon.setBackgroundResource(Drawables.cell_background);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

      if (null != this.titleView) {
      params.addRule(RelativeLayout.ALIGN_TOP, this.titleView.getId());
      params.addRule(RelativeLayout.ALIGN_BOTTOM, this.titleView.getId());


      // The content description is copied from the label text except on first launch.
      if (!SdkCore.isFirstLaunch){
        checkIcon.setContentDescription(this.titleView.getText());

      }

    }

    this.checkIcon.setLayoutParams(params);
    this.checkIcon.setColorFilter(Color.BLACK);
    this.checkIcon.setScaleType(ImageView.ScaleType.CENTER);
    this.addView(this.checkIcon);
 
       this.separator = new View(activity);
    // The separator is a divider-wide vertical line on the icon's left edge, giving a border
    // between the label and the checkbox.
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.getResources().getDimensionPixelOffset(Dimens.divider_height), activity.getDimensionPixels(Dimens.cell_height));
    lp.addRule(RelativeLayout.ALIGN_LEFT, this.checkIcon.getId());
    if (null != this.titleView) {
      lp.addRule(RelativeLayout.ALIGN_TOP, this.titleView.getId());
      lp.addRule(RelativeLayout.ALIGN_BOTTOM, this.titleView.getId());
    }
 
      this.separator.setLayoutParams(lp);
    this.separator.setBackgroundColor(this.getResources().getColor(ColorRes.divider));
    this.addView(this.separator);

    //top divider
    this.addTopDivider();

    //bottom divider
    this.addBottomDivider();

    // Starts checked only when the option whose text equals field.text is named "Y", e.g. with
    // Y/"Yes" and N/"No" options, a field text of "Yes" shows the check mark and "No" leaves the
    // icon empty.
    for (FieldOption option : this.field.options) {
      if (option.text.equals(this.field.text)) {
        if (option.name.equals("Y")) {
          this.checkIcon.setImageResource(Drawables.check_mark);
          this.checkIcon.setSelected(true);
        }
      }
    }

    // Dialog mode routes icon taps to handleRowClick; plain mode routes them to toggleChecked.
    if (this.isFamilyHistory || this.includesOptions) {
      this.checkIcon.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          CheckCellView.this.handleRowClick();
        }
      });
    } else {
      this.checkIcon.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          CheckCellView.this.toggleChecked();
        }
      });
    }

    // The row stands as one accessible element; the icon and label are hidden from accessibility
    // and made unfocusable, and the delegate describes the row using them.
    this.checkIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    this.titleView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    this.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    this.checkIcon.setLabelFor(this.getId());
    this.checkIcon.setFocusable(false);
    this.titleView.setFocusable(false);

    this.setOnClickListener(v -> onIconClick(v));
    ViewCompat.setAccessibilityDelegate(this, new CheckBoxAccessibility(this, titleView, checkIcon));
  }

  /**
   * Row clicks are forwarded to the icon only while a screen reader is on; touch users tap the
   * icon itself.
   */
  private void onIconClick(View v) {
    if(SdkCore.isScreenReaderEnabled()) {
      this.checkIcon.callOnClick();
    }
  }

  protected void showOptionsDialog() {
    Dialog dialog = activity.createOptionsDialog();
    dialog.show();

    TextView textView = dialog.findViewById(Ids.dialog_title);

    if (this.isFamilyHistory) {
      // The localized prompt receives the field title through its %s slot.
      textView.setText(SdkCore.sdkHelper.getLocalizedString("Who has %s history in your family?", this.field.title));
    } else if (this.includesOptions) {
      String placeholder = this.field.placeholder;
      if (placeholder != null && !placeholder.isEmpty()) {
        // "%@" in the placeholder is replaced by the lowercased title, e.g. "Select %@ type" with
        // title "Cancer" gives "Select cancer type"; a null or empty placeholder leaves the dialog
        // title unchanged.
        textView.setText(placeholder.contains("%@") ? placeholder.replace("%@", this.field.title.toLowerCase(Locale.ENGLISH)) : placeholder);
      }
    }

    textView = dialog.findViewById(Ids.dialog_close_button);
    textView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        CheckCellView.this.activity.dismissDialog();
      }
    });

    RadioGroup buttonGroup = dialog.findViewById(Ids.dialog_options_group);

    for (FieldOption option : this.field.options) {

      // The empty-text option is the cleared state used by handleRowClick, so it gets no radio
      // button.
      if (option.text.equals("")) {
        continue;
      }

      final RadioButton button = FieldUtils.createRadioButton(activity);
      button.setText(SdkCore.sdkHelper.getLocalizedString(option.text));
      button.setTextColor(this.getResources().getColor(ColorRes.option_text));

      button.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Picking an option stores its text, redraws the title, checks the icon, makes this
          // option the only selected one, and dismisses the dialog.
          CheckCellView.this.field.text = option.text;
          CheckCellView.this.updateTitle();
          button.setChecked(true);
          CheckCellView.this.checkIcon.setImageResource(Drawables.check_mark);
          CheckCellView.this.checkIcon.setSelected(true);
          for (FieldOption op : CheckCellView.this.field.options) {
            op.selected = false;
          }

          option.selected = true;
          CheckCellView.this.activity.dismissDialog();
        }
      });

      buttonGroup.addView(button);

      // Pre-checks the button of the option that is already selected.
      if (option.selected) {
        button.setChecked(true);
      }
    }
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        // After the dialog closes with a screen reader on, the icon's description is refreshed
        // from the updated title, and focus events are sent to it.
        if(!SdkCore.isFirstLaunch && SdkCore.isScreenReaderEnabled()) {
          CheckCellView.this.checkIcon.setContentDescription(titleView.getText());
          CheckCellView.this.checkIcon.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

          CheckCellView.this.checkIcon.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
      }
    });
  }

  /**
   * Checking selects the "Y" option and deselects the rest. Unchecking does the reverse, so with
   * two non-Y options both become selected, and getFieldValue then reports whichever comes first
   * in list order.
   */
  protected void toggleChecked() {
    if (!this.checkIcon.isSelected()) {
  
      this.checkIcon.setImageResource(Drawables.check_mark);
      this.checkIcon.setSelected(true);
      for (FieldOption option : this.field.options) {
        if(option.name.equals("Y")) {

          option.selected = true;
        } else {
          option.selected = false;
        }
      }

      announceForAccessibility(SdkCore.sdkHelper.getLocalizedString("%s checked", this.field.title));
    } else {
 
      this.checkIcon.setImageResource(android.R.color.transparent);
      this.checkIcon.setSelected(false);
      for (FieldOption option : this.field.options) {
        if(option.name.equals("Y")) {
          option.selected = false;
        } else {
          option.selected = true;
        }
      }

      announceForAccessibility(SdkCore.sdkHelper.getLocalizedString("%s not checked", this.field.title));
    }
  }

  /**
   * An unchecked row opens the dialog. A checked row is cleared: the text is emptied, and the
   * empty-text option becomes the only selected one.
   */
  protected void handleRowClick() {
    if (!this.checkIcon.isSelected()) {
      this.showOptionsDialog();
    } else {
      this.field.text = "";

      this.checkIcon.setImageResource(android.R.color.transparent);
      this.checkIcon.setSelected(false);
      for (FieldOption option : this.field.options) {
        if (option.text.equals("")) {
          option.selected = true;
        } else {
          option.selected = false;
        }
      }

      this.updateTitle();
    }
  }

  /**
   * The title is uppercased in the regular face, and a light-face second line is added when there
   * is a choice. In family-history mode the line is the localized "Relationship: <text>", e.g.
   * "DIABETES" then "Relationship: Mother". In includes-options mode it is the raw text.
   */
  protected void updateTitle() {
    if (this.titleView == null) {
      return;
    }

    SpannableStringBuilder str = new SpannableStringBuilder(this.field.title.toUpperCase());
    str.setSpan(new StyleTypefaceSpan(FontStyles.regularBodyFont().getTypeface()), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    if (!this.field.text.isEmpty() && this.isFamilyHistory) {
      int s = str.length();
      String ss = "\n" + SdkCore.sdkHelper.getLocalizedString("Relationship") + ": " + SdkCore.sdkHelper.getLocalizedString(this.field.text);
      str.append(ss);
      str.setSpan(new StyleTypefaceSpan(FontStyles.regularBodyFont().inLight().getTypeface()), s, s + ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
 
    } else if (!this.field.text.isEmpty() && this.includesOptions) {
      int s = str.length();
      String ss = "\n" + this.field.text;
      str.append(ss);
      str.setSpan(new StyleTypefaceSpan(FontStyles.regularBodyFont().inLight().getTypeface()), s, s + ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    // The base font is set before the text, and the spans inside the text override the typeface
    // for their ranges.
    TextStyle.setFont(this.titleView, FontStyles.formCellSubtitleFont());
    this.titleView.setText(str);
  }

  @Override
  public void setFieldValue(Object value) {
    // Expects a map keyed by field name. A non-map value, a missing key, or a value that is
    // neither a list nor a string changes nothing.
    if (!(value instanceof HashMap)) return;

    Object data = ((HashMap) value).get(this.field.name);
    if (data == null) return;

    String originalString = "";

    // Lists are joined into the bracket form that option values use, e.g. ["3","7"] becomes
    // "[3,7]", and non-string elements are skipped.
    if (data instanceof ArrayList) {
      ArrayList<String> valueList = (ArrayList<String>) data;
      String newStr = "[";
      for (int i = 0; i < valueList.size(); i++) {
        Object obj = valueList.get(i);
        if (obj instanceof String) {
          newStr += (String) obj;
          if (i != (valueList.size() - 1)) {
            newStr += ",";
          }
        }
      }
      newStr += "]";
      originalString = newStr;
    } else if (data instanceof String) {
      originalString = (String) data;
    } else {
      return;
    }

    for (FieldOption option : this.field.options) {

      // Only the first option whose value matches is applied; with no match the row keeps its
      // current state.
      if (option.value.equals(originalString)) {

        this.field.text = option.text;
        if (this.field.params.contains("TDFieldOptionIncludesOptions")
            || this.field.params.contains("TDFieldOptionIsFamilyHistory")) {
          if (this.field.params.contains("TDFieldOptionIsFamilyHistory")) {
 
            this.updateTitle();
          } else if (this.field.params.contains("TDFieldOptionIncludesOptions")) {
 
            this.updateTitle();
          }
        }

        // For plain check fields the checked state follows the "Y" option, as in the constructor.
        boolean selected = (this.includesOptions || this.isFamilyHistory) ? this.field.text.length() > 0 : option.name.equals("Y");
    
        this.checkIcon.setSelected(selected);

        if (selected) {
          this.checkIcon.setImageResource(Drawables.check_mark);
          this.checkIcon.setSelected(true);
        } else {
          this.checkIcon.setImageResource(android.R.color.transparent);
          this.checkIcon.setSelected(false);
        }

        // Selection is reset by text, so every option whose text equals field.text ends up
        // selected.
        for (FieldOption op : this.field.options) {
          op.selected = this.field.text.equals(op.text);
        }

        break;
      }
    }
  }

  /**
   * Also recolors the vertical separator, so all three lines highlight together.
   */
  @Override protected void setHighlighted(boolean highlighted) {
    super.setHighlighted(highlighted);

    int color = this.getHighlightColor(highlighted);

    this.separator.setBackgroundColor(color);
  }

  /**
   * Builds the map from the first selected option and returns it empty when none is selected. The
   * second key replaces "_ids" with "s", e.g. "condition_ids" becomes "conditions". If the name
   * has no "_ids", both keys are the same and the second put wins.
   */
  @Override
  public HashMap<String, Object> getFieldValue() {
    HashMap<String, Object> dict = new HashMap<>();
    for (FieldOption option : this.field.options) {
      if (!option.selected) {
        continue;
      }

      String key = this.field.name.replace("_ids", "s");

      dict.put(this.field.name, option.value);

      // Bracketed values are split at their first comma, e.g. "[3,7]" becomes the list ["3","7"].
      if (option.value.contains("[")) {
        ArrayList<String> valStr = new ArrayList<>();
        valStr.add(option.value.substring(1, option.value.indexOf(",")));
        valStr.add(option.value.substring(option.value.indexOf(",") + 1, option.value.length() - 1));
        dict.put(this.field.name, valStr);
      }
      // Includes-options fields put the option value under the second key; all other fields put
      // the option text there.
      if (this.field.params.contains("TDFieldOptionIncludesOptions")) {
        dict.put(key, option.value);

        if (option.value.contains("[")) {
          ArrayList<String> valStr = new ArrayList<>();
          valStr.add(option.value.substring(1, option.value.indexOf(",")));
          valStr.add(option.value.substring(option.value.indexOf(",") + 1, option.value.length() - 1));
          dict.put(key, valStr);
        }
      } else {
        dict.put(key, option.text);
      }
      break;
    }
    return dict;
  }

  @Override
  public void commit() {
  }
}
