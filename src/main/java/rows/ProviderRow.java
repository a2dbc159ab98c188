/*
 * Builds a list row for a provider entry. The constructor inflates the provider layout, tags the
 * row with its item, and calls bindData. bindData first tints the icons, then fills the
 * provider-specific views (virtual-care label, icons, location, photo, languages, profile button,
 * sub label, availability, tooltip), then runs the shared TableRow binding steps, and finally
 * attaches the row to its container or host list. The order matters: later steps read fields and
 * layout rules that earlier steps set, such as vpcpLabelView, the icon views and the location
 * visibility. applyFonts later restyles only the views that binding made visible.
 */
package rows;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.WebImageView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.ui.ColorUtils;
import app.ui.ErrorPopup;
import app.ui.FontStyles;
import app.ui.StyleTypefaceSpan;

import app.screens.RowAdapter;

import app.rows.ListItem;
import app.model.ProviderItem;

import app.resources.BoolResources;
import app.resources.ColorRes;
import app.resources.Dimens;
import app.resources.Ids;
import app.resources.LayoutIds;

public final class ProviderRow extends TableRow {
    private ImageView videoIcon;
    private ImageView prescribeIcon;
    private TextView profileButton;
    private TextView languagesView;
    private TextView locationView;
    private TextView availableNowView;
    private TextView vpcpLabelView;

    private MainActivity activity;
    private RowAdapter host;
    private int position;
    private LinearLayout container;
    private ImageView iconView;

    public ProviderRow(MainActivity activity, ListItem item, RowAdapter host, LinearLayout container, int position) {
        super(activity);
        this.activity = activity;
        this.host = host;
        this.container = container;
        // bindData uses host, position and container, so they are set before it runs.
        this.position = position;
        rowItem = item;
        inflateView();
        // Stores the item on the view under rowItemTag so it can be retrieved from the row view.
        setTag(Ids.rowItemTag, rowItem);
        bindData();
    }

    private void bindProfileButton() {
        profileButton = findViewById(Ids.profileButton);
        profileButton.setTextColor(ColorUtils.primaryColor(activity));
        profileButton.setText(SdkCore.sdkHelper.getLocalizedString("Profile"));
        // A tap on the profile button passes the item's raw data to the host, the same way a row
        // selection does.
        profileButton.setOnClickListener(this::onProfileClick);
    }

    private void onProfileClick(View view) {
        host.onRowSelected(rowItem.rawData);
    }

