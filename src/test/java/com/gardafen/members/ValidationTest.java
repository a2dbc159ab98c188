/*
 * Drives the app's input forms through AppDriver and checks the error text each field shows. Some
 * errors come from rules the app applies before sending, and one comes from a field check the
 * server answers. Each test types values, taps the form's send control and reads errors with
 * FormSubmitTest.error. It then uses app.server.last to prove whether a field_validation or
 * forms/submit request went out. A second pass types good values and expects the errors to clear
 * or the sent screen to appear.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.gardafen.members.FormSubmitTest.error;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home → Forms and input: the rules a form checks before it is sent, and the stand-in's check of a field. */
@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

    @Test
    public void theStandInRejectsATakenUsername() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("fieldInput", "input_home");
            app.type("full_name", "Ann Lee");
            app.type("email", "ann@example.com");
            app.type("username", "jsmith");
            // The check request can arrive after type returns, so the test polls for it before
            // asserting that its body carries the typed username.
            AppDriver.waitUntil("the username check", () -> app.server.last("field_validation") != null);
            assertEquals("jsmith", new JSONObject(app.server.last("field_validation").text()).get("value"));
            // The tap sits inside the polled condition: a tap made before the server's answer to
            // the field check is back may show no username error, so each poll taps send again
            // until it does.
            AppDriver.waitUntil("the answer", () -> {
                app.tap("send");
                return FormSubmitTest.error(app, "username") != null;
            });

            assertEquals("Username field is invalid: That username is taken.", FormSubmitTest.error(app, "username"));
            // The rejected username keeps the form from reaching forms/submit.
            assertNull(app.server.last("forms/submit"));
        }
    }

    @Test
    public void accountRulesNameEachFaultUntilTheFormIsRight() throws Exception {
        // The first pass breaks one rule per field: a password holding the username, a
        // confirmation that differs, a three-digit zip, and a member ID of two lowercase letters
        // and two digits.
        try (AppDriver app = FieldInputTest.openInput("signUp", "input_account")) {
            app.type("full_name", "Ann Lee");
            app.type("username", "ann");
            app.type("password", "ann-secret1");
            app.type("password_confirmation", "other");
            app.type("zip", "123");
            app.type("member_id", "ab12");
            app.tap("create");

            assertEquals("Password cannot contain the word your username", FormSubmitTest.error(app, "password"));
            assertEquals("Password Confirmation does not match Password.", FormSubmitTest.error(app, "password_confirmation"));
            assertEquals("Zip field is invalid: Please enter a valid zip code", FormSubmitTest.error(app, "zip"));
            assertEquals("Member ID is two letters and six digits", FormSubmitTest.error(app, "member_id"));
            // No request reaches forms/submit while any of these errors stands.
            assertNull(app.server.last("forms/submit"));

            // Only the faulty fields are retyped; full_name and username keep their first-pass
            // values, and the zip now has the nine-digit dashed form.
            app.type("password", "Secret-42");
            app.type("password_confirmation", "Secret-42");
            app.type("zip", "02134-1234");
            app.type("member_id", "AB123456");
            app.tap("create");
            // Waiting for input_sent before reading the server makes sure the submit has been
            // recorded.
            app.waitForScreen("input_sent");
            assertNotNull(app.server.last("forms/submit"));
        }
    }

    @Test
    public void eachKindOfTextFieldNamesItsFaultAndAGoodValueClearsIt() throws Exception {
        // Each row of the table is {field name, faulty value, expected error, good value}. Two
        // examples: 02/30/1990 names a day February never has, while 02/29/2000 falls in a leap
        // year. The two card numbers differ only in their last digit.
        try (AppDriver app = FieldInputTest.openInput("moreTypes", "input_types")) {
            // each field: a faulty value, the error it shows, a right value
            String[][] fields = {
                    {"phone", "555 1234", "Phone field is invalid: Please enter a valid phone number", "(617) 555-1234"},
                    {"card", "4111111111111112", "Card number field is invalid", "4111111111111111"},
                    {"reason", "Hi", "Reason for the visit field is invalid: Text length is out of range", "A rash"},
                    {"birth_date", "02/30/1990", "Date of birth field is invalid: Please enter a valid date of birth", "02/29/2000"},
                    {"visit_month", "13", "Month of your last visit field is invalid: Please enter a valid month", "09"},
                    {"visit_year", "99", "Year of your last visit field is invalid: Please enter a valid year", "2024"},
                    {"follow_up", "04/02/2030", "Follow-up date field is invalid: Date is out of range", "03/04/2030"}};
            for (String[] field : fields) {
                app.type(field[0], field[1]);
            }
            // All faulty values are typed before a single tap, so one check must report every
            // field at once.
            app.tap("checkTypes");
            for (String[] field : fields) {
                assertEquals(field[2], error(app, field[0]));
            }

            for (String[] field : fields) {
                app.type(field[0], field[3]);
            }
            app.tap("checkTypes");
            for (String[] field : fields) {
                // The field name is the assertion message, so a failure names the field that kept
                // its error.
                assertNull(field[0], error(app, field[0]));
            }
        }
    }

    @Test
    public void paymentRulesRefuseAPastExpiryAndGiveOneErrorAGroup() throws Exception {
        try (AppDriver app = FieldInputTest.openInput("payBill", "input_payment")) {
            // Expiry values are built from the current clock, so year - 1 is always in the past
            // whenever the test runs.
            int year = LocalDate.now().getYear();
            app.type("exp_month", "12");
            app.type("exp_year", String.valueOf(year - 1));
            app.tap("pay");

            assertEquals("Your credit card is expired.", error(app, "exp_year"));
            // street and town, both empty, are one billing address: its first field alone is checked
            assertEquals("Street field is missing", error(app, "street"));
            assertNull(error(app, "town"));
            assertNull(app.server.last("forms/submit"));

            // A year eleven ahead of the current one is refused as invalid rather than as expired.
            app.type("exp_year", String.valueOf(year + 11));
            app.tap("pay");
            assertEquals("Expiration year is invalid.", error(app, "exp_year"));

            // The current month of the current year is accepted, so a card counts as valid through
            // its expiry month; filling street also answers the billing address group.
            app.type("exp_month", String.valueOf(LocalDate.now().getMonthValue()));
            app.type("exp_year", String.valueOf(year));
            app.type("street", "1 Main St");
            app.tap("pay");
            app.waitForScreen("input_sent");
            // The submitted body carries exp_year as the four-digit year that was typed.
            assertEquals(String.valueOf(year), new JSONObject(app.server.last("forms/submit").text()).get("exp_year"));
        }
    }
}
