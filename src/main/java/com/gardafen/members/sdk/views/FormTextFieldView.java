/*
 * Builds a form text field: an optional title label, a top divider, then either a multi-line edit
 * box with a clear icon beside it or, for locked fields, a bold read-only label, then a bottom
 * divider and an optional character counter. The constructor links field and view both ways by
 * setting field.view to this layout, and the text watcher copies every edit back into field.text,
 * which getFieldValue and the counter rely on. Validation runs through isErrorShown and
 * getRegexError, which getFieldErrorMessage combines into one message. Error display is handed to
 * a FieldFormError, while setErrorStatus also shows or hides the clear icon.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.ui.DimensionHelper;
import app.forms.RegexValidationKt;
import app.typography.FieldRenderer;
import app.ui.ColorUtils;
import app.ui.FieldErrorDisplay;
import app.ui.FieldExtensionsKt;
import app.ui.FieldFormError;
import app.ui.FontStyles;
import app.ui.FormFieldView;

import app.resources.ColorRes;
import app.resources.Dimens;
import app.resources.Drawables;

public final class FormTextFieldView extends LinearLayout implements FormFieldView, FieldErrorDisplay {
    /**
     * Holds the clear icon and sits to the right of the edit text in the same horizontal row; it
     * starts GONE and only showClear makes it visible.
     */
    private FrameLayout clearContainer;

    /**
     * Null for locked fields, because the edit text is only created when TDFieldOptionLocked is
     * absent; showClear and setFieldValue check for this.
     */
    private EditText editText;
    private ImageView clearIcon;

    /**
     * Created from the field in the constructor; isValid, getFormErrorModel, setErrorMessage and
     * setErrorStatus all delegate to it.
     */
    private final FieldFormError errorDelegate;
    /**
     * Set only when the hosting activity is a MainActivity, and used by hideClear to clear that
     * screen's error state.
     */
    private com.gardafen.members.sdk.MainActivity mainActivity;

    private FormField field;
    /**
     * Stays null unless the field has TDFieldOptionShowCharacterCounter; the text watcher and
     * setFieldValue update it with the text length.
     */
    private com.gardafen.members.sdk.views.CharacterCountView countView;

    /**
     * Builds the view for the field, lets FieldRenderer.ViewPlacer insert it into the container at
     * the given index, then applies the field's padding; the return value is whatever placeField
     * reported.
     */
    public static boolean attach(
        android.app.Activity activity,
        android.view.ViewGroup container,
        FormField field,
        int index
    ) {
        var view = new com.gardafen.members.sdk.views.FormTextFieldView(activity, field);
        FieldRenderer.ViewPlacer renderer;
        renderer = FieldRenderer.ViewPlacer;
        boolean placed = renderer.placeField(
            activity,
            container,
            index,
            view,
            field
        );
        renderer.applyPadding(activity, field);
        return placed;
    }

    /**
     * Adds a counter with the field's minimum length and its maximum length, which falls back to 0
     * when none is set. The cast of field.view to a ViewGroup holds because the constructor points
     * field.view at this layout before calling here, so the counter becomes the last child, below
     * the bottom divider.
     */
    private com.gardafen.members.sdk.views.CharacterCountView createCounter(
        android.app.Activity activity,
        com.gardafen.members.sdk.data.FormField field
    ) {

        Integer min = FieldExtensionsKt.getMinLength(field);
        Integer maxLength = FieldExtensionsKt.getMaxLength(field);
        Integer max = maxLength == null ? Integer.valueOf(0) : maxLength;
        com.gardafen.members.sdk.views.CharacterCountView view;
        view = new com.gardafen.members.sdk.views.CharacterCountView(
            activity,
            min,
            max
        );

        ((ViewGroup) field.view).addView(view);
        // The top margin set next needs the layout params that addView just created, so it must
        // come after the counter is added; the counter sits 4dp under the divider, aligned to the
        // end.
        view.setGravity(Gravity.END);

        ((ViewGroup.MarginLayoutParams) view.getLayoutParams())
            .topMargin = DimensionHelper.dpToPx(
            4
        );

        return view;
    }

    /**
     * Returns a full-width line whose height is the DIVIDER_HEIGHT dimension; the constructor uses
     * it above and below the content.
     */
    private View createDivider(Context context) {
        View view = new View(context);
        int color = getResources().getColor(ColorRes.DIVIDER);
        view.setBackgroundColor(color);
        var params = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(Dimens.DIVIDER_HEIGHT));
        view.setLayoutParams(params);
        return view;
    }

    private void hideClear() {
        // Returns unless the icon is showing, so clearErrorState runs only on a
        // visible-to-gone change. This also keeps the method from touching editText on locked
        // fields, whose container never becomes visible.
        if (clearContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        clearContainer.setVisibility(View.GONE);
        clearIcon.setVisibility(View.GONE);
        // Gives the edit text the full row width again, undoing the narrowing done by showClear.
        editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (mainActivity != null) {
            mainActivity.clearErrorState();
        }
    }

    @Override
    public boolean isErrorShown() {
        // Starts true when there is text, or when there is no edit text at all (locked fields);
        // the optional flag then forces it true, so an empty optional field passes this step.
        boolean emptySubmissionRequired = editText == null ||
            !editText.getText().toString().isEmpty();
        if (field.params.contains("TDFieldOptionIsOptional")) {
            emptySubmissionRequired = true;
        }

        if (field.params.contains(
            "TDFieldOptionRegexValidation"
        )) {
            // With regex validation the result also needs the first element of validateRegex's
            // pair to be true; for example, non-empty text that fails the pattern makes this
            // return false.
            return emptySubmissionRequired && RegexValidationKt.validateRegex(
                field,
                (String) getFieldValue()
            ).first.booleanValue();
        }

        return emptySubmissionRequired;
    }

    @Override
    public boolean isValid() {
        return errorDelegate.isValid();
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(Dimens.BOTTOM_MARGIN);
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public String getFieldErrorMessage() {
        // Builds a localized "<title> field is missing" message from the normalized title, then
        // uses any regex error: with TDFieldOptionRegexValidation the regex message replaces the
        // text, otherwise it is appended after a colon.
        String title = field.title;
        title = com.gardafen.members.sdk.utils.FieldUtils.normalizeTitle(title);
        String text = SdkCore.sdkHelper.getLocalizedString(
            "%s field is missing",
            title
        );

        String addition = getRegexError();

        if (addition != null) {
            if (getField().params.contains("TDFieldOptionRegexValidation")) {
                text = addition;
            } else {
                text = text + ": " + addition;
            }
        }

        return text;
    }

    @Override
    public Object getFieldValue() {
        // The constructor sets field.view to this layout, not to an EditText, so unless something
        // reassigns it this returns field.text, which the text watcher keeps equal to the typed
        // text.
        FormField field = this.field;
        View value = field.view;
        if (value != null && value instanceof EditText) {
            return ((EditText) value).getText().toString();
        }

        return field.text;
    }

    @Override
    public FormErrorModel getFormErrorModel() {
        return errorDelegate.getFormErrorModel();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void commit() {

    }

    /**
     * Returns null whenever isErrorShown is true; otherwise, for a field with
     * TDFieldOptionRegexValidation, it returns the second element of validateRegex's pair for the
     * current value, and null for other fields.
     */
    public String getRegexError() {
        if (isErrorShown()) {
            return null;
        }

        if (field.params.contains("TDFieldOptionRegexValidation")) {
            return RegexValidationKt.validateRegex(
                field,
                (String) getFieldValue()
            ).second;
        }

        return null;
    }

    @Override
    public void setErrorMessage(String message) {
        errorDelegate.setErrorMessage(message);
    }

    @Override
    public void setErrorStatus(boolean errorStatus) {
        // The error state also drives the clear icon: an error shows it beside the text, and
        // clearing the error hides it and restores the full width.
        errorDelegate.setErrorStatus(errorStatus);
        if (errorStatus) {
            showClear();
        } else {
            hideClear();
        }
    }

    @Override
    public void setFieldValue(Object fieldValue) {
        // Only string values are applied, and only when an edit text exists, so other values and
        // locked fields are ignored; the counter is refreshed with the new length.
        if (editText != null && fieldValue instanceof String) {
            editText.setText(
                (CharSequence) fieldValue
            );
            if (countView != null) {
                countView.updateCounterText(((String) fieldValue).length());
            }
        }
    }

    /**
     * Narrows the edit text to the view width minus the clear container width so both fit in the
     * row; for example, a 1080px view with a 120px container leaves 960px for the text. The width
     * is read at call time, so the result depends on the view having been laid out.
     */
    private void showClear() {
        if (editText == null) {
            return;
        }
        int width = getWidth();
        int dimen = getResources().getDimensionPixelSize(Dimens.CLEAR_CONTAINER_WIDTH);
        editText.setLayoutParams(new LayoutParams(width - dimen, LayoutParams.WRAP_CONTENT));
        if (clearContainer != null) {
            clearContainer.setVisibility(View.VISIBLE);
        }
        if (clearIcon != null) {
            clearIcon.setVisibility(View.VISIBLE);
        }
    }

    public FormTextFieldView(android.app.Activity activity, FormField field) {
        super(activity);
        android.content.res.Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        this.field = field;
        // The field keeps a reference back to this view, which createCounter and getFieldValue
        // read.
        field.view = this;
        if (activity instanceof com.gardafen.members.sdk.MainActivity) {
            this.mainActivity = (com.gardafen.members.sdk.MainActivity) activity;
        }

        errorDelegate = new FieldFormError(field);

        setOrientation(VERTICAL);
        int margin = getResources().getDimensionPixelSize(Dimens.SIDE_MARGIN);
        setLayoutParams(
            new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        );

        String title = field.title;
        String placeholder = field.placeholder;
        String text = field.text;

        // The uppercased text is only shown by the read-only label of a locked field; the edit
        // text's content is not set from it here.
        if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
            text = text.toUpperCase(java.util.Locale.ENGLISH);
        }

        // 8dp in pixels, used for the title's bottom padding and for the padding on all sides of
        // the content.
        int padding = Math.round(8.0f * density);

        if (false == title.isEmpty()) {
            TextView view = new FormTextLabelTextView(activity);
            view.setText(title);
            view.setPadding(0, 0, 0, padding);
            com.gardafen.members.sdk.data.TextStyle.setFont(view, FontStyles.fieldTitleLabelFont());
            addView(view);
        }

        View divider = createDivider(activity);

        addView(divider);

        {
            clearContainer = new FrameLayout(activity);

            clearContainer.setLayoutParams(
                new LayoutParams(
                    resources.getDimensionPixelSize(Dimens.CLEAR_CONTAINER_WIDTH),
                    LayoutParams.MATCH_PARENT
                )
            );

            clearContainer.setVisibility(
                View.GONE
            );

            clearIcon = new android.widget.ImageView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            );

            // 16 is Gravity.CENTER_VERTICAL, so the icon is centred vertically in its container,
            // with a 9.5dp left margin.
            layoutParams.gravity = 16;
            layoutParams.leftMargin = Math.round(
                9.5f * density
            );

            clearIcon.setLayoutParams(layoutParams);
            clearIcon.setVisibility(View.GONE);
            clearIcon.setImageResource(Drawables.CLEAR_ICON);

            clearContainer.addView(clearIcon);
        }

        // Content
        if (!field.params.contains("TDFieldOptionLocked")) {
            LinearLayout layout = new LinearLayout(activity);
            android.widget.LinearLayout.LayoutParams layoutParams;
            layoutParams = new android.widget.LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            );
            layout.setOrientation(
                HORIZONTAL
            );

            layout.setLayoutParams(layoutParams);
            {
                editText = new EditText(activity);
                // Starts at full width; showClear and hideClear later swap these params to make
                // room for the clear container or to take that room back.
                editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                editText.setPadding(padding, padding, padding, padding);
                editText.setBackgroundColor(getResources().getColor(ColorRes.FIELD_BACKGROUND));
                clearContainer.setBackgroundColor(getResources().getColor(ColorRes.FIELD_BACKGROUND));

                // Six lines make this a multi-line box, and top gravity anchors the text at the
                // top of it.
                editText.setLines(6);
                int color = Color.BLACK;
                editText.setTextColor(
                    color
                );

                editText.setGravity(
                    Gravity.TOP
                );
                // setImportantForAutofill needs API 26; 1 marks the box as important for autofill
                // only with TDFieldOptionNativeAutofill, and 2 excludes it otherwise.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    if (field.params.contains("TDFieldOptionNativeAutofill")) {
                        editText.setImportantForAutofill(1);
                    } else {
                        editText.setImportantForAutofill(2);
                    }
                }

                com.gardafen.members.sdk.data.TextStyle.setFont(editText, FontStyles.regularBodyFont());

                // The cursor takes the screen's bar color, or null when the field has no screen.
                com.gardafen.members.sdk.data.Screen screen = field.screen;
                ColorUtils.setCursorColor(
                    editText,
                    screen == null ? null : screen.barColor
                );

                if (false == placeholder.isEmpty()) {
                    editText.setHint(placeholder);
                }


                editText.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable editable) {

                    }

                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        // Runs before each edit, so typing dismisses the clear icon and, through
                        // hideClear, the activity's error state.
                        hideClear();
                    }

                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // Keeps field.text in step with every keystroke; getFieldValue returns it.
                        field.text = charSequence.toString();
                        if (countView != null) {
                            countView.updateCounterText(charSequence.toString().length());
                        }
                    }
                });

                // On first launch a named field gets a content description of "_FormTextField_"
                // plus the name, followed by "|" and the hint when one is set; name "email" with
                // hint "Email" gives "_FormTextField_email|Email".
                if (
                    SdkCore.isFirstLaunch &&
                        field.name != null
                ) {
                    String hintName = "";
                    if (editText.getHint() != null && editText.getHint().length() > 0) {
                        hintName = "|" + editText.getHint();
                    }
                    editText.setContentDescription(
                        "_FormTextField_" + field.name + hintName
                    );
                }

                layout.addView(editText);
                layout.addView(clearContainer);
            }
            addView(layout);
        } else if (false == text.isEmpty()) {
            FormTextLabelTextView view;
            view = new FormTextLabelTextView(activity);
            view.setBold(true);
            view.setText(text);
            view.setPadding(padding, padding, padding, padding);
            view.setBackgroundColor(getResources().getColor(ColorRes.FIELD_BACKGROUND));
            addView(view);
        }

        View bottomDivider = createDivider(activity);

        addView(bottomDivider);

        // Added last, so the counter sits below the bottom divider.
        if (field.params.contains("TDFieldOptionShowCharacterCounter")) {
            countView = createCounter(activity, field);
        }
    }

    public static String typeName = "formTextView";
}
