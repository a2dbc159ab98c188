/*
 * Builds a list row showing a title and a sub-label from one list item. The constructor inflates
 * the generic row layout, fills and styles the title, then hands the row to the base TableRow's
 * setup and binding helpers and tags it with its data.
 */
package rows

import android.annotation.SuppressLint
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.screens.RowAdapter
import app.ui.FontStyles
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.rows.TableRow
import app.rows.ListItem as TableRowData
import app.resources.Ids
import app.resources.LayoutIds

/**
 * Lint is silenced because this view is built only through this constructor, not the standard view
 * constructors.
 */
@SuppressLint("ViewConstructor")
class GenericTableRow(context: MainActivity, tableRowData: TableRowData, listViewController: RowAdapter, layout: LinearLayout?, position: Int) : TableRow(context) {

    init {
        // Inflated without a parent and then added, so the findViewById calls below find children
        // only after addView.
        contentView = RelativeLayout.inflate(context, LayoutIds.genericTableRow, null)
        addView(contentView)

        val nameLabel = findViewById<TextView>(Ids.titleTextView)
        nameLabel.text = tableRowData.nameLabel
        TextStyle.setFont(nameLabel, FontStyles.regularFont().withRegularBodySize(context))
        setupRow(listViewController, tableRowData, this)
        bindSubLabel(tableRowData)
        bindLayout(listViewController, tableRowData, position, layout)
        // The data is also stored as a view tag, so code holding only the view can reach it.
        setTag(Ids.rowDataTag, tableRowData)
        rowItem = tableRowData
    }
}
