/*
 * Keeps a list of treatment entries as selectable cells below an add-treatment link on a form
 * screen. Treatment values arrive from two places: the add-treatment modal when it is dismissed,
 * or saved field values when the screen loads. Either way they pass through addTreatmentField,
 * which builds a cell field and queues it in pendingFields with the field it should follow.
 * applyPendingFields then inserts the cell and wires a tap on it to a remove-or-edit dialog. An
 * "empty_treatment_history" placeholder is taken out when a treatment cell is added and put back
 * when none remain. pendingEdits counts cells added minus cells removed.
 */
package app.screens;

import android.app.Dialog;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.api.ApiRequest;
import app.navigation.FormController;
import app.resources.Ids;
import app.ui.FormFieldView;

import analytics.ScreenEvent;
import analytics.UpdateSource;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.JsonLists;
import com.gardafen.members.sdk.views.SelectableCellView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Treatment Form Fragment.
 */
public final class TreatmentFormFragment extends FormController {

    /**
     * The Treatment form.
     */
    private TreatmentFormFragment treatmentForm;

    /**
     * The Add Treatment Field.
     */
    private FormTextLabelView addTreatmentLink;

    /**
     * The field waiting to be added ("add") and the field it goes after ("after").
     */
    private HashMap<String,FormField> pendingFields;

    /**
     * The treatment field chosen for editing.
     */
    private FormField editingField;

    /**
     * A copy of the empty-history placeholder, captured in addTreatmentField before the
     * placeholder is removed. The remove option re-adds this copy when the screen's own fields no
     * longer contain the placeholder.
     */
    private FormField emptyHistoryField;

    // Number of treatment fields added and not yet removed
    private int pendingEdits = 0;

    /**
     * When non-null, the remove option drops the removed cell's title from this list.
     */
    private ArrayList<String> selectedTreatments;

