/*
 * Opens the input screens under Home → Forms and input and checks what each kind of input does.
 * This covers shaping typed text, locking fields, choices, rule-driven questions, pickers, cells
 * opened in dialogs, signatures and photos. Each test enters through openInput, which starts the
 * app, opens input_home, taps a button and waits for the screen. Tests then type, tap and pick
 * through AppDriver, often calling AppDriver.idle so queued UI work runs before reading. A form's
 * values are checked in two ways: from the view's getFieldValue, or as the JSON of the server's
 * last "forms/submit" request after the send button moves on to input_sent. The private helpers
 * walk view trees (textView, shownImage), simulate touches (touchSlider), or record drawing calls
 * through a Canvas subclass (shapes).
 */
package com.gardafen.members;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.views.CharacterCountView;
import com.gardafen.members.sdk.views.CheckboxFieldView2;
import com.gardafen.members.sdk.views.PhotoButton;
import com.gardafen.members.sdk.views.PhotoPicker;
import com.gardafen.members.sdk.views.TdFieldView;
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelView;

import org.json.JSONObject;

import app.screens.PhotoUploadScreen;
import app.ui.FormFieldView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.time.LocalDate;
import java.time.ZoneId;
import org.joda.time.format.DateTimeFormat;

/** Home → Forms and input → More field types: what each kind of text input does with what is typed. */
@RunWith(RobolectricTestRunner.class)
public class FieldInputTest {

    /** The launcher, then Home → Forms and input → the button that opens the screen. */
    static AppDriver openInput(String button, String screen) throws Exception {
        // The driver is returned open. The caller owns it and closes it in try-with-resources.
        AppDriver app = AppDriver.start();
        try {
            app.open("fieldInput", "input_home");
            app.tap(button);
            app.waitForScreen(screen);
            return app;
        } catch (Exception | AssertionError e) {
            app.close(); // a failed opening leaves the port free for the next test
            throw e;
        }
    }

    private static TdFieldView view(AppDriver app, String name) {
        return (TdFieldView) app.field(name);
    }

    @Test
    public void textInputsShapeWhatIsTyped() throws Exception {
        try (AppDriver app = openInput("moreTypes", "input_types")) {
            // The phone field shows its mask as a hint, with blanks where the digits go.
            assertEquals("(         )           -            ", view(app, "phone").getEditText().getHint().toString());

            app.type("note", "Hello there, world");
            // The note takes at most 10 characters: the 18 typed in "Hello there, world" are cut
            // to "Hello ther", and the counter reads 10/10.
            assertEquals("Hello ther", view(app, "note").getText());
            assertEquals("10/10", AppDriver.find(app.field("note"), CharacterCountView.class).getText().toString());

            app.type("card", "4111111111111111");
            // Sixteen digits come out in four groups of four, with spaces between.
            assertEquals("4111 1111 1111 1111", view(app, "card").getText());

            app.type("city", "Denver");
            // getFieldValue is what the form submits, and it differs from what was typed.
            assertEquals("DEN", view(app, "city").getFieldValue());
        }
    }

    @Test
    public void lockedAndViewOnlyFieldsKeepTheirValue() throws Exception {
        try (AppDriver app = openInput("moreTypes", "input_types")) {
            TdFieldView locked = view(app, "plan_name");
            // Queued UI work runs before the locked field's status is read.
            AppDriver.idle();
            assertEquals(FieldContainer.FieldStatus.DISABLED, locked.getFormContainer().getStatus());
            assertFalse(locked.getEditText().isEnabled());
            assertEquals("Gold", locked.getFieldValue());

            TdFieldView viewOnly = view(app, "member_since");
            assertEquals(FieldContainer.FieldStatus.VIEW_ONLY, viewOnly.getFormContainer().getStatus());
            // A view-only field shows a status image in its status container.
            assertEquals(View.VISIBLE, shownImage(viewOnly.getFormContainer().getStatusContainer()).getVisibility());
            assertEquals("2019", viewOnly.getFieldValue());
        }
    }

