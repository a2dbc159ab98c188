/*
 * Opens the display screens under Home → Field display and checks how read-only fields and buttons
 * are drawn: text, colour, size, images, links and the actions they run. Tests open display_home
 * or, through openDisplay, one of its sub-screens. They then look up views by field name with
 * app.field and check their properties. Colours are compared with ColorUtils.resolveNamedColor on
 * the "primary" name, and sizes are given in dp times the display density. Link taps are checked
 * through the last URL loaded in the root navigator's web view. Network results such as images and
 * requests are awaited with AppDriver.waitUntil.
 */
package com.gardafen.members;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.util.Base64;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardafen.members.sdk.views.AvatarTitleView;
import com.gardafen.members.sdk.views.FabView;
import com.gardafen.members.sdk.views.FormTextLabelView;
import com.gardafen.members.sdk.views.PeopleLoveView;
import com.gardafen.members.sdk.views.SelectableCellView;
import com.gardafen.members.sdk.views.SpinnerFieldView;
import com.gardafen.members.sdk.views.WebImageView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

import app.fieldview.FieldListView;
import app.fieldview.FieldRowView;
import app.navigation.FormController;
import app.ui.ColorUtils;
import server.ApiServer;

/** Read-only fields and buttons drawn from the stand-in's display screens (Home → Field display). */
@RunWith(RobolectricTestRunner.class)
public class FieldDisplayTest {

    /** Home → Field display, then the display screen's button that opens the given screen. */
    static FormController openDisplay(AppDriver app, String button, String screen) throws InterruptedException {
        // Each call starts again from display_home, so the button named must be on that screen.
        app.open("fieldDisplay", "display_home");
        app.tap(button);
        return app.waitForScreen(screen);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The texts of the view's text views, in order, joined by "|". */
    static String texts(View view) {
        // A text view gives its own text. A group joins its children's texts depth-first, and
        // empty results are skipped so no empty piece sits between two bars. Visibility is not
        // checked, so hidden views' texts are included too.
        if (view instanceof TextView) {
            return text(view);
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String inner = texts(group.getChildAt(i));
                if (!inner.isEmpty()) {
                    all.append(all.length() == 0 ? "" : "|").append(inner);
                }
            }
        }
        return all.toString();
    }

    @Test
    public void textLabelsShowMarkupLinksAndStyle() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("fieldDisplay", "display_home");
            assertEquals("Read the guide first", text(app.field("textMarkdown")));
            assertEquals("Bold words", text(app.field("textHtml")));

