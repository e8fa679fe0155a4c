/*
 * Checks the booking and calendar screens end to end against Backend running in process. Each test
 * logs in by opening a session on the backend and storing its id and ds in preferences, opens the
 * Dashboard, taps a tile and builds the started screen from that intent. Assertions read the
 * screen's views and dialogs and, for bookings, the backend's own appointments data, found by date
 * and attorney id. The app does its work in AsyncTasks and dialogs, so most steps are followed by
 * idling the main looper or TestSupport.waitUntil before anything is read.
 */
package com.ixvelin.myesqng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TestSupport;
import com.ixvelin.myesqng.backend.Backend;
import com.ixvelin.myesqng.domain.Applicant;
import com.ixvelin.myesqng.domain.UserDetails;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Booking an appointment from the Dashboard, the time slots screen, and the calendar. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {

    /** Logs the user in, opens the Dashboard and taps the tile that opens the screen: that screen. */
    private <T extends Activity> T open(final String username, Class<T> screen) throws Exception {
        Backend backend = TestSupport.backend();
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        // The session id the backend hands out becomes the app's user id preference; the time
        // slots helper below sends the same kind of value as sid.
        prefs.setUserId(backend.openSession(username));
        prefs.setDs(backend.user(username).getString("ds"));
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The Dashboard fills the Application's user details in the background; the wait ends once
        // its username is the one logged in.
        TestSupport.waitUntil(() -> username.equals(((UserDetails) RuntimeEnvironment.getApplication()).getUsername()));
        // Only the calendar has its own tile; any other screen asked for is reached through the
        // booking tile.
        dashboard.findViewById(screen == CalendarActivity.class ? R.id.calendar : R.id.bookAppointment).performClick();
        TestSupport.waitUntil(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        // Fails at once if the tile started a different screen from the one asked for.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        // Lets work the new screen posted during setup run before the test reads its views.
        idle();
        return activity;
    }

    @Test
    public void anExistingCaseIsBookedWithTheCaseAttorneyAtAFreeTime() throws Exception {
        final BookAppointmentActivity activity = open("jdoe", BookAppointmentActivity.class);
        // The appointee fields start filled from the logged-in member's own details.
        assertEquals("John Doe", text(activity, R.id.appointeeName));
        assertEquals("jdoe@example.com", text(activity, R.id.appointeeEmailId));
        assertEquals("5551230001", text(activity, R.id.appointeeTelephoneNumber));
        // Spinner position 1 is the first attorney; the same position is chosen when a new case is
        // booked below.
        assertEquals("Ben Carter", ((Spinner) activity.findViewById(R.id.spinner1)).getItemAtPosition(1));

        final AutoCompleteTextView cases = activity.findViewById(R.id.searchField);
        cases.setText("H-1B");
        // Typing starts a background search; the adapter exists only once its reply has been
        // parsed.
        TestSupport.waitUntil(() -> cases.getAdapter() != null && cases.getAdapter().getCount() > 0);
        assertEquals("H-1B Extension - John Doe (SR-5001)", ((Map<?, ?>) cases.getAdapter().getItem(0)).get("name"));
        // The listener is called directly with position 0, the first case found, since no dropdown
        // is shown under the test.
        cases.getOnItemClickListener().onItemClick(null, null, 0, 0);
        activity.findViewById(R.id.terms_service).performClick();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.webView1) != null);
        WebView terms = ShadowDialog.getLatestDialog().findViewById(R.id.webView1);
        // The terms are loaded into the WebView as data, not from a URL, so the check reads the
        // last loaded data.
        assertTrue(shadowOf(terms).getLastLoadData().data.contains("a cancelled payment leaves the appointment unbooked"));
        bookOn(activity, 3, "10:00 AM");
        AlertDialog done = waitForMessage("Appointment booked successfully");
        // After booking, the date field holds the date, a space and a comma, then the chosen time.
        assertEquals("03/03/2031 ,10:00 AM", text(activity, R.id.selectDate));

        // Found in the backend's data by date and attorney id; the stored number is the first
        // country's code +1, a dash and the typed digits.
        JSONObject booking = booking("03/03/2031", "A1");
        assertEquals("jdoe", booking.getString("username"));
        assertEquals("P1001", booking.getString("petitionId"));
        assertEquals("+1-5551230001", booking.getString("appointeeTelephoneNumber"));
        assertEquals("Booked", booking.getString("status"));
        // Closing the success message sends the user back to the Dashboard.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPaidClientsNewCaseGoesThroughCheckoutWhichReportsPaidOrCancelled() throws Exception {
        BookAppointmentActivity activity = open("jdoe", BookAppointmentActivity.class);
        Intent checkout = bookNewCase(activity, 4, "01:00 PM");
        PayPalPayment payment = checkout.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        JSONObject booking = booking("03/04/2031", "A2");
        // A paying member's new issue is saved as Payment Pending before checkout opens.
        assertEquals("Payment Pending", booking.getString("status"));
        // The checkout description ends with that booking's id, which ties the payment to the
        // saved appointment.
        assertEquals("New Appointment#" + booking.getString("id"), payment.toJSONObject().getString("short_description"));
        assertEquals("75.00", payment.toJSONObject().getString("amount"));

        // The confirmation is built from a parcel written in the order PaymentConfirmation.CREATOR
        // reads it: environment, the payment, the proof class name, then five proof strings.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("live");
        parcel.writeParcelable(payment, 0);
        parcel.writeString(ProofOfPayment.class.getName());
        for (String value : new String[] {"approved", "PAY-4031", "2031-03-01T10:00:00Z", "sale", "TX-4031"}) parcel.writeString(value);
        // Rewinds so createFromParcel reads from the first value written.
        parcel.setDataPosition(0);
        PaymentConfirmation confirmation = (PaymentConfirmation) PaymentConfirmation.CREATOR.createFromParcel(parcel);
        // Delivers RESULT_OK with the confirmation as though checkout had returned, which makes
        // the screen report the payment.
        shadowOf(activity).receiveResult(checkout, Activity.RESULT_OK,
                new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation));
        waitForMessage("Appointment booked successfully");
        // The booking object read before checkout now says Paid, so the backend updates stored
        // bookings in place.
        assertEquals("Paid", booking.getString("status"));
        assertEquals("PAY-4031", booking.getJSONObject("confirmation").getJSONObject("response").getString("id"));

        // A cancelled checkout asks first; Yes reports the cancellation, frees the time and returns to the Dashboard.
        final BookAppointmentActivity cancelled = open("jdoe", BookAppointmentActivity.class);
        checkout = bookNewCase(cancelled, 6, "04:00 PM");
        // A cancelled checkout comes back as RESULT_CANCELED with no data intent.
        shadowOf(cancelled).receiveResult(checkout, Activity.RESULT_CANCELED, null);
        assertEquals("Are you sure you want to cancel the appointment?", lastMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> shadowOf(cancelled).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(cancelled).getNextStartedActivity().getComponent().getClassName());
        // The cancelled booking stays in the backend's data, only its status changed.
        assertEquals("Cancelled", booking("03/06/2031", "A2").getString("status"));
    }

    @Test
    public void anOwnerPicksAClientAndBooksANewIssueWithoutCheckout() throws Exception {
        final BookAppointmentActivity activity = open("mgreen", BookAppointmentActivity.class);
        // An owner's appointee fields stay empty until a client is picked.
        assertEquals("", text(activity, R.id.appointeeName));
        final AutoCompleteTextView clients = activity.findViewById(R.id.clientSearchField);
        clients.setText("John");
        // Waits for exactly one client matching the typed first name.
        TestSupport.waitUntil(() -> clients.getAdapter() != null && clients.getAdapter().getCount() == 1);
        clients.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Picking a client fetches its details in the background, so the name field is polled.
        TestSupport.waitUntil(() -> text(activity, R.id.appointeeName).equals("John Doe"));
        assertEquals("jdoe@example.com", text(activity, R.id.appointeeEmailId));
        final AutoCompleteTextView cases = activity.findViewById(R.id.searchField);
        cases.setText("SR-5001");
        // The case search then finds the picked client's one case by its number.
        TestSupport.waitUntil(() -> cases.getAdapter() != null && cases.getAdapter().getCount() == 1);

        // A new issue needs a purpose rather than an open case.
        activity.findViewById(R.id.newCase).performClick();
        idle();
        set(activity, R.id.purposeField, "Visa for a new hire");
        bookOn(activity, 10, "09:00 AM");
        waitForMessage("Appointment booked successfully");
        // No payment service is started for an owner's booking.
        assertNull(shadowOf(activity).getNextStartedService());
        JSONObject booking = booking("03/10/2031", "A1");
        assertEquals("jdoe", booking.getString("username"));
        // The booking is in the client's name, with bookedBy recording the owner who made it.
        assertEquals("mgreen", booking.getString("bookedBy"));
    }

    @Test
    public void bookNamesTheFirstMissingOrWrongFieldInOrder() throws Exception {
        final BookAppointmentActivity activity = open("jdoe", BookAppointmentActivity.class);
        // Each Book click shows only the first failing check, so fields are fixed one at a time in
        // the screen's order: case, purpose, name, email present, country, phone present, date,
        // time, terms, email format, phone format.
        assertBookSays(activity, "Existing open case should not be empty");
        activity.findViewById(R.id.newCase).performClick();
        idle();
        assertBookSays(activity, "Purpose of Appointment should not be empty");
        set(activity, R.id.purposeField, "Work visa");
        set(activity, R.id.appointeeName, "");
        assertBookSays(activity, "Name should not be empty");
        set(activity, R.id.appointeeName, "John Doe");
        set(activity, R.id.appointeeEmailId, "");
        assertBookSays(activity, "Email Id should not be empty");
        set(activity, R.id.appointeeEmailId, "jdoe at example.com");
        assertBookSays(activity, "Please select country");
        country(activity, 2);
        idle();
        set(activity, R.id.appointeeTelephoneNumber, "");
        assertBookSays(activity, "Contact Number should not be empty");
        set(activity, R.id.appointeeTelephoneNumber, "call me");
        assertBookSays(activity, "Appointment Date should not be empty");
        pickDate(activity, 2031, 3, 11);
        Dialog slots = slots();
        // Done with no time chosen is refused with a message.
        slots.findViewById(R.id.done).performClick();
        assertEquals("Please choose a time slot", lastMessage());
        choose(slots, "11:00 AM");
        assertBookSays(activity, "Please check the Terms and service");
        ((CheckBox) activity.findViewById(R.id.terms)).setChecked(true);
        assertBookSays(activity, "Invalid email format");
        set(activity, R.id.appointeeEmailId, "jdoe@example.com");
        assertBookSays(activity, "Invalid contact number");
        set(activity, R.id.appointeeTelephoneNumber, "9876543210");
        activity.findViewById(R.id.book).performClick();
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Country position 2 gives +91, so the stored number is that code, a dash and the typed
        // digits.
        assertEquals("+91-9876543210", booking("03/11/2031", "A1").getString("appointeeTelephoneNumber"));
    }

    @Test
    public void noOpenCasesAndPastDaysAreRefused() throws Exception {
        BookAppointmentActivity activity = open("jdoe", BookAppointmentActivity.class);
        final AutoCompleteTextView cases = activity.findViewById(R.id.searchField);
        cases.setText("Green Card");
        // A search with no open case shows a toast and leaves the adapter empty rather than
        // absent.
        TestSupport.waitUntil(() -> "No opened cases available".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, cases.getAdapter().getCount());

        LocalDate yesterday = LocalDate.now().minusDays(1);
        pickDate(activity, yesterday.getYear(), yesterday.getMonthValue(), yesterday.getDayOfMonth());
        assertEquals("Please select current date or greater than current date.", lastMessage());
        // The refused date is not kept in the field.
        assertEquals("", text(activity, R.id.selectDate));
        // Today may still be chosen: without a case the screen then asks for one.
        activity = Robolectric.buildActivity(BookAppointmentActivity.class).setup().get();
        LocalDate today = LocalDate.now();
        pickDate(activity, today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        assertEquals("Select case or Attorney", lastMessage());
    }

    @Test
    public void eachDatePickIsTakenAClosedDayDropsTheChosenTimeAndAFailedBookingSaysSo() throws Exception {
        BookAppointmentActivity activity = open("jdoe", BookAppointmentActivity.class);
        activity.findViewById(R.id.newCase).performClick();
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(1);
        set(activity, R.id.purposeField, "Work visa");
        country(activity, 1);
        // With purpose, attorney and country set, the first pick is an open day with free times.
        pickDate(activity, 2031, 3, 13);
        choose(slots(), "10:00 AM");
        pickDate(activity, 2031, 3, 14); // a Friday: Ben Carter sits Tuesdays and Thursdays
        waitForMessage("Booking appointment is not allowed for the selected date");
        // The closed day dropped the time chosen for the earlier day, so Book now asks for a time
        // again.
        assertBookSays(activity, "Please choose a time slot");
        pickDate(activity, 2031, 3, 13);
        choose(slots(), "10:00 AM");
        ((CheckBox) activity.findViewById(R.id.terms)).setChecked(true);
        // Removing the session from the backend's data makes the request fail while every form
        // check passes.
        TestSupport.backend().data.getJSONObject("sessions").remove(new PreferenceStore(activity).getUserId());
        activity.findViewById(R.id.book).performClick();
        // The progress dialog is captured right after Book, so the test can check it is closed
        // once the failure is shown.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        waitForMessage("Failed to  book appointment");
        assertFalse(progress.isShowing());
    }

    @Test
    public void aSearchRowTappedWhileTheNextReplyIsParsedIsStillTheRowShown() throws Exception {
        BookAppointmentActivity member = open("jdoe", BookAppointmentActivity.class);
        final BookAppointmentActivity owner = open("mgreen", BookAppointmentActivity.class);
        List<Runnable> held = new ArrayList<Runnable>();
        // From here each AsyncTask's background work is queued in held rather than run, so the
        // test decides when each lookup and each parse happens.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // The member searches cases and the owner searches clients; both fields go through the
        // same steps.
        AutoCompleteTextView[] fields = {member.findViewById(R.id.searchField), owner.findViewById(R.id.clientSearchField)};
        String[] found = {"H-1B", "John"};
        for (int i = 0; i < fields.length; i++) {
            search(held, fields[i], found[i]);
            idle();
            search(held, fields[i], "Zed"); // finds nothing; until that is shown, a tap takes the row shown
            // Calling the listener here reaches the screen while its adapter still holds the first
            // search's rows.
            fields[i].getOnItemClickListener().onItemClick(null, null, 0, 0);
        }
        // Idling delivers the parsed replies to both screens.
        idle();
        // The task queued last comes from the owner's tap; running it fills the appointee from the
        // client the tap picked, which the wait checks.
        held.remove(held.size() - 1).run();
        TestSupport.waitUntil(() -> text(owner, R.id.appointeeName).equals("John Doe"));
    }

    /** Types the text into the search field and runs the lookup and the parsing of its reply, which is not yet shown. */
    private static void search(List<Runnable> held, AutoCompleteTextView field, String text) {
        field.setText(text);
        // Runs the oldest queued task, the lookup for the typed text.
        held.remove(0).run();
        // Idling delivers the reply, which queues its parsing.
        idle();
        // Runs the parsing; its result stays posted but unshown until the looper is idled again.
        held.remove(0).run();
    }

    @Test
    public void timeSlotsListTheAttorneysFreeTimesOfTheDayOrSayTheDayIsClosed() throws Exception {
        // Ben Carter sits Tuesdays and Thursdays; his 01:00 PM of this Thursday is booked.
        final ListView list = timeSlots("01/14/2027").findViewById(R.id.list);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        // Only free times are listed, in order; the booked afternoon time between them is left
        // out.
        assertEquals(2, list.getCount());
        assertEquals("10:00 AM", list.getItemAtPosition(0));
        assertEquals("04:00 PM", list.getItemAtPosition(1));
        // Two days later falls on neither sitting day, so instead of a list the closed-day message
        // appears.
        timeSlots("01/16/2027");
        waitForMessage("Booking appointment is not allowed for the selected date");
    }

    @Test
    public void anOwnersCalendarHasBothTabsOpensAnExistingCaseAndCallsOrMailsTheAppointee() throws Exception {
        CalendarActivity calendar = open("mgreen", CalendarActivity.class);
        TabLayout tabs = calendar.findViewById(R.id.tab_layout_events);
        // An owner sees two tabs, the second for MemberPlus bookings.
        assertEquals(2, tabs.getTabCount());
        assertEquals("MemberPlus", tabs.getTabAt(1).getText());
        ViewPager pager = calendar.findViewById(R.id.pagerevents);
        View scheduled = row(pager, R.id.myesqcalendarlist, "501");
        // Rows show the date and time joined by a comma and a space.
        assertEquals("01/12/2027, 10:00 AM", text(scheduled, R.id.appointmentDateTime));
        assertEquals("Ann Lawson", text(scheduled, R.id.appointmentWith));
        assertEquals("Existing Case", text(scheduled, R.id.purpose));
        // For this booking the view named for the case number shows the appointee's email; tapping
        // it below opens mail.
        assertEquals("jdoe@example.com", text(scheduled, R.id.existingCaseNumber));
        scheduled.findViewById(R.id.viewExisting).performClick();
        // Viewing the existing case fetches its details in the background and shows them in a
        // dialog.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.petitionValue) != null);
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("SR-5001", text(details, R.id.petitionValue));
        assertEquals("H-1B Extension", text(details, R.id.typeValue));

        // The beneficiary name opens the dialer with the appointee's number; ACTION_DIAL only
        // fills the number, it places no call.
        scheduled.findViewById(R.id.beneficiaryName).performClick();
        Intent dial = shadowOf(calendar).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getDataString().endsWith("5551230001"));
        scheduled.findViewById(R.id.existingCaseNumber).performClick();
        // The mail intent comes wrapped in a chooser, so the recipient is read from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(calendar).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("jdoe@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Moving the pager to the second page shows the MemberPlus list.
        pager.setCurrentItem(1);
        View booked = row(pager, R.id.mpcalendarlist, "503");
        assertEquals("01/13/2027, 09:00 AM", text(booked, R.id.appointmentDateTime));
        // The owner's rows show the call icon that a member's rows hide.
        assertEquals(View.VISIBLE, booked.findViewById(R.id.callimg).getVisibility());
    }

    @Test
    public void aMembersCalendarHasOnlyTheMyESQTabAndNoContactActions() throws Exception {
        CalendarActivity calendar = open("pbrown", CalendarActivity.class);
        // A member gets only one tab, with no MemberPlus list.
        assertEquals(1, ((TabLayout) calendar.findViewById(R.id.tab_layout_events)).getTabCount());
        View scheduled = row(calendar.findViewById(R.id.pagerevents), R.id.myesqcalendarlist, "502");
        assertEquals("Work visa for a new hire", text(scheduled, R.id.purpose));
        // Call and view-existing actions are hidden from a member.
        assertEquals(View.GONE, scheduled.findViewById(R.id.callimg).getVisibility());
        assertEquals(View.GONE, scheduled.findViewById(R.id.viewExisting).getVisibility());
    }

    @Test
    public void theCalendarsListsShownAgainHoldEachAppointmentOnceAndLeavingClosesTheirProgress() throws Exception {
        CalendarActivity calendar = open("mgreen", CalendarActivity.class);
        ViewPager pager = calendar.findViewById(R.id.pagerevents);
        int scheduled = list(pager, R.id.myesqcalendarlist).getCount(), booked = list(pager, R.id.mpcalendarlist).getCount();
        FragmentManager pages = calendar.getSupportFragmentManager();
        // The fragments are copied first so the loop does not walk a list the transactions change;
        // detaching and re-attaching each page rebuilds its views as when it is shown again.
        for (Fragment page : new ArrayList<Fragment>(pages.getFragments())) {
            pages.beginTransaction().detach(page).commitNow();
            pages.beginTransaction().attach(page).commitNow();
        }
        // The counts must match the first load, so rebuilt pages do not append rows twice.
        assertEquals(scheduled, list(pager, R.id.myesqcalendarlist).getCount());
        assertEquals(booked, list(pager, R.id.mpcalendarlist).getCount());

        // Left before its lists come, the screen closes their progress.
        ShadowPausedAsyncTask.overrideExecutor(request -> { });
        // Setup starts the list loads, whose background work never runs under the empty executor;
        // the screen is then paused, stopped and destroyed with no reply.
        Robolectric.buildActivity(CalendarActivity.class).setup().pause().stop().destroy();
        // Every dialog shown so far, progress ones included, must be closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }

    /** Books a new issue with Ben Carter on that day of March 2031; the checkout the app opens. */
    private Intent bookNewCase(final BookAppointmentActivity activity, int day, String time) throws Exception {
        activity.findViewById(R.id.newCase).performClick();
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(1);
        set(activity, R.id.purposeField, "Work visa for my spouse");
        bookOn(activity, day, time);
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // A paying member's new issue starts PayPalService before opening PaymentActivity, whose
        // intent is returned so the test can answer it.
        assertEquals(PayPalService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), checkout.getComponent().getClassName());
        return checkout;
    }

    /** Picks that day of March 2031 and the time, the first country, accepts the terms and books. */
    private void bookOn(BookAppointmentActivity activity, int day, String time) throws Exception {
        pickDate(activity, 2031, 3, day);
        choose(slots(), time);
        // Position 1 is the first country; with it the stored number starts +1-.
        country(activity, 1);
        ((CheckBox) activity.findViewById(R.id.terms)).setChecked(true);
        activity.findViewById(R.id.book).performClick();
    }

    /** Opens the date picker from the date field and sets the day (month 1-12). */
    private void pickDate(BookAppointmentActivity activity, int year, int month, int day) {
        activity.findViewById(R.id.selectDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so month 3 is passed as 2.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picked date's handling run, which may open the time list or show a
        // message.
        idle();
    }

    /** The list of free times the picked day opens. */
    private Dialog slots() throws Exception {
        // Picking a date fetches the free times in the background; the dialog holding the list
        // appears afterwards.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses the time and closes the list with Done. */
    private void choose(Dialog slots, String time) {
        ListView list = slots.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Every row equal to the time is clicked; if none matches nothing is selected and Done
            // then complains.
            if (time.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, 0);
        }
        slots.findViewById(R.id.done).performClick();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static void set(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void country(Activity activity, int position) {
        ((Spinner) activity.findViewById(R.id.spinnerCountries)).setSelection(position);
    }

    private static String lastMessage() {
        // Reads the latest alert dialog's message, whichever screen showed it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBookSays(BookAppointmentActivity activity, String message) {
        activity.findViewById(R.id.book).performClick();
        assertEquals(message, lastMessage());
    }

    private AlertDialog waitForMessage(String message) throws Exception {
        idle();
        // ProgressDialog is itself an AlertDialog, so the wait lasts until the latest alert is no
        // longer a progress dialog.
        TestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(message, lastMessage());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The stand-in's booking on that day with that attorney. */
    private JSONObject booking(String date, String attorneyId) throws Exception {
        // Reads the live array, so a later change to a booking shows in the object returned.
        JSONArray all = TestSupport.backend().data.getJSONArray("appointments");
        for (int i = 0; i < all.length(); i++) {
            JSONObject booking = all.getJSONObject(i);
            if (booking.getString("date").equals(date) && booking.getString("attorneyId").equals(attorneyId)) return booking;
        }
        throw new AssertionError("no booking on " + date);
    }

    /** The time slots screen, given the query for Ben Carter's free times on that date. */
    private TimeSlotsActivity timeSlots(String date) throws Exception {
        // TimeSlotsActivity takes its whole query in the url extra; the session id and date are
        // URL-encoded, so a date's slashes go as %2F.
        String query = "sid=" + URLEncoder.encode(TestSupport.backend().openSession("jdoe"), "UTF-8") + "&ds=myesq"
                + "&appointmentDate=" + URLEncoder.encode(date, "UTF-8") + "&appointmentWithAttorney=A2";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeSlotsActivity.class).putExtra("url", query);
        return Robolectric.buildActivity(TimeSlotsActivity.class, intent).setup().get();
    }

    /** The calendar list with that id, once it is filled. */
    private ListView list(View pages, int listId) throws Exception {
        final ListView list = pages.findViewById(listId);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    /** The row of the calendar list showing the booking with that id, once the list is filled. */
    private View row(View pages, int listId, String bookingId) throws Exception {
        ListView list = list(pages, listId);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Booking ids are matched against each Applicant item's getBirthDate value, which is
            // where the calendar list keeps them; getView with no recycled view builds a fresh
            // row.
            if (bookingId.equals(((Applicant) adapter.getItem(i)).getBirthDate())) return adapter.getView(i, null, list);
        }
        throw new AssertionError("no row for " + bookingId);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
