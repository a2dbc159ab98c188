/*
 * Builds a list row that shows a filter section header. The constructor stores its host, container
 * and position, inflates the header layout at a height scaled by the SDK font size, sets the
 * header text from the item's raw data, and then attaches the row and an optional bottom divider
 * to its parent. Construction therefore finishes with the row already placed in the layout.
 */
package rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.ui.FontStyles;

import app.model.FilterHeaderItem;
import app.rows.ListItem;

import app.resources.Ids;
import app.resources.LayoutIds;

import app.screens.RowAdapter;

public final class FilterHeaderRow extends TableRow {
    private TDTextView filterHeader;
    private MainActivity activity;
    private RowAdapter host;
    private int position;
    private LinearLayout container;

    public FilterHeaderRow(MainActivity activity, FilterHeaderItem item, RowAdapter host, LinearLayout container, int position) {
        super(activity);
        this.activity = activity;
        this.host = host;
        this.container = container;
        // These must be set before inflateView and bindFilterHeader, because bindFilterHeader ends
        // by calling bindLayout with them.
        this.position = position;
        rowItem = item;
        inflateView();
        bindFilterHeader();
    }

    private void inflateView() {
        int rowLayout = LayoutIds.filterHeaderRow;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(rowLayout, null);
        // The height scales with the base font size; for example, 1.5 gives round(82.5) = 83
        // pixels.
        int height = Math.round(SdkCore.baseFontSize * 55);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        setLayoutParams(params);
        addView(contentView);
    }

    @Override
    protected void bindLayout(RowAdapter host, ListItem item, int position, LinearLayout container) {
        // With no container, the row goes into the host's rowLayouts three places before the end;
        // with 10 children, it is inserted at index 7.
        if (container != null) container.addView(this);
        else host.rowLayouts.addView(this, host.rowLayouts.getChildCount() - 3);

        // The divider uses the same placement rule, so it lands directly after the row.
        addDivider(host, item, container);
    }

    @Override
    public void applyFonts() {
        super.applyFonts();
        if (filterHeader != null) TextStyle.setFont(filterHeader, FontStyles.lightFont());
    }

    protected void addDivider(RowAdapter host, ListItem item, LinearLayout container) {
        // No divider is added for a null item or when the item asks to hide its bottom divider.
        if (item != null && !item.hideBottomDivider) {
            View rowDivider = host.createDivider(false, host instanceof RowAdapter);
            if (container != null) container.addView(rowDivider);
            else host.rowLayouts.addView(rowDivider, host.rowLayouts.getChildCount() - 3);
        }
    }

    protected void bindFilterHeader() {
        filterHeader = findViewById(Ids.filterHeader);
        if (filterHeader != null) {
            // The header text is read from the filter_super_header field of the item's raw data.
            filterHeader.setText(rowItem.rawData.optString("filter_super_header"));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        // Runs even when the header view is missing, so the row is attached in either case.
        bindLayout(host, rowItem, position, container);
    }
}
