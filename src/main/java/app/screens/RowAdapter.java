package app.screens;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActionJsonUtils;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.RowSeparator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import app.api.ApiRequest;
import app.navigation.FormController;
import app.rows.ListItem;
import app.ui.ColorUtils;
import app.ui.DimensionHelper;

/**
 * A screen of rows built from its data (the list controllers' base; see ListScreen).
 * Below the screen's fields it lays out, in rowLayouts: a heading (emptyView), one row for each
 * of listItems, then a divider, the footer and a spacer; rows put themselves before those three.
 * Subclasses supply the data (getListData), turn it into items (buildListItems) and name the
 * heading and footer.
 */
public class RowAdapter extends FormController {

    /** The rows' items, rebuilt by buildListItems. */
    public final ArrayList<ListItem> listItems = new ArrayList<>();

    /** The list's data as getListData read it when the list was last built. */
    public JSONArray itemsJson;

    /** The list counts as having items only when it holds more than this many. */
    public int minimumCount;

    /** The heading above the rows: the list's title, or its empty message. */
    public TextView emptyView;

    /** Parameters added to every request this screen sends (a filter, say). */
    public final HashMap<String, Object> urlParams = new HashMap<>();

    /** The list's data; by default the screen's "cells". */
    public JSONArray getListData() {
        Object cells = FieldUtils.getValue(screen, "cells");
        return cells instanceof JSONArray ? (JSONArray) cells : null;
    }

    /** Turns itemsJson into listItems. */
    public void buildListItems() {
    }

    /** The heading: its empty message when isEmpty, else its title. Null shows none. */
    public String getEmptyMessage(boolean isEmpty) {
        return null;
    }

    /** The footer's text; null shows no footer. */
    public String getFooterText() {
        return null;
    }

    /** Whether the list holds more than minimumCount items. */
    public boolean hasPharmacies() {
        return listItems.size() > minimumCount;
    }

    /** Whether the rows are drawn as a group, with inset dividers. */
    public boolean isGrouped() {
        return true;
    }

    /** A tap on the footer. */
    public void openAddPharmacy() {
        configureAttachmentPicker();
    }

    /** Sets the attachment picker's options before the footer opens it. */
    public void configureAttachmentPicker() {
    }

    /** A tap on a row whose item is enabled; data is the item's JSON. Runs the item's "action". */
    public void onRowSelected(JSONObject data) {
        handleActionData(data != null ? data.optJSONObject("action") : null);
    }

    /** Runs an action given as JSON (type, value, data ...). */
    public void handleActionData(JSONObject actionData) {
        if (actionData == null) {
            return;
        }
        Action action = ActionJsonUtils.parseAction(actionData, screen, null);
        if (action != null) {
            onAction(action, null);
        }
    }

    /** Runs after the update in progress: on the main thread's next turn. */
    public void afterUpdate(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A divider between rows; inset ones leave the left margin free, grouped ones both sides. */
    public View createDivider(boolean inset, boolean grouped) {
        RowSeparator divider = new RowSeparator(mainActivity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, DimensionHelper.dpToPx(mainActivity, 1)));
        int margin = DimensionHelper.dpToPx(mainActivity, 16);
        params.leftMargin = inset || grouped ? margin : 0;
        params.rightMargin = grouped ? margin : 0;
        divider.setLayoutParams(params);
        return divider;
    }

    @Override
    public ApiRequest buildRequestParams() {
        ApiRequest request = super.buildRequestParams();
        // the last answer's filter goes for a field left empty; a value typed goes first
        urlParams.forEach((key, value) -> {
            if (String.valueOf(request.params.getOrDefault(key, "")).isEmpty()) {
                request.params.put(key, value);
            }
        });
        return request;
    }

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);
        if (contentLayout == null) {
            return;
        }

        itemsJson = getListData();
        buildListItems();
        String heading = getEmptyMessage(!hasPharmacies());
        String footerText = getFooterText();
        // A screen with no list data, heading or footer (a detail screen, say) gets no list.
        if (itemsJson == null && listItems.isEmpty() && heading == null && footerText == null) {
            return;
        }

        LinearLayout list = new LinearLayout(mainActivity);
        list.setOrientation(LinearLayout.VERTICAL);
        rowLayouts = list;
        int padding = DimensionHelper.dpToPx(mainActivity, 16);

        emptyView = new TextView(mainActivity);
        emptyView.setPadding(padding, padding, padding, padding / 2);
        emptyView.setText(heading);
        emptyView.setVisibility(heading == null || heading.isEmpty() ? View.GONE : View.VISIBLE);
        list.addView(emptyView);

        // The three views the rows are put before.
        list.addView(createDivider(false, isGrouped()));
        TextView footer = new TextView(mainActivity);
        footer.setPadding(padding, padding, padding, padding);
        footer.setText(footerText);
        footer.setTextColor(ColorUtils.primaryColor(mainActivity));
        footer.setVisibility(footerText == null ? View.GONE : View.VISIBLE);
        footer.setOnClickListener(v -> openAddPharmacy());
        list.addView(footer);
        list.addView(new View(mainActivity), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, padding));

        for (int i = 0; i < listItems.size(); i++) {
            listItems.get(i).createRow(mainActivity, this, i);
        }

        contentLayout.addView(list);
    }
}