    @Test
    public void thePasswordButtonShowsAndHidesThePassword() throws Exception {
        try (AppDriver app = openInput("moreTypes", "input_types")) {
            app.type("secret", "Secret-42");
            EditText input = view(app, "secret").getEditText();
            assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);

            // The close button toggles masking, so two taps bring the password dots back.
            AppDriver.tap(view(app, "secret").getCloseButton());
            assertFalse(input.getTransformationMethod() instanceof PasswordTransformationMethod);
            AppDriver.tap(view(app, "secret").getCloseButton());
            assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }

    @Test
    public void choicesGiveTheFormTheirValues() throws Exception {
        try (AppDriver app = openInput("choices", "input_choices")) {
            // The allergies lie side by side (TDFieldOptionHorizontalLayout).
            View peanuts = ((CheckboxFieldView2) app.field("allergies")).getCheckboxes().get("peanuts");
            View pollen = ((CheckboxFieldView2) app.field("allergies")).getCheckboxes().get("pollen");
            // A width above zero shows layout has happened. The same top and pollen starting at or
            // past peanuts' right edge then prove they share a row.
            assertTrue(peanuts.getWidth() > 0);
            assertEquals(peanuts.getTop(), pollen.getTop());
            assertTrue(pollen.getLeft() >= peanuts.getRight());

            app.tap("sendChoices");
            assertEquals("Allergies must have at least one selected item.", errorLabel(app, "allergies"));
            assertEquals("Please accept the required agreements in order to continue.", errorLabel(app, "terms"));
            // Failed checks block the submit, so no request reaches the server.
            assertNull(app.server.last("forms/submit"));
            assertTrue(AppDriver.rectColours(AppDriver.find(app.field("pain"), SeekBar.class)).contains(0xffff0000)); // the unchosen slider's error, solid red

            app.tap("allergies");
            app.tap("terms");
            AppDriver.tap(((RadioGroup) app.field("contact")).getChildAt(1));
            app.tap("reminders");
            app.tap("sms");
            // visit_type's options sit in its first child group. Index 1 is the second option,
            // sent as "video".
            AppDriver.tap(((ViewGroup) ((ViewGroup) app.field("visit_type")).getChildAt(0)).getChildAt(1));
            touchSlider(app.field("pain"), 0f);
            assertFalse(AppDriver.rectColours(AppDriver.find(app.field("pain"), SeekBar.class)).contains(0xffff0000)); // a choice clears the error
            // The bar shows its track, and its thumb at the first stop (the bar's left end).
            SeekBar pain = AppDriver.find(app.field("pain"), SeekBar.class);
            assertNotNull(pain.getProgressDrawable());
            // The thumb's centre lies within 1 px of the thumb offset, which is where the bar's
            // first stop is drawn.
            assertEquals(pain.getThumbOffset(), pain.getThumb().getBounds().centerX(), 1);
            ViewGroup stars = (ViewGroup) app.field("rating");
            AppDriver.tap(stars.getChildAt(2));
            // Under the stars' one tint, a chosen star is drawn as a disc, the others as rings.
            assertNotEquals(shapes(stars.getChildAt(2)), shapes(stars.getChildAt(3)));
            app.tap("sendChoices");
            app.waitForScreen("input_sent");

            JSONObject sent = new JSONObject(app.server.last("forms/submit").text());
            // Checkboxes are sent as "Y" or "N" per option, and the terms agreement as a nested
            // object with its accepted flag and id.
            assertEquals("Y", sent.getJSONObject("allergies").get("peanuts"));
            assertEquals("N", sent.getJSONObject("allergies").get("pollen"));
            assertEquals(true, sent.getJSONObject("terms").getJSONObject("terms").get("accepted"));
            assertEquals("7", sent.getJSONObject("terms").getJSONObject("terms").get("agreement_id"));
            assertEquals("email", sent.get("contact"));
            assertEquals(true, sent.get("reminders"));
            assertEquals(true, sent.get("sms"));
            assertEquals("video", sent.get("visit_type"));
            // Touching the slider at share 0 picks the first stop, sent as the string "0". The
            // third star, index 2, is sent as "good".
            assertEquals("0", sent.get("pain"));
            assertEquals("good", sent.get("rating"));
        }
    }

