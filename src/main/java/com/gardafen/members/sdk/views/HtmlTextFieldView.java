/*
 * Shows a form field's HTML in a web view; setFieldValue and commit do nothing, and the value read
 * back is the cleaned text. The constructor binds the field to this view and loads its HTML at
 * once, and setHtmlData replaces the text and reloads. loadHtml runs cleanHtml on field.text and
 * writes the result back before wrapping it in a styled body. When the view sits inside a
 * ScrollView, released Tab and arrow keys scroll that ScrollView so the focused rectangle reported
 * by WebFocusTracker stays in sight.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.UnsupportedEncodingException;

import app.typography.FieldRenderer;
import app.ui.FormFieldView;
import app.ui.ViewBackgroundsKt;
import app.ui.WebFocusTracker;

import com.gardafen.members.sdk.data.FormField;

public final class HtmlTextFieldView extends WebView implements FormFieldView {
    private final int verticalPadding;
    public static String htmlType = "htmlTextField";
    private FormField field;

    private String htmlText;
    private final Rect cursorRect = new Rect();
    private final Rect visibleRect = new Rect();
    private WebFocusTracker scrollHelper;
    private ScrollView scrollView;

    public HtmlTextFieldView(Context context, FormField field) {
        super(context);

        // Sixteen density-independent pixels in screen pixels, for example 32 at a density of 2.0,
        // kept as a margin around the cursor when scrolling.
        verticalPadding = (int) (Resources.getSystem().getDisplayMetrics().density * 16);
        this.field = field;
        this.field.view = this;
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        getSettings().setDefaultTextEncodingName("utf-8");
        setWebChromeClient(new WebChromeClient());
        loadHtml();
    }

    /**
     * Ignores every request to change the layer type, so the view keeps its default one.
     */
    @Override
    public void setLayerType(int layerType, Paint paint)
    {
    }

    @Override
    public void refresh() {
    }

    private void cleanHtml(){
        //Replace curly single quotes with plain apostrophes
        String smartQuoteLeft = "\u2018";
        htmlText = htmlText.replaceAll(smartQuoteLeft, "'");
        String smartQuoteRight = "\u2019";
        htmlText = htmlText.replaceAll(smartQuoteRight, "'");
        //Replace non breaking space with regular space
        String nbspcode = Character.toString((char)160);
        htmlText = htmlText.replaceAll(nbspcode, " ");
        //Replace copyright symbol
        String ccode = Character.toString((char)169);
        htmlText = htmlText.replaceAll(ccode, "&copy;");
        //Remove the adam logo
        String logo = "<img src=\"../../graphics/global/hdr_ftrAdamlogo.gif\" width=\"77\" height=\"15\" border=\"0\" alt=\"adam.com\" />";
        htmlText = htmlText.replaceAll(logo, "");
        //Remove a span issue
        String wrap = "E\"));\n";
        htmlText = htmlText.replace(wrap, "\n");

        //Replace EM tags - do this at the end
        htmlText = htmlText.replaceAll("<em>", "<b>");
        htmlText = htmlText.replaceAll("</em>", "</b>");
    }

    public static boolean create(Context context, ViewGroup group, FormField formField, final int index) {
        final HtmlTextFieldView itemView = new HtmlTextFieldView(context, formField);

        FieldRenderer.ViewPlacer.addToParent(itemView, group, index);

        FieldRenderer.ViewPlacer.applyPadding(context, formField);

        return true;
    }

    private void scrollToCursor(boolean scrollToBottom) {
        if (scrollView == null) {
            return;
        }
        cursorRect.set(scrollHelper.getFocusedRect());
        // Shifts the focused rectangle by this view's top so it can be compared with the
        // ScrollView's scroll position.
        cursorRect.offset(0, getTop());
        visibleRect.set(
                scrollView.getScrollX(),
                scrollView.getScrollY(),
                scrollView.getScrollX() + scrollView.getWidth(),
                scrollView.getScrollY() + scrollView.getHeight()
        );

        // Shrinks the visible area by the padding at top and bottom, so a cursor closer than that
        // to an edge also counts as out of sight.
        visibleRect.inset(0, verticalPadding);

        // With a padding of 32, the visible area 100..900 becomes 132..868; a cursor at 1000..1040
        // scrolled to the bottom gives 1040 − 736 = 304, then 272 after the padding, leaving the
        // cursor's bottom 32 pixels above the lower edge.
        if (!visibleRect.contains(cursorRect)) {
            int scrollY;
            if (scrollToBottom) {
                scrollY = cursorRect.bottom - visibleRect.height();
            } else {
                scrollY = cursorRect.top;
            }
            scrollView.smoothScrollTo(0, scrollY - verticalPadding);
        }
    }

    private void loadHtml() {
        htmlText = field.text;
        cleanHtml();
        field.text = htmlText;
        // The cleaned text is put inside a body, and a fixed font family and a 15px size are
        // appended after it.
        String htmlWithStyles = "<body>" + field.text + "</body><style>body{font-family:'Effra-Regular'; font-size: 15px;}</style>";

        try {
            // Encodes the page as UTF-8 bytes in base64; if UTF-8 were refused, the plain string
            // is loaded instead.
            String base64 = Base64.encodeToString(htmlWithStyles.getBytes("UTF-8"), Base64.DEFAULT);
            loadData(base64, "text/html; charset=utf-8", "base64");
        } catch (UnsupportedEncodingException e) {
            loadData(htmlWithStyles,"text/html", "utf-8");
        }
    }

    public void setHtmlData(String newHtml) {
        // A null replacement is ignored and the current page stays.
        if (newHtml == null) {
            return;
        }
        field.text = newHtml;
        loadHtml();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The web view handles the key first, and the scrolling below only moves the outer
        // ScrollView without changing the returned result.
        boolean handled = super.dispatchKeyEvent(event);

        // Only key releases are acted on, and only while a ScrollView ancestor was found on
        // attach.
        if (scrollView != null && event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                // Tab moves forward, so the cursor is brought in at the bottom; Shift+Tab brings
                // it in at the top; other modifier combinations do nothing.
                case KeyEvent.KEYCODE_TAB:
                    if (event.hasNoModifiers()) {
                        scrollToCursor(true);
                    } else if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                        scrollToCursor(false);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (event.hasNoModifiers()) {
                        scrollToCursor(true);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (event.hasNoModifiers()) {
                        scrollToCursor(false);
                    }
                    break;
            }
        }
        return handled;
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        // Empty text is reported as no value (null).
        if (field.text.isEmpty()) {
            return null;
        }
        return field.text;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void commit() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The ScrollView ancestor is looked up again on each attach, while the focus tracker is
        // created once and kept, so whenever scrollView is set, scrollHelper is set too.
        scrollView = ViewBackgroundsKt.findParentOfType(this, ScrollView.class);
        if (scrollView != null && scrollHelper == null) {
            scrollHelper = new WebFocusTracker(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the reference stops key scrolling until a later attach finds a ScrollView
        // again.
        scrollView = null;
    }
}