    private void bindAvailableNow(ProviderItem item) {
        // Nothing is shown when availableNow is null, so the view keeps its layout visibility.
        if (item.availableNow != null) {
            StyleTypefaceSpan styleTypefaceSpan = new StyleTypefaceSpan(FontStyles.regularBodyFont().inBold().getTypeface());
            SpannableStringBuilder span = new SpannableStringBuilder(SdkCore.sdkHelper.getLocalizedString(item.availableNow));

            span.setSpan(styleTypefaceSpan, 0, span.length(), 0);

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ColorUtils.resolveNamedColor(MainActivity.appContext, "black"));
            span.setSpan(colorSpan, 0, span.length(), 0);

            availableNowView = findViewById(Ids.availableNow);
            availableNowView.setText(span);
            // getDimension already returns pixels, so the size is set in px to avoid scaling it a
            // second time.
            availableNowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(Dimens.availableNowTextSize));
            availableNowView.setVisibility(VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((TextView) findViewById(Ids.subLabel)).getLayoutParams();
            // Moves the sub label below the availability text so the two do not overlap.
            params.addRule(RelativeLayout.BELOW, availableNowView.getId());
        }
    }

    /**
     * Only turns icons on; it never hides them. It must run after bindIconColors, which looks up
     * both views.
     */
    private void bindIcons(ProviderItem item) {
        if (item.bhAcceptsVideo) videoIcon.setVisibility(VISIBLE);
        if (item.bhCanPrescribe) prescribeIcon.setVisibility(VISIBLE);
    }

    private void bindPhoto(ProviderItem item) {
        if (item.profileImage != null && !item.profileImage.isEmpty()) {
            TextView textLeading = findViewById(Ids.subLabel);
            TextView textSub = findViewById(Ids.languages);
            TextView textBottom = findViewById(Ids.location);
            WebImageView imageView = findViewById(Ids.profilePhoto);

            // Makes the location view visible whenever a photo exists, which overrides the
            // INVISIBLE state bindLocation set for an empty location.
            textBottom.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            imageView.loadImageUrl(item.profileImage, false);

            if (item.availableNow != null) {
                // Available providers get a green photo border with width 2.
                imageView.setBorderColorName("green", 2);
            }

            RelativeLayout.LayoutParams params = null;
            if (vpcpLabelView != null) params = (RelativeLayout.LayoutParams) vpcpLabelView.getLayoutParams();
            RelativeLayout.LayoutParams textLeadingParams = (RelativeLayout.LayoutParams) textLeading.getLayoutParams();

            // On wide or large layouts, the text sits to the right of the photo and the photo gets
            // a bottom margin of baseFontSize × 20; for example, 1.5 gives 30 pixels. Otherwise
            // the text stacks below the photo.
            if (host.mainActivity.getResources().getBoolean(BoolResources.wideLayout) ||
                    host.mainActivity.getResources().getBoolean(BoolResources.largeLayout)) {
                if (params != null) params.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
                textLeadingParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
                RelativeLayout.LayoutParams subParams = (RelativeLayout.LayoutParams) textSub.getLayoutParams();
                subParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());

                RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                imgParams.bottomMargin = Math.round(SdkCore.baseFontSize * 20);
            } else {
                // In the stacked case, a virtual-care label sits directly under the photo and the
                // sub label sits under that label; without the label, the sub label goes straight
                // under the photo.
                if (params != null) {
                    params.addRule(RelativeLayout.BELOW, imageView.getId());
                    textLeadingParams.addRule(RelativeLayout.BELOW, vpcpLabelView.getId());
                } else {
                    textLeadingParams.addRule(RelativeLayout.BELOW, imageView.getId());
                }
            }
        } else {
            WebImageView imageView = findViewById(Ids.profilePhoto);
            // GONE rather than INVISIBLE, so the missing photo takes no space and the leading text
            // can align to the left edge.
            if (imageView != null) imageView.setVisibility(GONE);

            TDTextView textLeading = findViewById(Ids.leadingText);
            if (textLeading != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textLeading.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        }
    }

    private void bindLanguages(ProviderItem item) {
        if (item.graySubtitle != null && !item.graySubtitle.isEmpty()) {
            languagesView = findViewById(Ids.languages);
            languagesView.setVisibility(VISIBLE);

            // The bold span covers only the localized label and the ": " separator, which are set
            // before the subtitle is appended.
            SpannableStringBuilder langSpan = new SpannableStringBuilder(SdkCore.sdkHelper.getLocalizedString("Languages"));
            langSpan.append(": ");
            StyleTypefaceSpan labelSpan = new StyleTypefaceSpan(FontStyles.regularBodyFont().inBold().getTypeface());
            langSpan.setSpan(labelSpan, 0, langSpan.length(), 0);

            langSpan.append(item.graySubtitle);
            languagesView.setText(langSpan);

            TextStyle.setFont(languagesView, FontStyles.regularBodyFont());
        }
    }

    private void bindLocation(ProviderItem item) {
        locationView = findViewById(Ids.location);

        if (item.locationSubtitle != null && !item.locationSubtitle.isEmpty()) {
            locationView.setVisibility(VISIBLE);
            locationView.setText(item.locationSubtitle);

            TextStyle.setFont(locationView, FontStyles.listCellSubtitleFont());

            if (item.bhNotAcceptingNewPatients) {
                locationView.setTextColor(activity.getResources().getColor(ColorRes.notAcceptingPatients));
            }
        } else {
            // INVISIBLE keeps the view's space in the layout; the padding is zeroed so that space
            // stays small.
            locationView.setVisibility(INVISIBLE);
            locationView.setPadding(0, 0, 0, 0);
        }
    }

    private void bindSubLabel(ProviderItem item) {
        if (item.subLabel != null && !item.subLabel.toString().isEmpty()) {
            String subLabelString = item.subLabel.toString().trim();
            String notAcceptingText = SdkCore.sdkHelper.getLocalizedString("Not accepting new patients");
            // For a provider who is not accepting new patients, the localized notice is placed
            // first and separated from the sub label by a blank line.
            if (item.bhNotAcceptingNewPatients) subLabelString = notAcceptingText + "\n\n" + subLabelString;

            SpannableStringBuilder span = new SpannableStringBuilder(SdkCore.sdkHelper.getLocalizedString(subLabelString));
            FieldUtils.applyMarkup(span, subLabelString);

            // The check searches the text itself, so any sub label that contains the notice is
            // styled this way.
            int indexof = subLabelString.indexOf(notAcceptingText);
            if (indexof != -1) {
                int end = subLabelString.length();
                // The whole text is first coloured notAcceptingPatients. The notice range is then
                // recoloured black and made bold; for a 26-character notice at index 0, that range
                // is 0 to 26.
                span.setSpan(new ForegroundColorSpan(activity.getResources().getColor(ColorRes.notAcceptingPatients)), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                int start = indexof;
                int newEnd = indexof + notAcceptingText.length();
                span.setSpan(new ForegroundColorSpan(ColorUtils.resolveNamedColor(MainActivity.appContext, "black")), start, newEnd, 0);

                span.setSpan(new StyleTypefaceSpan(FontStyles.regularBodyFont().inBold().getTypeface()), indexof, notAcceptingText.length() + indexof, 0);

                // A row showing the notice is disabled and loses its chevron.
                rowItem.showCarrot = false;
                rowItem.enabled = false;
            }

            TextView textView = findViewById(Ids.subLabel);
            textView.setText(span);
        }
    }

    private void bindVpcp(ProviderItem item) {
        // vpcpLabelView is non-null only when initVpcpLabel found a non-empty label, so rows
        // without one skip this step.
        if (vpcpLabelView != null) {
            vpcpLabelView.setVisibility(VISIBLE);
            vpcpLabelView.setText(item.vpcpLabel);
            TextViewCompat.setCompoundDrawableTintMode(vpcpLabelView, PorterDuff.Mode.SRC_IN);
            TextViewCompat.setCompoundDrawableTintList(vpcpLabelView,
                    ColorStateList.valueOf(ContextCompat.getColor(activity, ColorRes.vpcpTint)));

            final String vpcpTooltip = item.vpcpTooltip;
            if (vpcpTooltip != null && !vpcpTooltip.isEmpty()) {
                // A single popup is created per bind and reused on every tap.
                final ErrorPopup popup = new ErrorPopup(activity, null);
                vpcpLabelView.setOnClickListener(view -> onVpcpTooltipClick(vpcpTooltip, popup, view));
            }
        }
    }

    private void initVpcpLabel(String vpcpLabel) {
        if (vpcpLabel != null && !vpcpLabel.isEmpty()) {
            // Leaving the field null is how bindPhoto and bindVpcp learn that no label is shown.
            vpcpLabelView = findViewById(Ids.vpcpLabel);
        }
    }

    private void inflateView() {
        int rowLayout = LayoutIds.providerRow;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(rowLayout, null);
        // Lets the inflated content take the row's pressed and selected states.
        contentView.setDuplicateParentStateEnabled(true);
        addView(contentView);
    }

    private void onVpcpTooltipClick(String vpcpTooltip, ErrorPopup popup, View view) {
        // With a screen reader on, the tooltip is announced instead of shown; otherwise the popup
        // opens only if it is not already showing.
        if (SdkCore.isScreenReaderEnabled()) {
            announceForAccessibility(vpcpTooltip);
        } else if (!popup.isShowing()) {
            popup.show(vpcpLabelView, vpcpTooltip, false, true);
        }
    }

    private void bindIconColors() {
        // All three icons share the app's primary colour.
        int color = ColorUtils.primaryColor(activity);

        videoIcon = contentView.findViewById(Ids.videoIcon);
        videoIcon.setColorFilter(color);
        iconView = contentView.findViewById(Ids.providerIcon);
        iconView.setColorFilter(color);
        prescribeIcon = contentView.findViewById(Ids.prescribeIcon);
        prescribeIcon.setColorFilter(color);
    }

    @Override
    public void applyFonts() {
        super.applyFonts();

        // Each check restyles only views that binding made visible; the availability label gets
        // back its pixel size rather than a font.
        if (languagesView != null && languagesView.getVisibility() == VISIBLE) {
            TextStyle.setFont(languagesView, FontStyles.regularBodyFont());
        }

        if (locationView != null && locationView.getVisibility() == VISIBLE) {
            TextStyle.setFont(locationView, FontStyles.listCellSubtitleFont());
        }

        if (profileButton != null && profileButton.getVisibility() == VISIBLE) {
            TextStyle.setFont(profileButton, FontStyles.regularBodyFont().inBold());
        }

        if (availableNowView != null && availableNowView.getVisibility() == VISIBLE) {
            availableNowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(Dimens.availableNowTextSize));
        }
    }

    protected void bindData() {
        bindIconColors();
        // A null item skips the provider-specific steps, but the shared steps below still run for
        // it.
        ProviderItem pi = (ProviderItem) rowItem;

        if (pi != null) {
            initVpcpLabel(pi.vpcpLabel);
            bindIcons(pi);
            bindLocation(pi);
            bindPhoto(pi);
            bindLanguages(pi);
            bindProfileButton();
            bindSubLabel(pi);
            bindAvailableNow(pi);
            bindVpcp(pi);
        }

        // The shared TableRow steps run for every item; bindLayout comes last, so the row is
        // attached only after it is fully bound.
        setupRow(host, rowItem, this);
        bindIcon(rowItem);
        bindActionButtons(host, rowItem);
        bindSubLabel(rowItem);
        bindDetails(host, rowItem);
        styleNameLabel(rowItem);
        bindRightLabel(rowItem);
        bindClickHandler(host, rowItem, position);
        bindLongClickHandler(host, rowItem);
        bindThreadInfo(rowItem);
        bindLayout(host, rowItem, this.position, container);
    }

    @Override
    protected void updateBackground(RowAdapter hostAdapter, ListItem item) {
        // Only providers who are not accepting new patients get the gray background; other rows
        // keep the one they already have.
        if (item instanceof ProviderItem && ((ProviderItem) item).bhNotAcceptingNewPatients) {
            Context context = hostAdapter.mainActivity;
            int color = ColorUtils.resolveNamedColor(context, "messageCellGray");
            contentView.setBackground(createBackground(color));
        }
    }
}