            FormTextLabelTextView styled = (FormTextLabelTextView) app.field("textStyled");
            // The styled label is capped at two lines with an ellipsis at the end. Masking gravity
            // with HORIZONTAL_GRAVITY_MASK drops the vertical bits, so only the horizontal
            // centring is compared.
            assertEquals(2, styled.getMaxLines());
            assertEquals(TextUtils.TruncateAt.END, styled.getEllipsize());
            assertEquals(Gravity.CENTER_HORIZONTAL, styled.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            assertEquals(ColorUtils.resolveNamedColor(app.activity, "primary"), styled.getCurrentTextColor());
            com.gardafen.members.sdk.views.form.text.label.FormTextLabelView withIcon =
                    (com.gardafen.members.sdk.views.form.text.label.FormTextLabelView) app.field("textIcon");
            // The icon is the label's first child, so it sits before the text.
            assertEquals(0, withIcon.indexOfChild(withIcon.getImage()));
            assertEquals("Your care team", text(withIcon.labelView));

            TextView link = (TextView) app.field("textLink");
            // Spans are read from the layout's text, the text actually shown. Calling the first
            // ClickableSpan's onClick stands for a tap on the link.
            ClickableSpan[] spans = ((Spanned) link.getLayout().getText()).getSpans(0, link.length(), ClickableSpan.class);
            assertTrue(spans.length > 0);
            spans[0].onClick(link);
            assertEquals("https://example.org/terms", shadowOf((android.webkit.WebView) app.activity.rootNavigator.getRootView()
                    .findViewById(com.gardafen.members.sdk.R.id.web_view)).getLastLoadedUrl());
        }
    }

    @Test
    public void readOnlyLabelsConvertTheirValues() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("fieldDisplay", "display_home");
            FormTextLabelView date = (FormTextLabelView) app.field("labelDate");
            assertEquals("Visit", text(date.getChildAt(0)));
            // The stored date is shown in long form. startsWith lets any time or suffix after the
            // date pass.
            assertTrue(text(date.getChildAt(1)), text(date.getChildAt(1)).startsWith("Tuesday, March 5, 2024"));
            assertEquals("Yes", text(((ViewGroup) app.field("labelBool")).getChildAt(1)));
            ViewGroup state = (ViewGroup) app.field("labelState");
            assertEquals("California", text(state.getChildAt(1)));
            assertEquals(ColorUtils.resolveNamedColor(app.activity, "primary"),
                    ((ColorDrawable) state.getChildAt(2).getBackground()).getColor());
            TextView linkValue = (TextView) ((ViewGroup) app.field("labelLink")).getChildAt(1);
            Spanned shown = (Spanned) linkValue.getLayout().getText();
            assertEquals("Visit the plan site", shown.toString());
            shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(linkValue);
            assertEquals("https://example.org/plan", shadowOf((android.webkit.WebView) app.activity.rootNavigator.getRootView()
                    .findViewById(com.gardafen.members.sdk.R.id.web_view)).getLastLoadedUrl());
            assertTrue(app.field("cell") instanceof SelectableCellView);
            assertTrue(app.field("spinner") instanceof SpinnerFieldView);
        }
    }

    @Test
    public void htmlTextFieldLoadsTheFieldsText() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("fieldDisplay", "display_home");
            // Robolectric's WebView lays out no page, so the field is 0 px high here: it is read, not seen.
            WebView web = (WebView) app.top().fieldViews.get("htmlText");
            // The HTML reached loadData in Base64, so it is decoded as UTF-8 before the markup is
            // searched.
            ShadowWebView.LoadData loaded = ((ShadowWebView) Shadow.extract(web)).getLastLoadData();
            String html = new String(Base64.decode(loaded.data, Base64.DEFAULT), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<body><p>Hello <b>member</b></p></body>"));
        }
    }

    @Test
    public void dividerBarAndSpacerAreDrawnAndTheSpacerRunsItsAction() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("fieldDisplay", "display_home");
            View divider = app.field("divider");
            // Heights are in dp. At density 2.0 the divider must be round(2 × 2.0) = 4 px high.
            float density = app.activity.getResources().getDisplayMetrics().density;
            assertEquals(Math.round(2 * density), divider.getLayoutParams().height);
            assertEquals(0, ((ViewGroup.MarginLayoutParams) divider.getLayoutParams()).leftMargin);
            assertEquals(ColorUtils.resolveNamedColor(app.activity, "primary"), ((ColorDrawable) divider.getBackground()).getColor());
            assertEquals(ColorUtils.resolveNamedColor(app.activity, "primary"),
                    ((ColorDrawable) app.field("bar").getBackground()).getColor());
            ViewGroup iconBar = (ViewGroup) app.field("iconBar");
            // A colour filter on the icon bar's image shows the icon is tinted.
            assertNotNull(((ImageView) iconBar.getChildAt(0)).getColorFilter());
            assertEquals(ColorUtils.resolveNamedColor(app.activity, "primary"), ((ColorDrawable) iconBar.getChildAt(1).getBackground()).getColor());
            // The spacer is 40 dp high. At density 1.5 that is 60 px.
            assertEquals(Math.round(40 * density), app.field("spacer").getHeight());
            app.tap("spacer");
            app.waitForScreen("display_done");
        }
    }

    @Test
    public void imagesComeFromTheBundleAndTheServer() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openDisplay(app, "openImages", "display_images");
            ImageView bundled = (ImageView) app.field("bundledImage");
            assertNotNull(bundled.getDrawable());
            assertNotNull(bundled.getColorFilter());
            assertEquals(ImageView.ScaleType.FIT_START, bundled.getScaleType());

            WebImageView web = (WebImageView) app.field("webImage");
            assertTrue(web.getClipToOutline());
            ImageView loaded = AppDriver.find(web, ImageView.class);
            AppDriver.waitUntil("the served image", () -> loaded.getDrawable() != null);
            // The loading spinner is removed from the view once the image is in, so find returns
            // null.
            assertNull("the spinner is gone", AppDriver.find(web, ProgressSpinner.class));
            ApiServer.Request request = app.server.last("images/portrait.png");
            // Image requests carry the mobile-app-request header.
            assertTrue(request.headers.toString(), request.headers.containsKey("mobile-app-request"));

            assertNotNull(AppDriver.find(app.field("avatar"), ImageView.class));
            TextView initials = AppDriver.find(app.field("initials"), TextView.class);
            assertEquals("DR", initials.getText().toString());
        }
    }

    @Test
    public void buttonsSpinUntilTheServersPictureScreenIsIn() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openDisplay(app, "openButtons", "display_buttons");
            View showPicture = app.field("showPicture");
            showPicture.performClick(); // the stand-in answers within the looper's next turn: the spinner shows for a frame
            // One frame is drawn so the spinner is added before the answer comes in, and the
            // spinner can then be found.
            AppDriver.frame(showPicture);
            ProgressSpinner spinner = AppDriver.find(showPicture, ProgressSpinner.class);
            assertNotNull(spinner);
            app.waitForScreen("display_picture");
            // The spinner is hidden with GONE once the picture screen is in.
            AppDriver.waitUntil("the spinner to stop", () -> spinner.getVisibility() == View.GONE);

            // The button's request carries name=card in its query.
            assertEquals("card", app.server.last("display/picture").query.get("name"));
            ImageView picture = (ImageView) app.field("picture");
            AppDriver.waitUntil("the picture from the stand-in's address", () -> picture.getDrawable() != null);

            // an icon button swaps its caret for the spinner while the request runs
            app.activity.onBackPressed();
            app.waitForScreen("display_buttons");
            View icon = app.field("pictureIcon");
            icon.performClick(); // as above: the spinner shows only until the answer, so no idle (app.field has seen it)
            AppDriver.frame(icon);
            assertNotNull(AppDriver.find(icon, ProgressSpinner.class));
            app.waitForScreen("display_picture");
        }
    }

    @Test
    public void buttonsShowTheirTextsAndOpenTheNextScreen() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController buttons = openDisplay(app, "openButtons", "display_buttons");
            com.gardafen.members.sdk.views.CtaView cta = (com.gardafen.members.sdk.views.CtaView) app.field("cta");
            assertEquals("Call us", cta.getLabel().getText().toString());
            assertNotNull(cta.getIcon().getDrawable());
            View settingsA = app.field("settingsA");
            // ReflectionHelpers reads the private flags that join the two settings rows, settingsA
            // to the row below and settingsB to the row above.
            assertEquals(true, ReflectionHelpers.getField(settingsA, "joinedBelow"));
            assertEquals(true, ReflectionHelpers.getField(app.field("settingsB"), "joinedAbove"));
            assertTrue(app.field("fab") instanceof FabView);
            // The FAB fades in, so this waits for full alpha before it is tapped in the loop
            // below.
            AppDriver.waitUntil("the FAB faded in", () -> app.field("fab").getAlpha() == 1f);
            for (String name : new String[]{"cta", "iconButton", "footerButton", "plainButton", "settingsA", "fab"}) {
                app.tap(name);
                app.waitForScreen("display_done");
                app.activity.onBackPressed();
                // Back gives the same FormController, so the buttons screen is kept on the stack
                // and not rebuilt for each button.
                assertEquals(buttons, app.waitForScreen("display_buttons"));
            }
        }
    }

    @Test
    public void listsAndPanelsShowTheirRows() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openDisplay(app, "openLists", "display_lists");
            // Each bullet and number is its own text view, so it appears as its own piece between
            // bars.
            assertEquals("Bring with you|\u2022|Your member card|\u2022|A photo ID", texts(app.field("bullets")));
            assertEquals("1.|Sign in|2.|Pick a time", texts(app.field("numbered")));

            FieldListView panel = (FieldListView) app.field("panel");
            // The panel's third child, the Dental row, starts hidden. A tap on the first
            // FieldRowView opens it.
            View dental = panel.getChildAt(2);
            assertEquals(View.GONE, dental.getVisibility());
            AppDriver.tap(AppDriver.find(panel, FieldRowView.class));
            AppDriver.idle();
            assertEquals(View.VISIBLE, dental.getVisibility());
            // texts ignores visibility, so this checks the rows' words. Whether Dental shows is
            // checked above.
            assertEquals("Coverage|Dental|In network|See the plan terms", texts(panel));
            assertTrue(app.field("love") instanceof PeopleLoveView);
        }
    }
}
