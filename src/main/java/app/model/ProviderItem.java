package app.model;

import android.view.View;

import com.gardafen.members.sdk.MainActivity;

import org.json.JSONObject;

import app.rows.ListItem;
import app.screens.RowAdapter;
import rows.ProviderRow;

/** A provider in a provider list: what its row shows besides the title and sub label. */
public class ProviderItem extends ListItem {
    public String locationSubtitle;
    public String availableNow;
    public boolean bhAcceptsVideo;
    public boolean bhCanPrescribe;
    public boolean bhIsPsychiatrist;
    public boolean bhNotAcceptingNewPatients;
    public String profileImage;
    public String graySubtitle;
    public String vpcpLabel;
    public String vpcpTooltip;

    public ProviderItem(String nameLabel, CharSequence subLabel, JSONObject rawData, RowAdapter adapter) {
        super(nameLabel, subLabel, rawData, adapter);
    }

    @Override
    public View createRow(MainActivity activity, RowAdapter adapter, int position) {
        return new ProviderRow(activity, this, adapter, null, position);
    }
}
