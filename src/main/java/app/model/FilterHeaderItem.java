package app.model;

import android.view.View;

import com.gardafen.members.sdk.MainActivity;

import org.json.JSONObject;

import app.rows.ListItem;
import app.screens.RowAdapter;
import rows.FilterHeaderRow;

/** A section header of a filtered list; its text is rawData's "filter_super_header". */
public class FilterHeaderItem extends ListItem {
    public FilterHeaderItem(String nameLabel, CharSequence subLabel, JSONObject rawData, RowAdapter adapter) {
        super(nameLabel, subLabel, rawData, adapter);
    }

    @Override
    public View createRow(MainActivity activity, RowAdapter adapter, int position) {
        return new FilterHeaderRow(activity, this, adapter, null, position);
    }
}
