/*
 * A checkable row that, once checked, holds editable response rows under its title, with an add
 * button below them and a remove control on rows while more than one exists. Responses arrive in
 * field.text joined by "|", become rows in setUpResponseFields, and field.text is then cleared;
 * getFieldValue joins the rows back the same way. For family-history fields each row also gets a
 * relationship dropdown on the left third, stored as "value/relationship". Rows live in
 * fieldContainer and, in the same order, in fieldViews, which adding, removing and clearing keep
 * in step.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import app.accessibility.DropdownAccessibility;
import kotlin.Unit;
import accessibility.SwipeCheckBoxAccessibility;
import app.forms.AccessibilityActions;
import app.navigation.FormController;
import app.typography.FieldRenderer;
import app.resources.ColorRes;
import app.resources.Dimens;
import app.resources.Drawables;
import app.resources.Ids;
import app.ui.FieldErrorDisplay;
import app.ui.FieldFormError;
import app.ui.FontStyles;
import app.ui.FormFieldView;
import fields.FieldValidators;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MultiResponseFieldView extends CheckCellView implements FieldErrorDisplay {

    public static String cellType2 = "cellWithCheckMultiple";
    /**
     * Passed to each response row that addField creates.
     */
    private FormController formListener;
    private FormTextLabelView addButton;
    private ConstraintLayout fieldContainer;
    /**
     * Response rows in display order; each row is constrained below the previous one, so this
     * order must match the layout chain.
     */
    private List<TdFieldView> fieldViews = new ArrayList<>();
    private int sideMargin;
    private int innerMargin;
    private View divider;
    /**
     * Holds the error state used by isValid, setErrorMessage and getFormErrorModel; isErrorShown
     * checks the rows directly instead.
     */
    private final FieldFormError errorDelegate;

    public MultiResponseFieldView(MainActivity mainActivity, FormController formController, FormField field) {
        super(mainActivity, field);
        formListener = formController;

        sideMargin = mainActivity.getDimensionPixels(Dimens.sideMargin);
        innerMargin = mainActivity.getDimensionPixels(Dimens.innerMargin);
        errorDelegate = new FieldFormError(field);

        // The add button is itself a text-label field whose click adds a row; its spoken label
        // joins the localized title with this field's title, e.g. "Add new" and "Allergies" give
        // "Add new Allergies".
        final String addTitle = SdkCore.sdkHelper.getLocalizedString("Add new");
        FormField addButtonField = new FormField();
        addButtonField.params.add("TDFieldOptionBold");
        addButtonField.params.add("TDFieldOptionAdjustIcon");
        addButtonField.name = "addNewResponse";
        addButtonField.title = addTitle;          //Label
        addButtonField.accessibilityLabel = joinLabel(addTitle, field.title);
        addButtonField.type = "text";
        if(FieldUtils.isPurpleTheme(SdkCore.getContext())) {
            addButtonField.color = "purple";
            addButtonField.textColor = "purple";
        }else {
            addButtonField.color = "green";
        }
        addButtonField.image = "icn-add-white";

        addButtonField.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField formField) {
                addNewField();
            }
        };

        // The container is added and laid out before the add button, which is placed below the
        // container's generated id; the divider in turn goes below the add button.
        fieldContainer = new ConstraintLayout(getContext());
        fieldContainer.setId(View.generateViewId());
        addView(fieldContainer);
        layoutContainer();

        addButton = new FormTextLabelView(mainActivity, addButtonField);
        // Stays hidden until at least one row exists; updateVisibility switches it.
        addButton.setVisibility(GONE);
        addView(addButton);
        layoutAddButton();
        createDivider();

        // Rows are built only after the button and divider exist, because setUpResponseFields
        // calls updateVisibility, which changes both.
        setUpResponseFields(field.text);
        field.text = "";
        updateTitle();

        // The whole row is one accessible node: the icon and title are hidden from accessibility,
        // and a SwipeCheckBoxAccessibility delegate is given both.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        checkIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewCompat.setAccessibilityDelegate(this, new SwipeCheckBoxAccessibility(this, titleView, checkIcon));
    }

    private String joinLabel(String title1, String title2) {
        return String.format("%s %s", title1, title2);
    }

    /**
     * Builds the relationship dropdown for row number id. Each option shows the localized text but
     * keeps the untranslated text as its value, and the first option whose raw text equals value
     * is preselected, e.g. "Mother" selects the option whose text is "Mother".
     */
    private TdFieldView createRelationshipField (String value, final int id) {
        final FormField relationshipField = new FormField();
        relationshipField.name = "additionalRelationship";
        relationshipField.type = "formTextField";
        relationshipField.title = SdkCore.sdkHelper.getLocalizedString("Relationship");
        for (int i = 0; i < this.field.options.size(); i++) {
            FieldOption option = new FieldOption();
            option.text = SdkCore.sdkHelper.getLocalizedString(this.field.options.get(i).text);
            option.value = this.field.options.get(i).text;
            relationshipField.options.add(option);
        }

        TdFieldView field = TdFieldView.newInstance(activity, relationshipField, null);
        if(field.getTitleView() != null) {
            setRegularFontLocked(field.getTitleView());
            field.getTitleView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            if(field.getHelperTextView() != null) {
                field.getHelperTextView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
        // Removes the down arrow's left margin and takes the same amount from the error view's
        // left margin (not below zero) and from the status container width; an arrow margin of 12
        // turns an error margin of 20 into 8 and one of 5 into 0.
        if(field.getDownArrow() != null && field.getDropDown() != null && field.getErrorView() != null) {
            FrameLayout.LayoutParams downArrowLayout = (FrameLayout.LayoutParams)field.getDownArrow().getLayoutParams();
            int arrowLeftMargin = downArrowLayout.leftMargin;
            downArrowLayout.leftMargin = 0;
            LinearLayout.LayoutParams errorLayout = (LinearLayout.LayoutParams)field.getErrorView().getLayoutParams();
            errorLayout.leftMargin = Math.max(0, errorLayout.leftMargin - arrowLeftMargin);
            LinearLayout.LayoutParams containerLayout = (LinearLayout.LayoutParams)field.getStatusContainer().getLayoutParams();
            containerLayout.width -= arrowLeftMargin;
            field.getDropDown().setPadding(0, 0, 0, 0);
        }

        for (int i = 0; i < this.field.options.size(); i++) {
            if (this.field.options.get(i).text.equals(value)) {
                field.setDropdownSelection(i);
                break;
            }
        }
        AccessibilityDelegateCompat delegate = ViewCompat.getAccessibilityDelegate(field);
        // Rows after the first get their number, id + 1, as the dropdown description, e.g. "2" for
        // id 1; the first row gets none.
        if (delegate instanceof DropdownAccessibility && id > 0) {
            ((DropdownAccessibility)delegate).setDescription(String.valueOf(id + 1));
        }
        return field;
    }

    private String missingFieldMessage(String fieldName) {
        return SdkCore.sdkHelper.getLocalizedString("%s field is missing", fieldName);
    }

    /**
     * With no rows the add button is gone; the divider is switched only for fields marked
     * TDFieldOptionIsLast, invisible with no rows and visible otherwise.
     */
    private void updateVisibility() {
        if (fieldViews.size() == 0) {
            addButton.setVisibility(GONE);
            if (this.field.params.contains("TDFieldOptionIsLast")) {
                divider.setVisibility(INVISIBLE);
            }
        } else  {
            addButton.setVisibility(VISIBLE);
            if (this.field.params.contains("TDFieldOptionIsLast")) {
                divider.setVisibility(VISIBLE);
            }
        }
    }

    private void layoutAddButton() {
        int margin = activity.getDimensionPixels(Dimens.fieldSpacing);
        // Edits the params that addView gave the button, so it must run after addView; the button
        // sits at the end edge below the row container, with field spacing above and below.
        RelativeLayout.LayoutParams addButtonParams = (RelativeLayout.LayoutParams)addButton.getLayoutParams();
        addButtonParams.rightMargin = sideMargin;
        addButtonParams.bottomMargin = margin;
        addButtonParams.topMargin = margin;
        addButtonParams.addRule(ALIGN_PARENT_END);
        addButtonParams.addRule(BELOW, fieldContainer.getId());
    }

    private void layoutContainer() {
        // The container spans the full width between the side margins, just below the title.
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams)fieldContainer.getLayoutParams();
        containerParams.addRule(ALIGN_PARENT_START);
        containerParams.addRule(ALIGN_PARENT_END);
        containerParams.addRule(BELOW, titleView.getId());
        containerParams.leftMargin = containerParams.rightMargin = sideMargin;
    }

    /**
     * Makes accessibility traversal visit the given row before the node described by info; Unit is
     * returned for the Kotlin delegate.
     */
    private static Unit setTraversalAfterField(TdFieldView fieldView, View view, androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
        info.setTraversalAfter(fieldView);
        return Unit.INSTANCE;
    }

    private void clearFields() {
        // Hides the keyboard, then drops every row and dropdown from both the container and the
        // list; the check state is left to the caller.
        FieldUtils.hideKeyboard(activity);

        fieldContainer.removeAllViews();
        fieldViews.clear();
        updateVisibility();
    }

    /**
     * Gives a row a red "Remove" control above its input; a row that already has one, stored under
     * the removeLabel tag, just shows it again, so each row owns at most one.
     */
    private void addRemoveControl(final TdFieldView field) {
        if (field.getTag(Ids.removeLabel) != null) {
            ((View) field.getTag(Ids.removeLabel)).setVisibility(VISIBLE);
            return;
        }
        final String removeTitle = SdkCore.sdkHelper.getLocalizedString("Remove");
        FormField removeButtonField = new FormField();
        removeButtonField.params.add("TDFieldOptionBold");
        removeButtonField.params.add("TDFieldOptionAdjustIcon");
        removeButtonField.name = "remove_field";
        removeButtonField.title = removeTitle;          //Label
        // The spoken label joins "Remove" with the row's current text.
        removeButtonField.accessibilityLabel = joinLabel(removeTitle, field.getText());
        removeButtonField.type = "text";
        removeButtonField.color = "red";
        removeButtonField.image = "icn-close-white";

        removeButtonField.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField formField) {
                removeField(field);
            }
        };
        FormTextLabelView removeLabel = new FormTextLabelView(activity, removeButtonField);
        TextStyle.setFont(removeLabel.labelView, FontStyles.boldLargeFont());
        removeLabel.labelView.setLetterSpacing(0.01F);
        // The control is right-aligned in a full-width container inserted as the row's first
        // child, so it appears above the row's other content.
        RelativeLayout labelContainer = new RelativeLayout(activity);
        labelContainer.setId(Ids.removeLabelContainer);
        labelContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams removeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        removeParams.addRule(ALIGN_PARENT_RIGHT);
        removeLabel.setLayoutParams(removeParams);
        labelContainer.addView(removeLabel);
        field.addView(labelContainer, 0);
        field.setTag(Ids.removeLabel, removeLabel);
        // Accessibility focus reaches the row before its remove control.
        AccessibilityActions.setNodeInfoDelegate(removeLabel, (view, info) -> {
            return setTraversalAfterField(field, view, info);
        });
        // The row's title moves into the same container to share the line with the control, and
        // the helper text is hidden.
        if(field.getTitleView() != null) {
            if(field.getHelperTextView() != null) {
                field.getHelperTextView().setVisibility(GONE);
            }
            field.removeView(field.getTitleView());
            labelContainer.addView(field.getTitleView());
        }
    }

    private void removeLinkedView(TdFieldView field) {
        // Removes the relationship dropdown stored on the row if it is still in the container;
        // rows without one are skipped.
        Object linkedField = field.getTag(Ids.relationshipField);

        if (!(linkedField instanceof TdFieldView)) {
            return;
        }
        TdFieldView linkedFieldView = (TdFieldView) linkedField;
        if (fieldContainer.indexOfChild(linkedFieldView) != -1) {
            fieldContainer.removeView(linkedFieldView);
        }
    }

    /**
     * Removing a row closes the gap in the constraint chain: with rows A, B and C, removing B puts
     * C below A, and removing A pins B to the container top.
     */
    private void removeField(TdFieldView field) {
        FieldUtils.hideKeyboard(activity);
        FormTextLabelView removeLabel = null;

        if (fieldContainer.indexOfChild(field) != -1) {
            fieldContainer.removeView(field);
            removeLinkedView(field);
            // Focus moves to the add button because the focused row is gone.
            addButton.requestFocus();
        }

        int fieldIndex = fieldViews.indexOf(field);

        if (fieldIndex != -1) {
            fieldViews.remove(fieldIndex);
            if (fieldIndex < fieldViews.size()) {
                View fieldView = fieldViews.get(fieldIndex);
                ConstraintLayout.LayoutParams containerParams = (ConstraintLayout.LayoutParams)fieldView.getLayoutParams();
                if (fieldIndex == 0) {
                    containerParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    containerParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                } else {
                    containerParams.topToBottom = fieldViews.get(fieldIndex - 1).getId();
                }
                fieldView.setLayoutParams(containerParams);
            }
        }

        // A single remaining row has its remove control hidden, so the last row cannot be removed
        // with it.
        if (fieldViews.size() == 1) {
            removeLabel = (FormTextLabelView)fieldViews.get(0).getTag(Ids.removeLabel);
            if (removeLabel != null) {
                removeLabel.setVisibility(GONE);
            }
        }
    }

    /**
     * Regular large font, slight letter spacing and a single line, used for the row titles here.
     */
    static void setRegularFontLocked(TextView textView) {
        TextStyle.setFont(textView, FontStyles.regularLargeFont());
        textView.setLetterSpacing(0.01F);
        textView.setLines(1);
    }

    private void setUpResponseFields(String value) {
        // Empty stored text leaves the box unchecked and the list empty.
        if (value.isEmpty()) {
            return;
        }

        checkIcon.setSelected(true);
        checkIcon.setImageResource(Drawables.checkmark);
        // Each "|"-separated entry becomes a row, e.g. "a|b" gives two rows with ids 0 and 1.
        String[] responses = value.split("\\|");

        for (int i = 0; i < responses.length; i++) {
            addField(responses[i], i);
        }
        updateVisibility();
        // addField gives remove controls only to rows after the first, so the first row gets one
        // here when there are several.
        if (fieldViews.size() > 1) {
            addRemoveControl(fieldViews.get(0));
        }
    }

    /**
     * Gives the add button a fixed id so the divider, a thin line that starts invisible, can sit
     * below it.
     */
    private void createDivider() {
        addButton.setId(Ids.addButton);
        divider = new View(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(Dimens.dividerHeight));
        params.addRule(RelativeLayout.BELOW, addButton.getId());
        divider.setLayoutParams(params);
        divider.setBackgroundColor(getResources().getColor(ColorRes.divider));
        divider.setVisibility(View.INVISIBLE);
        addView(divider);
    }

    private void addNewField() {
        TdFieldView field;

        // A new row is added only when isErrorShown finds every existing row filled; otherwise the
        // empty rows are marked with errors and nothing is added. With no rows this check always
        // passes.
        if (!isErrorShown()) {
            return;
        }

        // Going from one row to two, the first row gets its remove control now; addField gives the
        // new row its own.
        if (fieldViews.size() == 1) {
            addRemoveControl(fieldViews.get(0));
        }

        field = addField("", fieldViews.size());
        // The new row's text input is focused and the soft keyboard is requested for it.
        EditText editText = field.getEditText();
        if (editText != null) {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
        updateVisibility();
    }

    /**
     * Creates one response row holding value, places it at the bottom of the container, appends it
     * to fieldViews and returns it; id is the row's index and numbers its dropdown.
     */
    private TdFieldView addField(String value, final int id) {
        String relationshipStr = "";

        // Family history responses are stored as "value/relationship"
        if (this.field.params.contains("TDFieldOptionIsFamilyHistory") && !value.isEmpty()) {
            // "a/b" gives value a and relationship b, while "a" or "a/b/c" give relationship a and
            // an empty value.
            String[] parts = value.split("\\/");
            if (parts.length == 2) {
                relationshipStr = parts[1];
                value = parts[0];
            } else if (parts.length > 0) {
                relationshipStr = parts[0];
                value = "";
            }
        }
        final TdFieldView field = TdFieldView.createWithValue(activity, value, this.field.placeholder, formListener);
        if(field.getTitleView() != null) {
            setRegularFontLocked(field.getTitleView());
            field.getTitleView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            if(field.getHelperTextView() != null) {
                field.getHelperTextView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
        field.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        fieldContainer.addView(field);
        // A width of 0 lets the constraints decide it, stretching the row between its start and
        // end anchors.
        ConstraintLayout.LayoutParams containerLayoutParams = new ConstraintLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        containerLayoutParams.topMargin = activity.getDimensionPixels(Dimens.fieldSpacing);

        TdFieldView relationshipField = null;

        if (this.field.params.contains("TDFieldOptionIsFamilyHistory")) {
            relationshipField = createRelationshipField(relationshipStr, id);
            relationshipField.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            fieldContainer.addView(relationshipField);
            // The dropdown takes a third of the container width at its start edge and is aligned
            // to the row's top, so it moves with the row.
            ConstraintLayout.LayoutParams relationshipParams = new ConstraintLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            relationshipParams.topToTop = field.getId();
            relationshipParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            relationshipParams.matchConstraintPercentWidth = 0.33333334f; // 1/3
            relationshipField.setLayoutParams(relationshipParams);
            field.setTag(Ids.relationshipField, relationshipField);
        }

        int size = fieldViews.size();

        // The row goes below the last existing row, or against the container top when it is the
        // first.
        if (size > 0) {
            containerLayoutParams.topToBottom = fieldViews.get(size - 1).getId();
        } else {
            containerLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        }

        // With a dropdown the row starts after it, separated by the inner margin, and fills the
        // remaining two thirds.
        if (relationshipField != null) {
            containerLayoutParams.setMarginStart(innerMargin);
            containerLayoutParams.startToEnd = relationshipField.getId();
        } else {
            containerLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        }

        containerLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        field.setLayoutParams(containerLayoutParams);

        // Rows after the first get a remove control at once.
        if (fieldViews.size() != 0) {
            addRemoveControl(field);
        }
        if (field.getEditText() != null) {
            // The keyboard's action key shows Done.
            field.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        fieldViews.add(field);

        return field;
    }

    /**
     * Walks the view tree depth first and calls commit on each FormFieldView found, without
     * descending into a FormFieldView's own children.
     */
    private void refreshChildren(ViewGroup itemView) {
        for (int i = 0; i < itemView.getChildCount(); i++) {
            View child = itemView.getChildAt(i);
            if (child instanceof FormFieldView) {
                ((FormFieldView)child).commit();
            } else if (child instanceof ViewGroup){
                refreshChildren((ViewGroup) child);
            }
        }
    }

    public static boolean render(MainActivity mainActivity, ViewGroup viewGroup, FormField formField, int index, FormController formController) {
        MultiResponseFieldView itemView = new MultiResponseFieldView(mainActivity, formController, formField);

        FieldRenderer.ViewPlacer.addToParent(itemView, viewGroup, index);

        // Padding is applied only when the parent is a ConstraintLayout.
        if (viewGroup instanceof ConstraintLayout) {
            FieldRenderer.ViewPlacer.applyPadding(mainActivity, formField);
        }

        return true;
    }

    /**
     * Returns true only when every row and every relationship dropdown is filled, and also for an
     * empty list. Each unfilled one gets an error status with the validator's message, or, when
     * that is null, a localized missing-field message built from its title.
     */
    @Override
    public boolean isErrorShown() {
        checkIcon.isSelected();
        boolean isValid = true;
        for (TdFieldView field : fieldViews) {
            if (!field.isFilled()) {
                String msg = FieldValidators.getValidationError(field);
                if (msg == null) {
                    msg = missingFieldMessage(field.getTitle());
                }
                field.setFormStatus(new TdFieldView.FormStatus.Error(msg));
                isValid = false;
            }

            Object childField = field.getTag(Ids.relationshipField);

            if (childField instanceof TdFieldView) {
                TdFieldView childView = (TdFieldView)childField;

                if (!childView.isFilled()) {
                    String msg = FieldValidators.getValidationError(childView);
                    if (msg == null) {
                        msg = missingFieldMessage(childView.getTitle());
                    }
                    childView.setFormStatus(new TdFieldView.FormStatus.Error(msg));
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    @Override
    public boolean isValid() {
        return errorDelegate.isValid();
    }

    @Override
    public String getFieldErrorMessage() {
        // Uses the normalized field title in the missing-field message.
        return missingFieldMessage(FieldUtils.normalizeTitle(getField().title));
    }

    @Override
    public FormErrorModel getFormErrorModel() {
        return errorDelegate.getFormErrorModel();
    }

    @Override
    public void commit() {
        super.commit();
        // After the superclass commit, every nested form view, including each row, is committed as
        // well.
        refreshChildren(this);
    }

    @Override
    protected void toggleChecked() {
        super.toggleChecked();
        // After the superclass toggles, an empty list gets its first row and a non-empty list is
        // cleared.
        if (fieldViews.size() == 0) {
            addNewField();
        } else {
            clearFields();
        }
    }

    @Override
    protected void handleRowClick() {
        // Clicking a row that has responses clears them and unchecks the box directly with a
        // transparent icon; with no responses the click acts as a toggle.
        if (fieldViews.size() == 0) {
            toggleChecked();
        } else {
            clearFields();
            checkIcon.setImageResource(android.R.color.transparent);
            checkIcon.setSelected(false);
        }
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        errorDelegate.setErrorMessage(errorMessage);
    }

    @Override
    public void setErrorStatus(boolean status) {
        errorDelegate.setErrorStatus(status);
    }

    @Override
    public HashMap<String, Object> getFieldValue() {

        // Sets option selection from the check state: all are reset, options with empty text are
        // selected while unchecked, and while checked the first option with text is selected and
        // the loop stops; options "" and "Yes" give "" when unchecked and "Yes" when checked.
        for (FieldOption option : this.field.options) {
            option.selected = false;
        }
        for (FieldOption option : this.field.options) {
            if (option.text.isEmpty()) {
                if (!checkIcon.isSelected()) {
                    option.selected = true;
                }
            } else if (checkIcon.isSelected()) {
                option.selected = true;
                break;
            }
        }

        HashMap<String, Object> fieldValue = super.getFieldValue();
        String response = "";
        // Joins the rows with "|", adding "/" and the dropdown value for family-history rows; row
        // values a and b with dropdowns m and f give "a/m|b/f", which addField splits back apart.
        for (int i = 0; i < fieldViews.size(); i++) {
            String relationshipStr = "";
            TdFieldView field = fieldViews.get(i);
            if (i != 0) {
                response += "|";
            }
            Object linkedField = null;
            if (this.field.params.contains("TDFieldOptionIsFamilyHistory") && (linkedField = field.getTag(Ids.relationshipField)) != null && linkedField instanceof TdFieldView) {
                relationshipStr = "/" + ((TdFieldView) linkedField).getFieldValue();
            }
            response += field.getFieldValue() + relationshipStr;
        }
        // Stored under the field name with "_ids" replaced by "s", e.g. "condition_ids" becomes
        // "conditions"; with no rows the stored text is empty.
        fieldValue.put(this.field.name.replace("_ids", "s"), response);

        return fieldValue;
    }
}
