package com.gardafen.members.sdk.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.image.ImageLoadListener;
import app.image.ImageLoader;
import app.navigation.FormController;
import app.resources.Dimens;
import app.ui.ColorUtils;
import chat.ChatSender;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.utils.FieldUtils;

/**
 * Base of a chat message bubble: the sender's avatar at the bottom left, and to its right a
 * rounded bubble holding the message text, a line of markup and, under them, the timestamp; the
 * member's own message (TDFieldOptionRight) mirrors that, at the right. The
 * message text is the field's text; the timestamp and its colour name are read from the field's data under
 * getTimestampKey() and getTimestampColorKey(). Subclasses pick the colours, margins and the
 * timestamp pattern, and set the avatar. initialize() runs first in the constructor, before any of
 * those getters is read.
 */
@SuppressWarnings("ViewConstructor")
public class BubbleView extends RelativeLayout {

    /** The avatar image; imageResourceId shows a drawable by its id. */
    public static class BubbleIcon extends AppCompatImageView {
        private int imageResourceId;

        public BubbleIcon(android.content.Context context) {
            super(context);
        }

        public int getImageResourceId() {
            return imageResourceId;
        }

        public void setImageResourceId(int id) {
            imageResourceId = id;
            setImageResource(id);
        }
    }

    /** Sets the timestamp label's text. */
    public class TimestampHolder {
        public void setTimestamp(CharSequence text) {
            timestampLabel.setText(text);
        }
    }

    /** A bubble's fill and text colours where its palette sets none. */
    public static final int FILL_COLOR = 0xFFEFEFEF, TEXT_COLOR = Color.BLACK;

    protected final MainActivity mainActivity;
    protected final FormField field;
    protected final FormController controller;

    protected final LinearLayout.LayoutParams rootLayoutParams;
    protected final BubbleIcon icon;
    protected final RelativeLayout.LayoutParams iconLayoutParams;
    protected final LinearLayout contentContainer;
    protected final RelativeLayout.LayoutParams contentLayoutParams;
    /** The message text (the field's text). */
    protected final TextView messageLabel;
    /** A line of markup under the message; hidden while empty. */
    protected final TextView markupLabel;
    protected final TextView timestampLabel;
    protected final LinearLayout.LayoutParams timestampLayoutParams;
    protected final TimestampHolder timestampHolder = new TimestampHolder();

    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubbleRect = new RectF();

    public BubbleView(MainActivity mainActivity, FormField field, FormController controller) {
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.field = field;
        this.controller = controller;
        field.view = this;
        initialize();
        setWillNotDraw(false);

        rootLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(rootLayoutParams);

        int avatarSize = getResources().getDimensionPixelSize(Dimens.avatarSize);
        icon = new BubbleIcon(mainActivity);
        icon.setId(View.generateViewId());
        iconLayoutParams = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
        boolean own = field.params.contains("TDFieldOptionRight");
        iconLayoutParams.addRule(own ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);
        iconLayoutParams.bottomMargin = getIconMargin();
        icon.setLayoutParams(iconLayoutParams);
        addView(icon);

        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        contentContainer = new LinearLayout(mainActivity);
        contentContainer.setId(View.generateViewId());
        iconLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, contentContainer.getId());
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setPadding(padding, padding, padding, padding);
        contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.addRule(own ? RelativeLayout.START_OF : RelativeLayout.END_OF, icon.getId());
        int avatarMargin = getResources().getDimensionPixelSize(Dimens.avatarEndMargin);
        contentLayoutParams.setMarginsRelative(own ? 0 : avatarMargin, 0, own ? avatarMargin : 0, 0);
        contentContainer.setLayoutParams(contentLayoutParams);
        addView(contentContainer);

        messageLabel = new TextView(mainActivity);
        messageLabel.setTextColor(getTextColor());
        messageLabel.setText(field.text);
        contentContainer.addView(messageLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        markupLabel = new TextView(mainActivity);
        markupLabel.setTextColor(getTextColor());
        contentContainer.addView(markupLabel);
        updateMarkupLabel(null);

        timestampLabel = new TextView(mainActivity);
        timestampLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timestampLayoutParams.setMargins(getTimestampLabelMargin(), getTimestampLabelMarginTop(),
                getTimestampLabelMargin(), getTimestampLabelMarginBottom());
        timestampLabel.setLayoutParams(timestampLayoutParams);
        Object timestamp = FieldUtils.getValue(field, getTimestampKey());
        timestampLabel.setText(timestamp instanceof String ? (String) timestamp : "");
        Object colorName = FieldUtils.getValue(field, getTimestampColorKey());
        timestampLabel.setTextColor(colorName instanceof String && !((String) colorName).isEmpty()
                ? ColorUtils.resolveNamedColor(mainActivity, (String) colorName)
                : getTimestampTextColor());
        contentContainer.addView(timestampLabel);
    }

    /** Runs first in the constructor; subclasses set up what their getters read. */
    protected void initialize() {
    }

    /** The markup line's text; null or empty hides the label. */
    public void updateMarkupLabel(CharSequence text) {
        markupLabel.setText(text);
        markupLabel.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** Loads the avatar from url into the icon; onFailure runs when it can't be loaded. */
    protected void loadAvatarImage(String url, Runnable onFailure, boolean isLocalUrl) {
        icon.setVisibility(View.VISIBLE);
        ImageLoader.load(getContext(), url, icon, new ImageLoadListener() {
            @Override
            public void onLoadSucceeded(Bitmap bitmap) {
            }

            @Override
            public void onLoadFailed() {
                onFailure.run();
            }
        }, isLocalUrl, true);
    }

    public void setAvatarImage(ChatSender sender) {
        String url = sender == null ? null : sender.getAvatarUrl();
        if (url != null && !url.equals("null")) loadAvatarImage(url, () -> icon.setVisibility(View.INVISIBLE), false);
        else icon.setVisibility(View.INVISIBLE);
    }

    public void setAvatarImage(String fileName) {
        icon.setVisibility(View.VISIBLE);
    }

    protected int getIconMargin() {
        return 0;
    }

    /** The bottom of the drawn bubble, in this view's coordinates. */
    public float getBubbleFrameBottom() {
        return contentContainer.getBottom();
    }

    public int getBubbleColor() {
        return FILL_COLOR;
    }

    public int getTextColor() {
        return TEXT_COLOR;
    }

    public int getTimestampTextColor() {
        return Color.GRAY;
    }

    public int getTimestampLabelMarginTop() {
        return 0;
    }

    public int getTimestampLabelMargin() {
        return 0;
    }

    public int getTimestampLabelMarginBottom() {
        return 0;
    }

    /** The pattern the timestamp text is formatted with. */
    public String getTimestampPattern() {
        return "HH:mm";
    }

    /** The field data key of the timestamp text. */
    public String getTimestampKey() {
        return "timestamp";
    }

    /** The field data key of the timestamp's colour name. */
    public String getTimestampColorKey() {
        return "timestampColor";
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        float radius = 12 * getResources().getDisplayMetrics().density;
        bubblePaint.setColor(getBubbleColor());
        bubbleRect.set(contentContainer.getLeft(), contentContainer.getTop(), contentContainer.getRight(), getBubbleFrameBottom());
        canvas.drawRoundRect(bubbleRect, radius, radius, bubblePaint);
        super.dispatchDraw(canvas);
    }
}
