package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.forms.AccessibilityActions;
import app.typography.FieldRenderer;
import app.ui.ColorUtils;
import app.ui.FontStyles;
import app.ui.FormFieldView;

import app.resources.ColorRes;
import app.resources.Dimens;
import app.resources.Drawables;

/**
 * Menu row with a left accent bar, an optional icon, a title, an optional new-message badge at the
 * right, a top divider, and a bottom divider only on the last row. Clicks are passed to
 * field.clickActionListener.
 */
public final class MenuButtonView extends RelativeLayout implements FormFieldView {
    public static String TAG = "menuButton";
    private FormField field;
    private Context context;
    private int tintColor;
    private TextView titleView;
    private ImageView iconView;
    private View indicatorView;
    private FormTextLabelTextView newMessageIndicator;
    private int iconId = -1;
    protected LinearLayout.LayoutParams layoutParams;

    public MenuButtonView(Context context, FormField field) {
        super(context);
        this.context = context;
        this.field = field;

        // The field keeps a reference to its view, so other code holding the field can reach this
        // row.
        field.view = this;
        tintColor = ColorUtils.resolveNamedColor(context, field.color);

        layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Needs layoutParams from the line above. Padding is in baseFontSize units, e.g. padding.left
        // 1.5 × base 16 gives a 24 px left margin.
        updateMargins();
        setBackgroundResource(Drawables.MENU_BUTTON_BACKGROUND);
        // Order matters. addIcon must run before addTitle because the title is placed RIGHT_OF
        // iconId. The accent bar is added first, so later children draw over it.
        addAccentBar();
        addIcon();
        addTitle();
        addNewMessageIndicator();

        // Each row draws its own top divider and only the row marked TDFieldOptionIsLast adds a
        // bottom one, so stacked rows show a single line between each pair.
        addView(createDivider(RelativeLayout.ALIGN_PARENT_TOP));
        if (field.params.contains("TDFieldOptionIsLast")) {
            addView(createDivider(RelativeLayout.ALIGN_PARENT_BOTTOM));
        }

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one assigned after construction still
                // fires. A null listener makes the click a no-op.
                ClickActionListener cal = field.clickActionListener;
                if (cal != null) {
                    cal.onClick(field);
                }
            }
        });

        AccessibilityActions.install(this);
    }

    /**
     * Always returns true. Padding is applied through FieldRenderer only when the parent is a
     * ConstraintLayout.
     */
    public static boolean create(Context context, ViewGroup parent, FormField field, int indexInParent) {
        MenuButtonView view = new MenuButtonView(context, field);
        FieldRenderer.ViewPlacer.addToParent(view, parent, indexInParent);

        if (parent instanceof ConstraintLayout) {
             FieldRenderer.ViewPlacer.applyPadding(context, field);

        }

        return true;
    }

    private void updateMargins() {
        // The fixed row height replaces the WRAP_CONTENT set in the constructor. The top margin
        // adds field.topMargin, unscaled, to the scaled padding.top.
        layoutParams.height = getResources().getDimensionPixelSize(Dimens.MENU_BUTTON_HEIGHT);
        layoutParams.setMargins(
                Math.round(field.padding.left * SdkCore.baseFontSize),
                field.topMargin + Math.round(field.padding.top * SdkCore.baseFontSize),
                Math.round(field.padding.right * SdkCore.baseFontSize),
                Math.round(field.padding.bottom * SdkCore.baseFontSize));
        setLayoutParams(layoutParams);
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    private View createDivider(int position) {
        View divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(ColorRes.DIVIDER_COLOR));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(Dimens.SMALL_SPACING));
        lp.leftMargin = lp.rightMargin = getResources().getDimensionPixelSize(Dimens.MENU_HORIZONTAL_MARGIN);
        lp.addRule(position);
        divider.setLayoutParams(lp);

        return divider;
    }

    private void addIcon() {
        int imageResId = FieldUtils.getResourceId(context, field.image);
        // 0 means no image resolved. The row then has no icon, iconId stays -1 and the title falls
        // back to the standard left margin.
        if (imageResId == 0) {
            return;
        }

        iconView = new ImageView(context);
        iconView.setImageResource(imageResId);
        iconView.setColorFilter(tintColor);

        float density = getResources().getDisplayMetrics().density;
        // The icon is a 25 dp square, e.g. 50 × 50 px at density 2.0.
        int size = Math.round(density * 25);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.leftMargin = getResources().getDimensionPixelSize(Dimens.MENU_HORIZONTAL_MARGIN);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        iconView.setLayoutParams(lp);

        // A generated id lets the title's RIGHT_OF rule point at the icon.
        iconId = View.generateViewId();
        iconView.setId(iconId);

        addView(iconView);
    }

    private void addTitle() {
        titleView = new TextView(context);

        if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
            titleView.setText(field.title.toUpperCase());
        } else {
            titleView.setText(field.title);
        }
        applyFont();
        titleView.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        if (iconId != -1) {
            // 12 dp gap after the icon, e.g. 36 px at density 3.
            lp.leftMargin = Math.round(12 * getResources().getDisplayMetrics().density);
            lp.addRule(RelativeLayout.RIGHT_OF, iconId);
        } else {
            lp.leftMargin = getResources().getDimensionPixelSize(Dimens.MENU_HORIZONTAL_MARGIN);
        }
        titleView.setLayoutParams(lp);

        // setLetterSpacing only exists from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            titleView.setLetterSpacing(FieldUtils.letterSpacingFor(getContext()));
        }

        addView(titleView);
    }

    private void addAccentBar() {
        indicatorView = new View(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(Dimens.MENU_DIVIDER_WIDTH), RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = lp.bottomMargin = getResources().getDimensionPixelSize(Dimens.SMALL_SPACING);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        indicatorView.setLayoutParams(lp);
        indicatorView.setBackgroundColor(tintColor);
        // Hidden until setActive(true). Its visibility also decides whether the spoken
        // announcement says "Selected."
        indicatorView.setVisibility(INVISIBLE);

        addView(indicatorView);
    }

    private void addNewMessageIndicator() {
        if(!field.params.contains("TDFieldOptionNewMessageIndicator")) return;

        newMessageIndicator = new FormTextLabelTextView(context);
        int size = getResources().getDimensionPixelSize(Dimens.NEW_MESSAGE_INDICATOR_SIZE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.rightMargin = getResources().getDimensionPixelSize(Dimens.NEW_MESSAGE_INDICATOR_MARGIN);
        newMessageIndicator.setLayoutParams(lp);
        newMessageIndicator.setBackgroundResource(Drawables.NEW_MESSAGE_INDICATOR_BACKGROUND);
        // Starts GONE. Callers set its text and visibility through getNewMessageIndicator, which
        // returns null when the option is absent.
        newMessageIndicator.setVisibility(GONE);
        newMessageIndicator.setGravity(Gravity.CENTER);

        addView(newMessageIndicator);
    }

    /******************************************************************
     * FormField interface implementation.
     */

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void commit() {
        // Reapplies font and margins so that changes to baseFontSize or padding made after
        // construction take effect.
        applyFont();
        updateMargins();
    }

    private void applyFont() {
        TextStyle.setFont(titleView, FontStyles.mediumSmallBodyFont());
    }

    public FormTextLabelTextView getNewMessageIndicator(){
        return newMessageIndicator;
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {

        // Only accessibility-focus events with a screen reader on, outside first launch, are
        // replaced by the custom announcement. Every other event goes to the default handling.
        if (eventType != AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ||
                !SdkCore.isScreenReaderEnabled() ||
                SdkCore.isFirstLaunch) {
        super.sendAccessibilityEvent(eventType);
        }
        else if (SdkCore.isScreenReaderEnabled()) {
            String upperCaseButtonTitle = field.title.toUpperCase();
            String unreadBadge = "";
            // The badge counts only when its content description contains "unread". Badge text
            // that is not an integer gives the generic "New messages." phrase. Any count below 2,
            // including 0, uses the singular phrase, and badge text of -1 is also read as not a
            // number.
            if (newMessageIndicator != null && newMessageIndicator.getContentDescription() != null && newMessageIndicator.getContentDescription().toString().contains("unread")) {
                String parsedBadge = newMessageIndicator.getText().toString();
                int parseUnreadMessages;
                try {
                    parseUnreadMessages = Integer.parseInt(parsedBadge);
                } catch (NumberFormatException e) {
                    parseUnreadMessages = -1;
                }
                if (parseUnreadMessages != -1) {
                    unreadBadge = (parseUnreadMessages < 2) ? "\n" + SdkCore.sdkHelper.getLocalizedString("1 unread message.") + " " : "\n" + SdkCore.sdkHelper.getLocalizedString("%s unread messages.", parseUnreadMessages) + " ";
                } else
                    unreadBadge = "\n" + SdkCore.sdkHelper.getLocalizedString("New messages.") + " ";
            }

            // A visible accent bar means the row is selected, giving "Selected." plus the return
            // hint; otherwise the activate hint is used. The title is always spoken in upper case.
            announceForAccessibility(indicatorView.getVisibility() == View.VISIBLE ? SdkCore.sdkHelper.getLocalizedString("%s button.", upperCaseButtonTitle) + " " + SdkCore.sdkHelper.getLocalizedString("Selected.") + " " + unreadBadge + SdkCore.sdkHelper.getLocalizedString("Double tap to return.") : SdkCore.sdkHelper.getLocalizedString("%s button.", upperCaseButtonTitle) + " " + unreadBadge + SdkCore.sdkHelper.getLocalizedString("Double tap to activate."));
        }

    }

    /**
     * Also switches which announcement sendAccessibilityEvent produces.
     */
    public void setActive(boolean active) {
        indicatorView.setVisibility(active ? VISIBLE : INVISIBLE);
    }
}