    @Test
    public void keptChoicesComeBackChosen() throws Exception {
        try (AppDriver app = openInput("choices", "input_choices")) {
            app.tap("allergies");
            app.tap("terms");
            AppDriver.tap(((RadioGroup) app.field("contact")).getChildAt(1));
            touchSlider(app.field("pain"), 0f);
            // Leaving the screen and opening it again brings back the choices made before, with no
            // new taps.
            app.activity.onBackPressed();
            app.waitForScreen("input_home");
            app.tap("choices");
            app.waitForScreen("input_choices");
            assertTrue(((CheckboxFieldView2) app.field("terms")).getCheckbox().isOptionSelected());
            app.tap("sendChoices");
            app.waitForScreen("input_sent");
            JSONObject sent = new JSONObject(app.server.last("forms/submit").text());
            assertEquals(true, sent.getJSONObject("terms").getJSONObject("terms").get("accepted"));
            // pain is sent as "0" again without a new touch, so the kept slider value is restored.
            assertEquals("0", sent.get("pain")); // the slider's first stop is chosen again
        }
    }

    /** The kinds of shape the view draws (an oval is filled, a ring is a path). */
    private static String shapes(View view) {
        StringBuilder shapes = new StringBuilder();
        // The Canvas subclass only records the drawing calls. The bitmap gives it the view's size,
        // and the result is the call kinds in order, such as "oval;path;path;".
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawOval(android.graphics.RectF oval, Paint paint) {
                shapes.append("oval;");
            }

            @Override
            public void drawPath(android.graphics.Path path, Paint paint) {
                shapes.append("path;");
            }
        });
        return shapes.toString();
    }

    @Test
    public void aFollowUpShowsOnlyWhileTheAnswersScoreEnough() throws Exception {
        try (AppDriver app = openInput("questionnaire", "input_rules")) {
            View followUp = app.top().fieldViews.get("tell_us_more");
            assertEquals(View.GONE, followUp.getVisibility());
            app.pick("mood", "Low");
            // Mood Low alone does not score enough, so the follow-up stays hidden until sleep is
            // moved.
            assertEquals(View.GONE, followUp.getVisibility());

            touchSlider(app.field("sleep"), 0.5f);
            assertTrue(AppDriver.seen(app.field("tell_us_more")));
            touchSlider(app.field("sleep"), 0.1f); // the first stop, touched right of the screen's left-edge swipe strip
            assertEquals(View.GONE, followUp.getVisibility());

            // Each option's label is drawn whole inside the slider (the paint centres it on its x).
            View sleep = app.field("sleep");
            StringBuilder labels = new StringBuilder();
            // Each label is checked to fit within the slider's width, centred on x. For example, a
            // 60 px label drawn at x = 25 would start at -5 and fail.
            sleep.draw(new Canvas(Bitmap.createBitmap(sleep.getWidth(), sleep.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    labels.append(text).append(';');
                    float half = paint.measureText(text) / 2;
                    assertTrue(text, x - half >= 0 && x + half <= sleep.getWidth());
                }
            });
            assertEquals("Never;Some nights;Every night;", labels.toString());
        }
    }

    @Test
    public void aLowMoodAsksItsQuestionsUnderTheMoodUntilTheAnswerChanges() throws Exception {
        try (AppDriver app = openInput("questionnaire", "input_rules")) {
            TdFieldView mood = view(app, "mood");
            app.pick("mood", "Low");
            ViewGroup page = (ViewGroup) mood.getParent();
            // The low-mood questions are put right after mood, at its index plus 1 and 2, and the
            // second one has no top margin.
            assertEquals(page.indexOfChild(mood) + 1, page.indexOfChild(app.field("low_since")));
            assertEquals(page.indexOfChild(mood) + 2, page.indexOfChild(app.field("low_contact")));
            assertEquals(0, ((ViewGroup.MarginLayoutParams) app.field("low_contact").getLayoutParams()).topMargin);

            View since = app.field("low_since");
            app.pick("mood", "Good");
            // Changing the answer takes the questions away: their views are detached, and
            // low_contact leaves fieldViews.
            assertNull(since.getParent());
            assertFalse(app.top().fieldViews.containsKey("low_contact"));
        }
    }

    /** A finger put on the slider's bar at this share of its length, and lifted. */
    private static void touchSlider(View slider, float share) {
        SeekBar bar = AppDriver.find(slider, SeekBar.class);
        // The x is measured along the bar between its paddings. For padding 16 on each side and
        // width 216, share 0.5 gives 16 + 0.5 × 184 = 108.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        AppDriver.tap(bar, x, bar.getHeight() / 2f);
    }

    @Test
    public void notesCheckCellAndSignatureGoWithTheForm() throws Exception {
        try (AppDriver app = openInput("notesAndSigning", "input_notes")) {
            app.tap("sendNotes");
            // Sending with empty notes shows an error image on the field and sends nothing.
            assertEquals(View.VISIBLE, shownImage(app.field("notes")).getVisibility());
            assertNull(app.server.last("forms/submit"));

            app.type("notes", "Knee hurts");
            assertEquals("10/200", AppDriver.find(app.field("notes"), CharacterCountView.class).getText().toString());
            // Typing clears the error. "Knee hurts" is 10 characters, so the counter reads 10/200.
            assertNull(shownImage(app.field("notes")));
            app.tap("penicillin");
            Dialog update = ShadowDialog.getLatestDialog();
            assertEquals("Update Allergy", ((TextView) update.findViewById(R.id.dialog_title)).getText().toString());
            assertEquals("Penicillin\nReaction: Hives", ((TextView) update.findViewById(R.id.dialog_message)).getText().toString());
            // Picking the dialog's first option is sent as "N" for penicillin. The tap on smoker's
            // image is sent as "Yes".
            AppDriver.tap(((RadioGroup) update.findViewById(R.id.dialog_options)).getChildAt(0));
            AppDriver.tap(AppDriver.find(app.field("smoker"), ImageView.class));
            View pad = app.field("signature");
            long now = SystemClock.uptimeMillis();
            // Down at (10,10), a move to (80,40) and up, all within 20 ms, draw one stroke on the
            // pad so a signature is sent.
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 80, 40, 0));
            app.tap("sendNotes");
            app.waitForScreen("input_sent");

            JSONObject sent = new JSONObject(app.server.last("forms/submit").text());
            assertEquals("Knee hurts", sent.get("notes"));
            assertEquals("Yes", sent.getJSONObject("smoker").get("smoker"));
            assertEquals("N", sent.get("penicillin"));
            byte[] png = Base64.decode(sent.getString("signature"), Base64.DEFAULT);
            // The signature is sent as Base64 PNG. Bytes 1 to 3 of any PNG file read "PNG".
            assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        }
    }

    @Test
    public void familyHistoryCellsSendTheRelativePicked() throws Exception {
        try (AppDriver app = openInput("notesAndSigning", "input_notes")) {
            app.type("notes", "Family");
            View diabetes = app.field("diabetes_relative_ids");
            AppDriver.tap(AppDriver.find(diabetes, ImageView.class));
            Dialog relatives = ShadowDialog.getLatestDialog();
            assertEquals("Who has Diabetes history in your family?", ((TextView) relatives.findViewById(R.id.dialog_title)).getText().toString());
            RadioGroup options = relatives.findViewById(R.id.dialog_options);
            // The dialog offers two relatives. Tapping the second closes it and shows Father under
            // the condition.
            assertEquals(2, options.getChildCount());
            AppDriver.tap(options.getChildAt(1));
            assertFalse(relatives.isShowing());
            assertEquals("DIABETES\nRelationship: Father", AppDriver.find(diabetes, TextView.class).getText().toString());

            View conditions = app.field("condition_ids");
            AppDriver.tap(AppDriver.find(conditions, ImageView.class));
            AppDriver.idle();
            AppDriver.find(conditions, EditText.class).setText("Asthma");
            // A condition's relation picker is the second child of its text field's parent.
            // Picking Mother joins the two as "Asthma/Mother".
            AppDriver.pick(AppDriver.find(((ViewGroup) AppDriver.find(conditions, TdFieldView.class).getParent()).getChildAt(1), TdFieldView.class), "Mother");
            app.tap("sendNotes");
            app.waitForScreen("input_sent");

            JSONObject sent = new JSONObject(app.server.last("forms/submit").text());
            // The picked relative is sent as its id "2" next to its name.
            assertEquals("2", sent.getJSONObject("diabetes_relative_ids").get("diabetes_relative_ids"));
            assertEquals("Father", sent.getJSONObject("diabetes_relative_ids").get("diabetes_relatives"));
            assertEquals("Asthma/Mother", sent.getJSONObject("condition_ids").get("conditions"));
        }
    }

    @Test
    public void theVisitPickerBooksTomorrowInTheScreensTimeZone() throws Exception {
        try (AppDriver app = openInput("visit", "input_visit")) {
            // Scrolling brings the field on screen so the tap lands on it.
            AppDriver.scroll(app.top().getPageView(), app.top().fieldViews.get("visit_time").getTop());
            app.tap("visit_time");
            Dialog picker = ShadowDialog.getLatestDialog();
            assertEquals("Visits run from 8AM to 6PM.", ((TextView) picker.findViewById(R.id.datepicker_header)).getText().toString());

            NumberPicker day = picker.findViewById(R.id.datepicker_day);
            // The wheel turned one row, as a swipe ends (Robolectric draws no scroll animation).
            Method turn = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
            turn.setAccessible(true);
            turn.invoke(day, 1, true);
            AppDriver.tap(picker.findViewById(R.id.datepicker_close));
            // The field's text changes after the picker closes, so this waits for it.
            AppDriver.waitUntil("tomorrow", () -> view(app, "visit_time").getText().startsWith("Tomorrow"));
            assertEquals("Tomorrow, 8:00 AM", view(app, "visit_time").getText());
            app.tap("sendVisit");
            app.waitForScreen("input_sent");

            String sent = new JSONObject(app.server.last("forms/submit").text()).getString("visit_time");
            // The time is built in the screen's America/Denver zone for the next day there. Only
            // the first 19 characters, date and time, are compared, so any offset after them is
            // ignored.
            assertEquals(LocalDate.now(ZoneId.of("America/Denver")).plusDays(1) + "T08:00:00", sent.substring(0, 19));
        }
    }

    @Test
    public void checkingAMultiResponseCellTakesOneAnswerALine() throws Exception {
        try (AppDriver app = openInput("notesAndSigning", "input_notes")) {
            View cell = app.field("medication_ids");
            AppDriver.tap(AppDriver.find(cell, ImageView.class));
            AppDriver.idle();
            AppDriver.find(cell, EditText.class).setText("Aspirin");
            AppDriver.idle();
            AppDriver.reveal(cell); // the cell grew: the user scrolls down to its Add new
            AppDriver.tap(AppDriver.find(cell, FormTextLabelView.class));
            AppDriver.idle();
            AppDriver.find(((ViewGroup) AppDriver.find(cell, TdFieldView.class).getParent()).getChildAt(1), EditText.class).setText("Ibuprofen");

            HashMap<?, ?> value = (HashMap<?, ?>) ((FormFieldView) cell).getFieldValue();
            assertEquals("Aspirin|Ibuprofen", value.get("medications"));
            assertEquals("1", value.get("medication_ids"));
        }
    }

    @Test
    public void theCalendarPickerFieldTakesTheDayPickedInItsCalendar() throws Exception {
        try (AppDriver app = openInput("moreTypes", "input_types")) {
            app.tap("visit_day");
            // The calendar labels its cells with the day of the month. The wait lasts until the
            // dialog has drawn today's cell.
            String today = String.valueOf(LocalDate.now().getDayOfMonth());
            AppDriver.waitUntil("the calendar", () -> ShadowDialog.getLatestDialog() != null
                    && textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), today) != null);
            Dialog calendar = ShadowDialog.getLatestDialog();
            AppDriver.tap(textView(calendar.getWindow().getDecorView(), today));
            AppDriver.idle();

            org.joda.time.LocalDate day = new org.joda.time.LocalDate();
            // The expected text is the short weekday name, a space, then Joda's medium date for
            // today.
            String shown = DateTimeFormat.forPattern("EEE").print(day) + " " + DateTimeFormat.mediumDate().print(day);
            assertFalse(calendar.isShowing());
            assertEquals(shown, view(app, "visit_day").getFieldValue());
            assertEquals(shown, view(app, "visit_day").getText());
        }
    }

    @Test
    public void theTimePickerFieldTakesTheTimePicked() throws Exception {
        try (AppDriver app = openInput("moreTypes", "input_types")) {
            AppDriver.scroll(app.top().getPageView(), app.top().fieldViews.get("visit_time").getTop());
            app.tap("visit_time");
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // 15:30 is shown as "03:30 PM", on a 12-hour clock with a leading zero.
            picker.updateTime(15, 30);
            AppDriver.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));

            assertFalse(picker.isShowing());
            assertEquals("03:30 PM", view(app, "visit_time").getText());
        }
    }

    @Test
    public void aDaysTimeSlotGivesOneIsoValue() throws Exception {
        try (AppDriver app = openInput("slots", "input_slots")) {
            View picker = app.field("visit_slot");
            // Each cell from 10 to 31 must leave more than 1.2 × the text size between its
            // paddings. At a 14 px text size, that is over 16.8 px.
            for (int day = 10; day <= 31; day++) { // a day's two digits (about 1.1 of the text size) fit its cell
                TextView number = textView(picker, String.valueOf(day));
                assertTrue(number.getWidth() - number.getTotalPaddingLeft() - number.getTotalPaddingRight() > 1.2f * number.getTextSize());
            }
            // Send empty: the picker's error shows, and a pick (a day, then a time) takes it away.
            View error = picker.findViewById(R.id.error_container);
            app.tap("sendWindows");
            assertEquals("Please pick a date.", ((TextView) picker.findViewById(R.id.error_message)).getText().toString());
            AppDriver.reveal(error);
            assertTrue(AppDriver.seen(error));
            AppDriver.tap(textView(picker, "5"));
            AppDriver.idle();
            // A day alone clears the error, but sending again without a time brings it back.
            assertFalse(error.isShown());
            app.tap("sendWindows");
            AppDriver.reveal(error);
            assertTrue(AppDriver.seen(error));
            AppDriver.tap(textView(picker, "3:00 PM"));
            assertFalse(error.isShown());

            // Day 5 with 3:00 PM gives 15:00 on the 5th, at offset +0000.
            assertEquals("2030-03-05T15:00:00+0000", ((FormFieldView) picker).getFieldValue());
            // The next-month button pages on to the calendar's last month.
            AppDriver.tap(picker.findViewById(R.id.nav_forward));
            AppDriver.waitUntil("April", () -> AppDriver.findText(picker, "April 2030") != null);
        }
    }

    @Test
    public void timeRangesNeedTwoDifferentTimes() throws Exception {
        try (AppDriver app = openInput("slots", "input_slots")) {
            AppDriver.tap(textView(app.field("visit_slot"), "5"));
            AppDriver.idle();
            AppDriver.tap(textView(app.field("visit_slot"), "3:00 PM"));
            View ranges = app.field("visit_windows");
            // The same day and time are picked twice, once for each of the two choices, so the two
            // are equal.
            for (int choice = 0; choice < 2; choice++) {
                AppDriver.tap(textView(ranges, "6"));
                AppDriver.idle();
                AppDriver.tap(textView(ranges, "9:00 AM"));
                AppDriver.idle();
            }
            app.tap("sendWindows");
            assertEquals("Pick a different time for each choice.", ((TextView) ranges.findViewById(R.id.error_message)).getText().toString());
            assertEquals(View.VISIBLE, ranges.findViewById(R.id.error_container).getVisibility());
            assertNull(app.server.last("forms/submit"));

            // Tapping 10:30 AM changes the second choice, so the two differ and the form can be
            // sent.
            AppDriver.tap(textView(ranges, "10:30 AM"));
            app.tap("sendWindows");
            app.waitForScreen("input_sent");
            JSONObject sent = new JSONObject(app.server.last("forms/submit").text()).getJSONObject("visit_windows");
            assertEquals("2030-03-06T09:00:00Z", sent.get("first_choice"));
            assertEquals("2030-03-06T10:30:00Z", sent.get("second_choice"));
        }
    }

    /** The clickable text view showing exactly this text, inside the view. */
    private static TextView textView(View view, String text) {
        // The search is depth-first in child order and returns the first match. Only clickable
        // text views count.
        if (view instanceof TextView && view.isClickable() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Home → Forms and input → Photos, on a device where the app has finished its first launch before. */
    private static AppDriver openPhotos() throws Exception {
        // The flag is written with commit, synchronously, before openInput starts the app.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_app_init_status", true).commit();
        return openInput("photoForm", "input_photos");
    }

    @Test
    public void aPhotoPickerAsksForItsMinimumAndOffersTheCameraAndLibrary() throws Exception {
        try (AppDriver app = openPhotos()) {
            app.tap("sendPhotos");
            ViewGroup picker = (ViewGroup) app.field("photos");
            // The error label is the picker's last child.
            TextView error = (TextView) picker.getChildAt(picker.getChildCount() - 1);
            assertEquals("Provide at least 1 images.", error.getText().toString());
            assertEquals(View.VISIBLE, error.getVisibility());
            assertNull(app.server.last("forms/submit"));

            app.tap("photos");
            AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Take Photo", sources.getListView().getAdapter().getItem(0));
            assertEquals("Photo Library", sources.getListView().getAdapter().getItem(1));

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            PhotoButton slot = pickFromLibrary(app, png);
            assertEquals(View.GONE, error.getVisibility());

            AppDriver.tap(slot);
            Dialog edit = ShadowDialog.getLatestDialog();
            assertTrue(edit.isShowing());
            assertEquals("Edit", AppDriver.findText(edit.getWindow().getDecorView(), "Edit").getText().toString());
            assertEquals("Remove", AppDriver.findText(edit.getWindow().getDecorView(), "Remove").getText().toString());
            edit.cancel();
            // The photo is encoded to Base64 in the background. Sending before that finishes would
            // send no image.
            AppDriver.waitUntil("the photo encoded", () -> ((PhotoPicker) picker).getPhotosArray().get(0).base64 != null);
            app.tap("sendPhotos");
            app.waitForScreen("input_sent");

            JSONObject sent = new JSONObject(app.server.last("forms/submit").text());
            String base64 = sent.getJSONObject("photos").getJSONArray("photos").getJSONObject(0).getString("image_base64");
            // The sent bytes must equal the PNG written by pickFromLibrary.
            assertArrayEquals(png.toByteArray(), Base64.decode(base64, Base64.DEFAULT));
        }
    }

    /** Picks Photo Library in the open chooser, hands it a PNG (written to png) and saves it in the photo modal: the filled slot. */
    private static PhotoButton pickFromLibrary(AppDriver app, ByteArrayOutputStream png) throws Exception {
        // Item 1 is Photo Library. The activity it starts for a result is then answered with the
        // PNG.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(app.activity).getNextStartedActivityForResult();
        // A 4×4 bitmap is compressed into png, so the caller can compare it with what is sent.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        UploadTest.handOver(app, gallery, "rash.png", png.toByteArray());
        AppDriver.waitUntil("the photo modal", () -> app.activity.rootNavigator.modalScreen instanceof PhotoUploadScreen);
        AppDriver.tap(app.activity.rootNavigator.modalScreen.fieldViews.get("addToConsultButton"));
        // The modal closes when the photo is saved, and the slot then fills its preview.
        AppDriver.waitUntil("back on the form", () -> app.activity.rootNavigator.modalScreen == null);
        PhotoButton slot = AppDriver.find(app.field("photos"), PhotoButton.class);
        AppDriver.waitUntil("the photo in its slot", slot::getPreviewImageSet);
        return slot;
    }

    @Test
    public void theFilledSlotsEditRenamesItsPhotoAndRemoveEmptiesIt() throws Exception {
        try (AppDriver app = openPhotos()) {
            app.tap("photos");
            PhotoButton slot = pickFromLibrary(app, new ByteArrayOutputStream());
            PhotoPicker picker = (PhotoPicker) app.field("photos");
            AppDriver.tap(slot);
            app.tap("edit");
            AppDriver.waitUntil("the photo modal", () -> app.activity.rootNavigator.modalScreen instanceof PhotoUploadScreen);
            PhotoUploadScreen modal = (PhotoUploadScreen) app.activity.rootNavigator.modalScreen;
            // The modal edits the same photo object held by the picker, so saving renames it in
            // place.
            assertSame(picker.getPhotosArray().get(0), modal.photo);
            AppDriver.reveal(modal.fieldViews.get("photoName"));
            AppDriver.find(modal.fieldViews.get("photoName"), EditText.class).setText("Left arm");
            AppDriver.reveal(modal.fieldViews.get("addToConsultButton"));
            assertNotNull(AppDriver.findText(modal.fieldViews.get("addToConsultButton"), "Save changes"));
            AppDriver.tap(modal.fieldViews.get("addToConsultButton"));
            // The wait ends only once the modal is closed, one photo remains and it has the new
            // title.
            AppDriver.waitUntil("the slot's photo renamed", () -> app.activity.rootNavigator.modalScreen == null
                    && picker.getPhotosArray().size() == 1 && "Left arm".equals(picker.getPhotosArray().get(0).title));

            AppDriver.tap(slot);
            app.tap("remove");
            // Remove clears the slot's preview and empties the picker's list.
            assertFalse(slot.getPreviewImageSet());
            assertTrue(picker.getPhotosArray().isEmpty());
        }
    }

    /** The first image in the view that shows, or null when none shows. */
    private static ImageView shownImage(View view) {
        // A group that is not VISIBLE is skipped as a whole, so images inside hidden parents are
        // never returned.
        if (view instanceof ImageView && view.getVisibility() == View.VISIBLE) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = shownImage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The error label under a checkbox group (its last view), or null while it is hidden. */
    private static String errorLabel(AppDriver app, String name) {
        ViewGroup field = (ViewGroup) app.field(name);
        TextView label = (TextView) field.getChildAt(field.getChildCount() - 1);
        // A hidden label gives null, so asserting a message also asserts that the label is shown.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
    }
}
