/*
 * Drives the registration form through its widgets, reading each outcome with dialogMessage from
 * LoginActivityTest. One test fills in the individual form and is refused for a taken username. It
 * then registers with a new name, checks the stored phone and user type, returns to login and logs
 * in with the temporary password quoted in the message. The other test walks the customer form one
 * field at a time and shows the fixed order of the validation checks.
 */
package com.ixvelin.myesqng.ui;

import static com.ixvelin.myesqng.ui.LoginActivityTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TestSupport;
import com.ixvelin.myesqng.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    /**
     * setText replaces the whole content at once, so it suits every field except where
     * per-keystroke formatting is under test.
     */
    private static void type(SignUpActivity signUp, int field, String text) {
        ((EditText) signUp.findViewById(field)).setText(text);
    }

    /**
     * Running the main looper delivers the spinner's posted selection callback, so the activity
     * knows the country before the next step.
     */
    private static void country(SignUpActivity signUp, int position) {
        ((Spinner) signUp.findViewById(R.id.spinner1)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /** Taps Submit and returns the message it shows. */
    private static String submit(SignUpActivity signUp) {
        signUp.findViewById(R.id.submit).performClick();
        return dialogMessage();
    }

    @Test
    public void aValidFormRegistersAndReturnsToLoginWhereTheNewUserLogsIn() throws Exception {
        Backend backend = TestSupport.backend();
        String username = "new" + System.nanoTime();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.findViewById(R.id.individual).performClick();
        type(signUp, R.id.firstName, "Nina");
        type(signUp, R.id.lastName, "Park");
        // The backend later holds +1-555-987-6543, which is the dashed number prefixed with +1.
        // That is the country code the test expects for position 1.
        country(signUp, 1);
        // Typed digit by digit, the number gets its dashes.
        EditText mobile = (EditText) signUp.findViewById(R.id.mobileNumber);
        // append is called once per digit so that formatting sees each keystroke. For example, the
        // ten digits become 555-987-6543, with dashes after the third and sixth digits.
        for (char digit : "5559876543".toCharArray()) mobile.append(String.valueOf(digit));
        assertEquals("555-987-6543", mobile.getText().toString());
        type(signUp, R.id.emailAddress, "nina.park@example.com");
        // A taken username is refused, and the form stays.
        type(signUp, R.id.preferredLogin, "jdoe");
        signUp.findViewById(R.id.submit).performClick();
        TestSupport.waitUntil(() -> dialogMessage() != null);
        assertEquals("Username jdoe is not available", dialogMessage());
        // Confirming the refusal must start no activity, so the filled form stays for a retry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(signUp).getNextStartedActivity());

        type(signUp, R.id.preferredLogin, username);
        signUp.findViewById(R.id.submit).performClick();
        TestSupport.waitUntil(() -> dialogMessage() != null);

        String message = dialogMessage();
        assertTrue(message, message.startsWith("Registration successful. Your temporary password is "));
        JSONObject user = backend.user(username);
        assertEquals("+1-555-987-6543", user.getString("phone"));
        assertEquals("Individual", user.getString("userType"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());

        // The temporary password is taken as the last space-separated word of the message. A
        // brand-new user's login is then expected to go to the agreement screen.
        String password = message.substring(message.lastIndexOf(' ') + 1);
        assertEquals(PortalServiceActivity.class.getName(), LoginActivityTest.next(LoginActivityTest.login(username, password, false)));
    }

    @Test
    public void eachMissingOrWrongFieldShowsItsOwnMessage() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // A customer needs three more fields than an individual: organisation, job title and
        // accepted terms.
        signUp.findViewById(R.id.customer).performClick();
        assertEquals("First Name should not be empty", submit(signUp));
        type(signUp, R.id.firstName, "Omar");
        assertEquals("Last Name should not be empty", submit(signUp));
        type(signUp, R.id.lastName, "Said");
        assertEquals("Please select country", submit(signUp));
        country(signUp, 2);
        assertEquals("Mobile Number should not be empty", submit(signUp));
        // Every field is checked for emptiness before any format check. So this number is refused
        // only once all fields are filled, and the phone format is checked before the email
        // format.
        type(signUp, R.id.mobileNumber, "0987654321");
        assertEquals("Email Address should not be empty", submit(signUp));
        type(signUp, R.id.emailAddress, "omar.said");
        assertEquals("Preferred Login Username should not be empty", submit(signUp));
        type(signUp, R.id.preferredLogin, "osaid");
        assertEquals("Enter valid Phone number", submit(signUp));
        type(signUp, R.id.mobileNumber, "98765-43210");
        assertEquals("Invalid email format", submit(signUp));
        type(signUp, R.id.emailAddress, "omar.said@example.com");
        // A customer also needs the organisation, the job title and the terms.
        assertEquals("Organization Name should not be empty", submit(signUp));
        type(signUp, R.id.orgName, "Said Imports");
        assertEquals("Job Title should not be empty", submit(signUp));
        type(signUp, R.id.jobTitle, "Owner");
        assertEquals("Please accept authorization terms", submit(signUp));
    }
}