    /**
     * Builds the dialog for a tapped treatment cell: a cancel button plus two radio options,
     * remove and edit. Returns without opening anything when cell is null.
     */
    private void showTreatmentOptions(final SelectableCellView cell) {
        if (cell == null) {
            return;
        }
        String dialogTitle = cell.getField().title;
        // A non-empty title gets a leading newline; an empty title stays empty.
        if (!dialogTitle.isEmpty()) {
            dialogTitle = '\n' + dialogTitle;
        }
        Dialog dialog = mainActivity.createOptionsDialog();
        dialog.show();
        TextView titleView = (TextView) dialog.findViewById(Ids.dialogTitle);
        titleView.setText(dialogTitle);
        TextView cancel = (TextView) dialog.findViewById(Ids.dialogCancel);
        cancel.setText(getCancelText());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.dismissDialog();
            }
        });

        RadioGroup group = (RadioGroup) dialog.findViewById(Ids.dialogOptions);
        RadioButton option1 = FieldUtils.createRadioButton(mainActivity);
        option1.setText(getRemoveText());
        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal goes through removeTreatmentField, so pendingEdits drops by one. The
                // loop then checks whether any remaining view still carries the
                // TDFieldOptionIsTreatment param.
                removeTreatmentField(cell.getField().name);
                boolean hasTreatments = false;
                for (Map.Entry<String,View> entry : fieldViews.entrySet()) {
                    if (entry.getValue() instanceof FormFieldView) {
                        if (((FormFieldView)entry.getValue()).getField().params.contains("TDFieldOptionIsTreatment")) {
                            hasTreatments = true;
                            break;
                        }
                    }
                }
                if (!hasTreatments) {
                    // The placeholder comes back after the add link only when no treatment cell
                    // remains and pendingEdits is below 1. Example: one stored treatment is loaded
                    // (pendingEdits 1), then removed (0), so the placeholder returns. The screen's
                    // own definition is preferred, with the saved copy as fallback.
                    if (pendingEdits < 1) {
                        FormField emptyHistory = null;
                        for (FormField f : getScreen().fields) {
                            if (f.name.equals("empty_treatment_history")) {
                                emptyHistory = f;
                                break;
                            }
                        }
                        if (emptyHistory != null) {
                            addField(emptyHistory, addTreatmentLink.getField());
                        } else if (emptyHistoryField != null) {
                            addField(emptyHistoryField, addTreatmentLink.getField());
                        }
                    }
                }
                if (selectedTreatments != null) {
                    try {
                        // The treatment title is stored under the key ending in '1'
                        String treatmentName = "";
                        // The title is read from the first key ending in '1'. If no key ends in
                        // '1', the empty key is looked up instead; that lookup normally throws,
                        // and the catch skips the list update.
                        Iterator<String> keys = cell.getField().action.data.keys();
                        while (keys.hasNext() && treatmentName.isEmpty()) {
                            String key = keys.next();
                            if (!key.isEmpty() && key.charAt(key.length()-1) == '1') {
                                treatmentName = key;
                            }
                        }
                        treatmentName = cell.getField().action.data.getString(treatmentName);
                        if (selectedTreatments.contains(treatmentName)) {
                            selectedTreatments.remove(treatmentName);
                        }
                    } catch (JSONException e) {
                    }
                }
                // The dialog is dismissed after a removal whether or not the title lookup
                // succeeded.
                mainActivity.dismissDialog();
            }
        });
        group.addView(option1);
        RadioButton option2 = FieldUtils.createRadioButton(mainActivity);
        option2.setText(getEditText());
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembered so the next addTreatmentField replaces this field; onScreenEntered
                // clears it once pending fields are applied.
                editingField = cell.getField();
                try {
                    if (editingField != null) {
                        // The cell's stored action data is turned back into a map. That map seeds
                        // both the request params and the modal's form values, so the
                        // add-treatment screen opens with the current treatment filled in.
                        HashMap map = JsonLists.toMap(cell.getField().action.data);
                        // The modal is the screen the add link's action names, the same screen
                        // onScreenEntered accepts values from.
                        Screen screen = SdkCore.analytics.getScreenByName(addTreatmentLink.getField().action.value);
                        if (screen == null) {
                            return;
                        }
                        screen.progress = -1;
                        // treatmentForm is this fragment, assigned in onScreenLoaded, so editing
                        // needs the screen to have been loaded first.
                        screen.modalDelegate = treatmentForm;
                        ApiRequest request = new ApiRequest();
                        request.params.putAll(map);
                        // The modal controller comes from the screen factory, chosen by the
                        // screen's osController.
                        FormController editor = mainActivity.screenFactory.create(screen.osController);
                        editor.screen = screen;
                        // The modal fills its fields from its flow values as it shows.
                        editor.formState.values.putAll(map);
                        navigator.showModalScreen(editor, request);
                    }
                } catch (JSONException e) {

                }
                mainActivity.dismissDialog();
            }
        });
        group.addView(option2);
    }

    /**
     * Adds the pending field after its anchor and lets a tap on it open the treatment options.
     *
     * @param fields the pending fields
     */
    private void applyPendingFields(HashMap<String,FormField> fields) {
        // Both keys must be present. The "after" value is passed through even when it is null.
        if (fields.containsKey("add") && fields.containsKey("after")) {
            FormField field = fields.get("add");
            if (field != null) {
                addField(field, fields.get("after"));
                // The tap listener is attached only when the inserted view is a
                // SelectableCellView.
                if (fieldViews.get(field.name) instanceof SelectableCellView) {
                    final SelectableCellView cell = (SelectableCellView) fieldViews.get(field.name);
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTreatmentOptions(cell);
                        }
                    });
                }
            }
        }
    }

    /**
     * Every removal of a treatment cell passes through here, keeping pendingEdits in step.
     * Example: adding two cells gives 2; removing one gives 1.
     */
    private void removeTreatmentField(String name) {
        pendingEdits--;
        removeField(name);
    }

    @Override
    public void onScreenEntered(ScreenEvent e, HashMap<UpdateSource, Object> data) {
        super.onScreenEntered(e, data);
        // The add-treatment modal (the screen the add link names) hands back its values when it
        // closes as a valid form, as its Add action leaves it; a modal closed blank adds nothing.
        FormController modal = e == ScreenEvent.MODAL_DISMISSED && data != null ? (FormController) data.get(UpdateSource.FROM_CONTROLLER) : null;
        // Values are taken only from a modal whose screen name matches the add link's target and
        // whose fields pass validation.
        if (modal != null && addTreatmentLink != null && modal.screen.name.equals(addTreatmentLink.getField().action.value) && modal.validateFields()) {
            addTreatmentField(modal.collectFieldValues());
        }
        // The queued cell is inserted here, and the map is cleared so a later entry to the screen
        // does not insert the same cell again.
        if (pendingFields != null && !pendingFields.isEmpty()) {
            applyPendingFields(pendingFields);
            pendingFields.clear();
            if (editingField != null) {
                editingField = null;
            }
        }
    }

    /**
     * Text returned on cancel button.
     *
     * @return the cancel text
     */
    public String getCancelText() {
        // Uses the platform's standard cancel string.
        return mainActivity.getString(android.R.string.cancel);
    }

    /**
     * Text returned on edit option.
     *
     * @return the edit text
     */
    public String getEditText() {
        // The English phrase is the key passed to the localization helper.
        return SdkCore.sdkHelper.getLocalizedString("Edit Treatment");
    }

    /**
     * Text returned on remove option.
     *
     * @return the remove text
     */
    public String getRemoveText() {
        return SdkCore.sdkHelper.getLocalizedString("Remove Treatment");
    }

    /**
     * Builds a treatment field from the given values and queues it for adding.
     *
     * @param treatment the treatment values
     */
    public void addTreatmentField(HashMap treatment) {
        // Queues exactly one cell per call. The caller must apply pendingFields before calling
        // again, because each call replaces the map.
        FieldUtils.reset(mainActivity);
        String treatmentTitle = "";
        String treatmentName = "";
        String treatmentDosage = "";
        String treatmentActive = "";
        // The last character of each key tells which treatment value it holds
        Iterator<String> iterate = treatment.keySet().iterator();
        while (iterate.hasNext()) {
            String key = iterate.next();
            // Only keys ending in '1', '2', '3' or '5' are read; other keys are ignored. An empty
            // key would make charAt throw, and a non-String value would fail the cast.
            switch (key.charAt(key.length()-1)) {
                case '1': {
                    treatmentTitle = (String) treatment.get(key);
                    break;
                }
                case '2': {
                    treatmentName = (String) treatment.get(key);
                    break;
                }
                case '3': {
                    treatmentDosage = (String) treatment.get(key);
                    break;
                }
                case '5': {
                    treatmentActive = (String) treatment.get(key);
                    break;
                }
                default: {
                }
            }
        }
        // Only the exact value "YES" counts as active. A missing value stays "", so the cell is
        // marked TDFieldOptionIsInactive.
        boolean isActive = treatmentActive.equals("YES");
        boolean isLast = false;
        // By default the new cell goes directly after the add link, so addTreatmentLink must
        // already be bound by onScreenLoaded.
        FormField after = addTreatmentLink.getField();
        ArrayList<String> params = new ArrayList<String>();
        if (!isActive) {
            params.add("TDFieldOptionIsInactive");
        }
        // If the placeholder is showing, this is the first treatment: the placeholder is saved,
        // removed, and the new cell is flagged as last.
        if (fieldViews.containsKey("empty_treatment_history")) {
            if (emptyHistoryField == null) {
                emptyHistoryField = FormField.getFieldByName(getScreen().fields, "empty_treatment_history");
            }
            removeField("empty_treatment_history");
            isLast = true;
        } else if (editingField != null && editingField.view != null && editingField.view.getParent() != null) {
            // Replace the edited field, inserting the new one after the field that preceded it
            ViewParent parent = editingField.view.getParent();
            if (parent instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) parent;
                // The new cell is anchored after the child that precedes the edited cell, when
                // that child is a FormFieldView. When the edited cell is the layout's first child
                // (index 0), nothing is removed and editingField stays set, so the new cell goes
                // after the add link as an extra cell.
                int index = layout.indexOfChild(editingField.view);
                if ((index - 1) >= 0) {
                    View prev = layout.getChildAt(index-1);
                    if (prev instanceof FormFieldView) {
                        after = ((FormFieldView) prev).getField();
                    }
                    // The edited cell's "last" flag carries over to its replacement.
                    isLast = editingField.params.contains("TDFieldOptionIsLast");
                    // This decrement is balanced by the increment at the end of the method, so an
                    // edit leaves pendingEdits unchanged.
                    removeTreatmentField(editingField.name);
                    editingField = null;
                }
            }
        }
        if (isLast) {
            params.add("TDFieldOptionIsLast");
        }
        params.add("TDFieldOptionIsTreatment");
        String subtitle = "";
        // The subtitle is the name, then a comma and the dosage lowercased. Example: "Cream" and
        // "Twice Daily" give "Cream, twice daily". A dosage with no name is kept as is.
        if (treatmentName != null && !treatmentName.isEmpty()) {
            subtitle = treatmentName;
        }
        if (treatmentDosage != null && !treatmentDosage.isEmpty()) {
            if (!subtitle.isEmpty()) {
                subtitle += ", " + treatmentDosage.toLowerCase(Locale.ENGLISH);
            } else {
                subtitle = treatmentDosage;
            }
        }
        FormField field = new FormField();
        field.params = params;
        // The name joins the four values with hyphens, for example "Title-Cream-Twice Daily-YES".
        // Two treatments with identical values therefore get the same name.
        field.name = treatmentTitle + "-" + treatmentName + "-" + treatmentDosage + "-" + treatmentActive;
        field.title = treatmentTitle;
        field.text = subtitle;
        field.type = "cellWithSubtitle";
        Action action = new Action();
        try {
            // The full original values are kept as the action data, which the edit and remove
            // options read back. If conversion fails, data stays unset.
            action.data = JsonLists.toJsonObject(treatment);
        } catch (JSONException e) {
        }
        field.action = action;
        List<FieldOption> options = new ArrayList<FieldOption>();
        // Builds a Y and an N option, with exactly one selected: Y when active, N otherwise.
        String [] keys = {"Y", "N"};
        for (String key : keys) {
            boolean selected = (isActive && key.equals("Y")) || (!isActive && key.equals("N"));
            FieldOption option = new FieldOption();
            option.name = key;
            option.text = key;
            option.value = key;
            option.selected = selected;
            options.add(option);
        }
        field.options = options;
        // A fresh map each call, so only the most recently built cell waits to be applied.
        pendingFields = new HashMap<String,FormField>();
        pendingFields.put("add", field);
        pendingFields.put("after", after);
        pendingEdits++;
    }

    /**
     * Binds the loaded screen and restores the stored treatments as fields.
     *
     * @param screen the loaded screen
     */
    @Override
    public void onScreenLoaded(Screen screen) {
        // Assigned before the base load, so edit modals can name this fragment as their delegate.
        treatmentForm = this;
        super.onScreenLoaded(screen);
        FormField field = FormField.getFieldByName(screen.fields, "add_treatment_link");
        // The link is bound only when its view is a FormTextLabelView; otherwise addTreatmentLink
        // stays null.
        if (field != null && field.view instanceof FormTextLabelView) {
            addTreatmentLink = (FormTextLabelView) field.view;
        }
        // Each saved value that is a JSONObject whose first key contains "_TREAT." is one
        // treatment. An empty object would make keys().next() throw.
        HashMap storedData = navigator.savedFieldValues.get(screen.name);
        if (storedData != null) {
            Iterator<String> keys = storedData.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = storedData.get(key);
                if (value instanceof JSONObject) {
                    JSONObject formObject = (JSONObject) value;
                    key = formObject.keys().next();
                    if (key != null && key.contains("_TREAT.")) {
                        try {
                            HashMap<String,Object> treatment = JsonLists.toMap(formObject);
                            addTreatmentField(treatment);
                            // Each restored cell is applied immediately, because the next
                            // addTreatmentField call replaces pendingFields.
                            if (pendingFields != null && !pendingFields.isEmpty()) {
                                applyPendingFields(pendingFields);
                                pendingFields.clear();
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
            }
        }
        screen.delegate = this;
    }

    /**
     * Drops the cached values of the add-treatment screen's fields, then builds the request.
     *
     * @return The new request.
     */
    @Override
    public ApiRequest buildRequestParams() {
        // Removes the values of the add-treatment screen's fields from this form's state, so they
        // are not sent in this form's request.
        Screen s = SdkCore.analytics.getScreenByName("DermAddTreatment");
        if (s != null) {
            if (s.fields != null) {
                for (FormField field : s.fields) {
                    if (formState.values.containsKey(field.name)) {
                        formState.values.remove(field.name);
                    }
                }
            }
        }
        return super.buildRequestParams();
    }

} // END PUBLIC FINAL Treatment Form Fragment
