package rowdata;

import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.rows.MessageInboxRow;

import org.json.JSONObject;

import app.rows.ListItem;
import app.screens.RowAdapter;
import colors.ColorProvider;

/** A message inbox row's item: its thread, its colours and, when set, its place in the list. */
public class MessageInboxTableRowData extends ListItem {
    public TdMessage tdMessageV2;
    /** The index the row goes to in the list's layout; null appends it. */
    public Integer rowPosition;
    public ColorProvider colorManager;

    public MessageInboxTableRowData(String nameLabel, CharSequence subLabel, JSONObject rawData, RowAdapter adapter) {
        super(nameLabel, subLabel, rawData, adapter);
    }

    @Override
    public View createRow(MainActivity activity, RowAdapter adapter, int position) {
        return new MessageInboxRow(activity, this, adapter, null, position);
    }
}
