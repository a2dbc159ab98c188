/*
 * Builds a list row for a provider: an avatar from the profile image URL or, without one, the
 * name's initials, plus name, sub-label and gray subtitle texts and a tinted accessory icon. As in
 * the generic row, the layout is inflated and added before any findViewById. The item then goes to
 * TableRow's setup and layout binding and is kept as tag and rowItem.
 */
package rows

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.forms.formatInitials
import app.image.ImageLoader
import app.screens.RowAdapter
import app.ui.FontStyles
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.rows.TableRow
import app.model.ProviderItem as ProviderTableRowData
import app.resources.ColorRes
import app.resources.Ids
import app.resources.LayoutIds

class ProviderTableRow(
    context: MainActivity,
    providerTableRowData: ProviderTableRowData,
    listViewController: RowAdapter,
    layout: LinearLayout?,
    position: Int
) : TableRow(context) {

    init {
        contentView = RelativeLayout.inflate(context, LayoutIds.providerTableRow, null)
        addView(contentView)

        val initialsTextView = findViewById<TextView>(Ids.avatarTextView)

        val photoUrl = providerTableRowData.profileImage
        // A null, empty or whitespace-only URL falls back to initials; in either branch exactly
        // one of the image and initials views stays visible.
        if (!photoUrl.isNullOrBlank()) {
            ImageLoader.load(
                context, photoUrl,
                findViewById<ImageView>(Ids.avatarImageView),
                null, false, true
            )
            initialsTextView.visibility = View.GONE
        } else {
            initialsTextView.text = providerTableRowData.nameLabel.formatInitials()
            TextStyle.setFont(
                initialsTextView,
                FontStyles.regularFont().withHeaderSize(context)
            )
            findViewById<View>(Ids.avatarImageView).visibility = View.GONE
        }

        val nameLabel = findViewById<TextView>(Ids.nameTextView)
        nameLabel.text = providerTableRowData.nameLabel
        // The name is bold at medium body size, while the other two labels use the regular font at
        // its default size.
        TextStyle.setFont(nameLabel, FontStyles.boldFont().withMediumBodySize(context))

        val subLabel = findViewById<TextView>(Ids.subLabelTextView)
        subLabel.text = providerTableRowData.subLabel
        TextStyle.setFont(subLabel, FontStyles.regularFont())

        val graySubtitle = findViewById<TextView>(Ids.graySubtitleTextView)
        graySubtitle.text = providerTableRowData.graySubtitle
        TextStyle.setFont(graySubtitle, FontStyles.regularFont())
        // The accessory icon is tinted with a color filter using the ColorRes.accessoryTint
        // colour.
        findViewById<ImageView>(Ids.accessoryImageView)
            .setColorFilter(ContextCompat.getColor(context, ColorRes.accessoryTint))

        // This sets the flag on the item itself before setupRow and bindLayout receive it, so it
        // stays set on that shared object afterwards.
        providerTableRowData.hideBottomDivider = true
        setupRow(listViewController, providerTableRowData, this)
        bindLayout(listViewController, providerTableRowData, position, layout)
        setTag(Ids.rowDataTag, providerTableRowData)
        rowItem = providerTableRowData
        // defaultFocusHighlightEnabled exists only from API 26, hence the version check before
        // turning off the system focus highlight.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            defaultFocusHighlightEnabled = false
        }
    }
}
