package navigation;

import android.database.DataSetObserver;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.TdFieldView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.api.ApiRequest;
import app.navigation.FormController;
import app.ui.DimensionHelper;

/**
 * A form whose search field (the field with the TDFieldOptionSearch param) filters a list of
 * options shown under it while the user types; picking a row is handed to onOptionSelected.
 * Subclasses fill {@link #options} (in filterOptions) and say what a row reads.
 */
public abstract class SearchFormController extends FormController {

    /** The field the user types the search into; set when the screen loads. */
    public TdFieldView searchField;

    /** The option rows shown under the search field, each with "text" and "value". */
    public final ArrayList<JSONObject> options = new ArrayList<>();

    /** Field name to option value of the last row picked; sent with the form. */
    public JSONObject selectedValues = new JSONObject();

    /** The rows of {@link #options}; notify it when the list changes. */
    public final BaseAdapter rowAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            int padding = DimensionHelper.dpToPx(parent.getContext(), 12);
            row.setPadding(padding, padding, padding, padding);
            row.setText(getOptionText(position));
            row.setOnClickListener(v -> onOptionSelected(position));
            return row;
        }
    };

    /** The list under the search field; its rows come from rowAdapter. */
    private LinearLayout optionsView;

    /** The text of the option row at this position. */
    public abstract String getOptionText(int optionPosition);

    /** The user picked the option row at this position. */
    public abstract void onOptionSelected(int optionPosition);

    /** Finds the search field and puts the (hidden) option list under it. */
    @Override
    public void onScreenLoaded(Screen screen) {
        super.onScreenLoaded(screen);
        searchField = null;
        for (FormField field : screen.fields) {
            if (field.params.contains("TDFieldOptionSearch") && field.view instanceof TdFieldView) {
                searchField = (TdFieldView) field.view;
                break;
            }
        }

        if (searchField == null || !(searchField.getParent() instanceof ViewGroup)) {
            return;
        }

        ViewGroup parent = (ViewGroup) searchField.getParent();
        optionsView = new LinearLayout(mainActivity);
        optionsView.setOrientation(LinearLayout.VERTICAL);
        optionsView.setVisibility(View.GONE);
        parent.addView(optionsView, parent.indexOfChild(searchField) + 1);
        rowAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                showRows();
            }
        });
        // Typing filters the list; the list shows while the field has the focus.
        searchField.setItemChangedListener(() -> {
            filterOptions(searchField.getText());
            if (searchField.hasFocus()) {
                showOptions();
            }
        });
        filterOptions("");
    }

    /** Rebuilds the list for the query; subclasses fill {@link #options} first, then call this. */
    public void filterOptions(String query) {
        rowAdapter.notifyDataSetChanged();
    }

    private void showRows() {
        if (optionsView == null) {
            return;
        }

        optionsView.removeAllViews();
        for (int i = 0; i < rowAdapter.getCount(); i++) {
            optionsView.addView(rowAdapter.getView(i, null, optionsView));
        }
    }

    private void showOptions() {
        if (optionsView != null && !options.isEmpty()) {
            optionsView.setVisibility(View.VISIBLE);
        }
    }

    public void hideOptions() {
        if (optionsView != null) {
            optionsView.setVisibility(View.GONE);
        }
    }

    public void setSearchText(String text) {
        searchField.setText(text);
    }

    /** Shows styled text in the search field. */
    public void setDecoratedSearchText(SpannableStringBuilder text) {
        searchField.setDecoratedText(text);
    }

    /** Ends typing in the search field: it gives up the focus and the keyboard closes. */
    public void endEditing() {
        searchField.releaseFocus();
        FieldUtils.hideKeyboard(mainActivity);
    }

    /** Runs the field's own action, as FormController does, without the subclass's checks. */
    public void handleFieldAction(FormField field) {
        super.onAction(field.action, field);
    }

    /** Keeps the values now in the field views in the flow's values, so the screen's requests send them. */
    public void updateScreen(Screen screen) {
        this.screen = screen;
        formState.values.putAll(collectFieldValues());
    }

    /** A field's value from the flow's values, else from the values saved for the named screen. */
    public Object getStoredValue(String fieldName, String screenName) {
        Object value = formState.values.get(fieldName);
        if (value == null && navigator != null) {
            HashMap saved = navigator.savedFieldValues.get(screenName);
            if (saved != null) {
                value = saved.get(fieldName);
            }
        }

        return value;
    }

    /** Places views for the given fields at the end of the screen's content. */
    public void addFieldViews(List<FormField> fields) {
        for (FormField field : fields) {
            addFieldView(contentLayout, null, field);
        }
    }

    /** The form's request, with the picked option values; the values sent are kept in the flow's values. */
    @Override
    public ApiRequest buildRequestParams() {
        ApiRequest request = super.buildRequestParams();
        Iterator<String> keys = selectedValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            request.params.put(key, selectedValues.opt(key));
        }

        formState.values.putAll(request.params);
        return request;
    }
}
