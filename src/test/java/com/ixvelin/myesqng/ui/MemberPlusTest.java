/*
 * Covers the MemberPlus subscriber screens against a backend from TestSupport. signIn and
 * memberPlus write the preferences that the app's two logins leave behind. Other helpers wait for
 * started activities, press dialog buttons, fill in and submit the booking form through the date
 * picker and the time-slot dialog, and open payment histories and scroll them to load more pages.
 * The tests cover the storage-permission gate on the dashboard's MemberPlus button, the MemberPlus
 * dashboard's details and appointment count, the profile, free and PayPal-paid bookings, history
 * paging and invoice downloads, and failed or timed-out sessions. The shared state is the
 * application object, which also holds the loaded user details, together with its preferences.
 * Each helper sets these before it builds the activity that reads them.
 */
package com.ixvelin.myesqng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TestSupport;
import com.ixvelin.myesqng.backend.Backend;
import com.ixvelin.myesqng.domain.Document2;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.util.HttpHelper;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The subscriber (MemberPlus) screens, from the Dashboard's MemberPlus login on. */
@RunWith(RobolectricTestRunner.class)
public class MemberPlusTest {

    /**
     * This is the only permission the MemberPlus login asks for. answer() reports results for it
     * under request code 100.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The Robolectric application is cast to UserDetails. Screens store the details they fetch on
     * it, so tests read and reset those details here.
     */
    private final UserDetails user = (UserDetails) RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(user);
    private Backend backend;
    /**
     * Counts the AsyncTasks that pass through the overridden executor in one test. Comparing the
     * count before and after a scroll shows whether a request was sent.
     */
    private int requests;

    /** The member's credentials and session as LoginActivity stores them. */
    private void signIn(String username) throws Exception {
        // The backend is fetched again on every sign-in, and the user's password is then read from
        // its stored users.
        backend = TestSupport.backend();
        prefs.setUserName(username);
        prefs.setPassword(backend.user(username).getString("password"));
        // The user id preference holds a newly opened session of this user.
        prefs.setUserId(backend.openSession(username));
        prefs.setDs("myesq");
    }

    /** Adds the MemberPlus session the Dashboard's MemberPlus login stores. */
    private void memberPlus(String username) throws Exception {
        signIn(username);
        // A second, separate session is opened for MemberPlus, so the MemberPlus ids never share
        // the plain login's session.
        prefs.setMuserId(backend.openSession(username));
        prefs.setMds("myesq");
    }

    /** The screen the app started last (started intents are kept newest first). */
    private String started(Activity activity) throws Exception {
        // The wait holds until the newest recorded start names a component. The intent is then
        // consumed, so the next call sees the next start.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null && shadowOf(activity).peekNextStartedActivity().getComponent() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }



    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for the dialog with the message, then presses its positive button. */
    private void confirm(String message) throws Exception {
        // Matching the message tells the expected dialog apart from earlier ones, such as a
        // progress dialog or a previous result.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        grant(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void grant(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the button posted, such as starting an activity or queueing a request,
        // before the test continues.
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog clickMemberPlus(DashboardActivity dashboard) {
        dashboard.findViewById(R.id.headerMemberPlus).performClick();
        // This is null when the click requested the permission without showing a dialog, as with
        // the first click in theStorageRequestBranches.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void answer(DashboardActivity dashboard, int result) {
        // The results 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED. Code
        // 100 matches the request code asserted in theStorageRequestBranches.
        dashboard.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[]{result});
    }

    @Test
    public void grantedStorageLogsInToMemberPlusAndSavesItsSession() throws Exception {
        signIn("jdoe");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        clickMemberPlus(dashboard);
        assertEquals(STORAGE, shadowOf(dashboard).getLastRequestedPermission().requestedPermissions[0]);
        // Granting through the shadow before answering makes any later permission check agree with
        // the reported result.
        shadowOf(user).grantPermissions(STORAGE);
        answer(dashboard, 0);
        assertEquals(MemberPlusDashboardActivity.class.getName(), started(dashboard));
        // The new MemberPlus user id is a backend session that belongs to the same user.
        assertEquals("jdoe", backend.data.getJSONObject("sessions").getJSONObject(prefs.getMuserId()).getString("username"));
        assertEquals("myesq", prefs.getMds());
    }

    @Test
    public void aRefusedMemberPlusLoginReopensTheDashboard() throws Exception {
        // With storage already granted, the click logs in to MemberPlus at once, without asking
        // for the permission.
        shadowOf(user).grantPermissions(STORAGE);
        signIn("pbrown"); // a member without a MemberPlus profile
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        clickMemberPlus(dashboard);
        assertEquals(DashboardActivity.class.getName(), started(dashboard));
        // A refused MemberPlus login saves no MemberPlus session, so the id stays null.
        assertNull(prefs.getMuserId());
    }

    @Test
    public void theStorageRequestBranches() throws Exception {
        shadowOf(user).denyPermissions(STORAGE);
        signIn("jdoe");
        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = screen.get();
        // The first click asks plainly; refused for good, it says so.
        assertNull(clickMemberPlus(dashboard));
        assertEquals(100, shadowOf(dashboard).getLastRequestedPermission().requestCode);
        // Denied with no rationale requested, the dashboard only shows a toast.
        answer(dashboard, -1);
        assertEquals("Unable to get Permission", ShadowToast.getTextOfLatestToast());
        // A later click leads to the app's settings; back from there with storage granted, it logs in.
        grant(clickMemberPlus(dashboard));
        // The settings screen is started for a result. Its action and package URI are joined into
        // one string so that one assertion checks both.
        Intent settings = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.ixvelin.myesqng", settings.getAction() + " " + settings.getData());
        // Clearing the recorded starts means started() below sees only what follows the return
        // from settings.
        shadowOf(dashboard).clearNextStartedActivities();
        shadowOf(user).grantPermissions(STORAGE);
        screen.pause();
        // The screen is paused before the result arrives, as when returning from another activity.
        // The resume that follows is what triggers the login.
        shadowOf(dashboard).receiveResult(settings, 0, null);
        // It logs in once: neither that return nor a later one logs in again.
        screen.resume().pause().resume();
        AtomicBoolean done = new AtomicBoolean();
        // Same marker task as in DashboardActivityTest: it runs only after every task queued
        // earlier on the serial executor.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        TestSupport.waitUntil(done::get);
        assertEquals(MemberPlusDashboardActivity.class.getName(), started(dashboard));
        // Nothing more was started, so the extra pause and resume did not log in a second time.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // Where the platform asks for a rationale, the dialog explains and Grant asks again.
        shadowOf(user).denyPermissions(STORAGE);
        // With the rationale flag set, the click shows an explanation dialog instead of asking at
        // once. Its positive button then requests again with code 100.
        shadowOf(user.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        grant(clickMemberPlus(again));
        assertEquals(100, shadowOf(again).getLastRequestedPermission().requestCode);
    }

    /** The MemberPlus dashboard, once its appointment count has come. */
    private MemberPlusDashboardActivity dashboard(String username) throws Exception {
        memberPlus(username);
        // Clearing the count first means the wait below ends only on the count this dashboard
        // fetched, not on one left over from earlier.
        user.setAppointmentCount(null);
        MemberPlusDashboardActivity dashboard = Robolectric.buildActivity(MemberPlusDashboardActivity.class).setup().get();
        TestSupport.waitUntil(() -> user.getAppointmentCount() != null);
        return dashboard;
    }

    private int count(String username) throws Exception {
        dashboard(username);
        // The count is held as a String on the application, so it is parsed here.
        return Integer.parseInt(user.getAppointmentCount());
    }

    /** A call of jdoe's on a past date, stored by the stand-in directly (the app books no past dates). */
    private void bookPastCall(String date) throws Exception {
        // The booking is posted as JSON with a fresh session of the individual fixture user and a
        // chosen attorney and time.
        JSONObject booking = new JSONObject().put("sid", backend.openSession("jdoe")).put("ds", "myesq").put("strAppointmentDate", date)
                .put("appointmentWithAttorney", "A1").put("time", "09-00_AM");
        // The backend must answer with result "success", otherwise the test stops here.
        assertEquals("success", new JSONObject(HttpHelper.postJson(booking, user.getString(R.string.MEMBERPLUS_APPOINTMENTS_BOOK))).getString("result"));
    }

    @Test
    public void theMemberPlusDashboardStoresTheDetailsAndCountAndEachTileOpensItsScreen() throws Exception {
        MemberPlusDashboardActivity dashboard = dashboard("jdoe");
        // The name and both subscription dates are joined so that one assertion checks all three
        // stored values.
        assertEquals("John Doe 2026-06-15 2027-06-15", user.getFullName() + " " + user.getSubscriptionOnDate() + " " + user.getSubscriptionEndDate());
        // The two arrays are parallel: tiles[i] must start screens[i].
        int[] tiles = {R.id.myProfileLayout, R.id.appLayout, R.id.articleLayout, R.id.payLayout};
        Class<?>[] screens = {MyProfileActivity.class, MemberPlusCalendarActivity.class, ArticlesActivity.class, PaymentsHistoryActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            dashboard.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), started(dashboard));
        }
    }

    @Test
    public void anIndividualCountsTheCallsWithinTheSubscriptionAnOwnerAllTheyCanSee() throws Exception {
        // Both counts are taken before booking, so the checks below are relative to whatever the
        // fixtures already hold.
        int individual = count("jdoe"), owner = count("mgreen");
        // jdoe (mgreen's client) subscribed from 2026-06-15, mgreen from 2026-10-01.
        bookPastCall("05/04/2026");
        bookPastCall("07/06/2026");
        // Worked through: the first booking's date falls before the individual's subscription
        // start, so only the second one counts for them (+1). The owner counts both (+2).
        assertEquals(individual + 1, count("jdoe"));
        assertEquals(owner + 2, count("mgreen"));
    }

    /** My profile as the MemberPlus dashboard's tile opens it. */
    private View profile(String username) throws Exception {
        MemberPlusDashboardActivity dashboard = dashboard(username);
        dashboard.findViewById(R.id.myProfileLayout).performClick();
        // The intent the tile started is passed to the built activity, so any extras the dashboard
        // set reach the profile.
        Activity profile = Robolectric.buildActivity(MyProfileActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        return profile.getWindow().getDecorView();
    }

    @Test
    public void theProfileShowsTheDetailsAndTheRoundedImage() throws Exception {
        View profile = profile("jdoe");
        // The five value fields are joined so that a single assertion checks them all.
        assertEquals("John jdoe 1988-04-12 H-1B 2029-06-30", text(profile, R.id.fName) + " " + text(profile, R.id.userNamevalue) + " "
                + text(profile, R.id.dobvalue) + " " + text(profile, R.id.immiStatusvalue) + " " + text(profile, R.id.passportvalue));
        assertEquals("Subscription Charge: 19.99per month", text(profile, R.id.subscriptionCharge));
        assertEquals("Validity till: 2027-06-15", text(profile, R.id.validTill));
        ImageView image = (ImageView) profile.findViewById(R.id.profileImage);
        // The layout's placeholder stays until the stand-in's 48px image, drawn through the oval
        // mask onto a new bitmap, replaces it (this host paints no pixels).
        TestSupport.waitUntil(() -> !shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription().contains("usericon"));
        String drawn = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription();
        // The bitmap's description records how the image was drawn, which is how the test shows
        // the 48 by 48 image reached the view.
        assertTrue(drawn, drawn.contains("Bitmap at (0,0) with height=48 and width=48"));
    }

    @Test
    public void onlyAnIndividualSeesTheImmigrationAndSubscriptionFields() throws Exception {
        View profile = profile("mgreen");
        assertEquals("Mary", text(profile, R.id.firstNamevalue));
        // These three views hold the individual-only fields and must be GONE for an Owner.
        for (int id : new int[]{R.id.bottomLayout, R.id.viewbelowdob, R.id.validityDetails}) {
            assertEquals(View.GONE, profile.findViewById(id).getVisibility());
        }
    }

    /** jdoe's MemberPlus calendar, with what the MemberPlus dashboard stores. */
    private MemberPlusCalendarActivity calendar(String callsUsed) throws Exception {
        signIn("jdoe");
        user.setUserType("Individual");
        user.setFullName("John Doe");
        user.setEmail("jdoe@example.com");
        user.setPhone("5551230001");
        // These are the values the MemberPlus dashboard would have stored, so the calendar opens
        // without it. The calls-used string decides whether a booking is free.
        user.setAppointmentCount(callsUsed);
        MemberPlusCalendarActivity calendar = Robolectric.buildActivity(MemberPlusCalendarActivity.class).setup().get();
        ListView list = (ListView) calendar.findViewById(R.id.mpcalendarlist);
        // The adapter is set only once the calls have loaded.
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        return calendar;
    }

    /** From the calendar's menu, books a call on the date (MM/dd/yyyy), first attorney, first free time. */
    private MemberPlusBookAppointment book(MemberPlusCalendarActivity calendar, String date) throws Exception {
        MemberPlusBookAppointment booking = fill(calendar, date);
        booking.findViewById(R.id.memPlus_submit).performClick();
        return booking;
    }

    /** The calendar menu's booking screen filled in as book() does, up to the submit. */
    private MemberPlusBookAppointment fill(MemberPlusCalendarActivity calendar, String date) throws Exception {
        // A RoboMenu lets the options menu be created and an item selected without a real action
        // bar.
        Menu menu = new RoboMenu(calendar);
        calendar.onCreateOptionsMenu(menu);
        calendar.onOptionsItemSelected(menu.findItem(R.id.action_call));
        MemberPlusBookAppointment booking = Robolectric.buildActivity(MemberPlusBookAppointment.class,
                shadowOf(calendar).getNextStartedActivity()).setup().get();
        Spinner attorneys = (Spinner) booking.findViewById(R.id.attorneySpinner);
        // Attorneys load in the background, and the spinner gets its adapter only when they
        // arrive.
        TestSupport.waitUntil(() -> attorneys.getAdapter() != null);
        ((Spinner) booking.findViewById(R.id.memplusCountries)).setSelection(1);
        // Idling lets the country selection's posted callbacks run before the phone number is
        // typed.
        ShadowLooper.idleMainLooper();
        ((EditText) booking.findViewById(R.id.memplusPhoneValue)).setText("555-123-0001");
        ((EditText) booking.findViewById(R.id.memplusPurposeValue)).setText("Visa question");
        pick(booking, date);
        ((CheckBox) booking.findViewById(R.id.memplus_terms)).setChecked(true);
        return booking;
    }

    /** Picks the date (MM/dd/yyyy) and its first free time. */
    private void pick(MemberPlusBookAppointment booking, String date) throws Exception {
        booking.findViewById(R.id.selectDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] day = date.split("/");
        // DatePicker months are zero-based, so the MM part is reduced by one. For example,
        // 03/04/2031 becomes updateDate(2031, 2, 4).
        picker.updateDate(Integer.parseInt(day[2]), Integer.parseInt(day[0]) - 1, Integer.parseInt(day[1]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time-slot dialog appears only after the picked date's slots are fetched. The list it
        // contains identifies it among the dialogs.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        Dialog slots = ShadowDialog.getLatestDialog();
        ((ListView) slots.findViewById(R.id.list)).performItemClick(null, 0, 0);
        slots.findViewById(R.id.done).performClick();
    }

    /** The latest subscriber's call the stand-in stored on the date. */
    private JSONObject stored(String date) {
        JSONArray bookings = backend.data.optJSONArray("appointments");
        // The loop walks backwards so that the newest matching booking wins when a date was booked
        // more than once. Only bookings with project "MemberPlus" count.
        for (int i = bookings.length() - 1; i >= 0; i--) {
            JSONObject booking = bookings.optJSONObject(i);
            if (date.equals(booking.optString("date")) && "MemberPlus".equals(booking.optString("project"))) return booking;
        }
        return null;
    }

    @Test
    public void theCalendarListsTheCallsAndItsMenuBooksAFreeOne() throws Exception {
        MemberPlusCalendarActivity calendar = calendar("1");
        ListView list = (ListView) calendar.findViewById(R.id.mpcalendarlist);
        String rows = "";
        for (int i = 0; i < list.getCount(); i++) {
            // getView builds every row, including rows that are not on screen, so the whole list
            // is read.
            View row = list.getAdapter().getView(i, null, list);
            rows += text(row, R.id.appointmentDateTime) + " " + text(row, R.id.appointmentWith) + " " + text(row, R.id.purpose) + ";";
        }
        // The joined rows are passed as the failure message, so a failing run shows what the list
        // actually held.
        assertTrue(rows, rows.contains("01/13/2027, 09:00 AM Ann Lawson H-1B cap season opens;"));

        MemberPlusBookAppointment booking = book(calendar, "03/04/2031");
        // With one call used, the title shows 3 available, so the free allowance is four (4 - 1 =
        // 3).
        assertEquals(" 3 Calls Available", booking.getActionBar().getTitle());
        confirm("Appointment booked successfully");
        JSONObject stored = stored("03/04/2031");
        // The number is stored with the +1 code of the country chosen in fill(), and the attorney
        // is the first one in the spinner.
        assertEquals("jdoe A1 Visa question +1-555-123-0001", stored.getString("username") + " " + stored.getString("attorneyId") + " "
                + stored.getString("purpose") + " " + stored.getString("appointeeTelephoneNumber"));
        // After a successful booking, the booking screen returns to the MemberPlus dashboard.
        assertEquals(MemberPlusDashboardActivity.class.getName(), started(booking));
    }

    @Test
    public void pastTheFourFreeCallsTheBookingIsPaidWithPayPal() throws Exception {
        // Four calls used leaves 4 - 4 = 0 free calls, so submitting opens checkout for a result
        // with request code 1 instead of booking directly.
        MemberPlusBookAppointment booking = book(calendar("4"), "03/05/2031");
        TestSupport.waitUntil(() -> shadowOf(booking).peekNextStartedActivityForResult().requestCode == 1);
        Intent checkout = shadowOf(booking).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), checkout.getComponent().getClassName());
        // Paid: the confirmation is reported and the stand-in records the attorney's fee as paid.
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        // The SDK's constructors are not public, so reflection with setAccessible builds the
        // confirmation a checkout would return.
        proof.setAccessible(true);
        confirmation.setAccessible(true);
        String transaction = "PAY-" + System.nanoTime();
        // The confirmation carries the payment the checkout intent was given, so the reported
        // amount is the one the app requested.
        shadowOf(booking).receiveResult(checkout, Activity.RESULT_OK, new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation", confirmation.newInstance(
                "live", checkout.getParcelableExtra("com.paypal.android.sdk.payment"), proof.newInstance("approved", transaction, "2026-12-15T10:00:00Z", "sale", "T1"))));
        confirm("Appointment booked successfully");
        assertEquals("Paid", stored("03/05/2031").getString("status"));
        JSONArray payments = backend.data.getJSONObject("payments").getJSONArray("jdoe");
        JSONObject payment = payments.getJSONObject(payments.length() - 1);
        // The amount and the unique transaction id are checked together on the newest payment
        // recorded for the user.
        assertEquals("50.00 " + transaction, payment.getString("amount") + " " + payment.getString("transaction"));
    }

    @Test
    public void aSecondDateIsTakenAndAFailedBookingOrATimedOutScreenIsSaid() throws Exception {
        MemberPlusBookAppointment booking = fill(calendar("1"), "03/06/2031");
        pick(booking, "03/07/2031");
        // Picking a second date replaces the first one: the field now starts with the later date.
        assertTrue(text(booking.getWindow().getDecorView(), R.id.selectDate).startsWith("03/07/2031 ,"));
        // Removing the plain login session from the backend makes the submit fail.
        backend.data.getJSONObject("sessions").remove(prefs.getUserId());
        booking.findViewById(R.id.memPlus_submit).performClick();
        // The progress dialog is captured before the failure dialog appears, so its dismissal can
        // be checked afterwards.
        Dialog progress = ShadowDialog.getLatestDialog();
        confirm("Failed to  book appointment");
        assertFalse(progress.isShowing());
        // A new booking screen opened with the fromModule extra, while the session is still
        // removed, reports a timeout as it loads.
        Robolectric.buildActivity(MemberPlusBookAppointment.class, new Intent().putExtra("fromModule", "Appointments")).setup();
        confirm("Session timed out.Please login again");
    }

    /** Opens one history from the payments screen. */
    private ListView history(String username, String userType, int row) throws Exception {
        memberPlus(username);
        // The user type is set directly, and the history screens show rows according to it.
        user.setUserType(userType);
        Activity payments = Robolectric.buildActivity(PaymentsHistoryActivity.class).setup().get();
        payments.findViewById(row).performClick();
        TestSupport.waitUntil(() -> shadowOf(payments).peekNextStartedActivity() != null);
        Intent next = shadowOf(payments).getNextStartedActivity();
        // The history class is read from the started intent, so one helper serves both histories.
        Activity history = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        return (ListView) history.findViewById(R.id.listitems);
    }

    /** Scrolls to the last row and settles there, as a fling to the end does. */
    private void scrollToEnd(ListView list) throws Exception {
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        // The screen's scroll listener is read from the list's private mOnScrollListener field and
        // told that the scroll is idle at the last row. That idle callback is what asks for the
        // next page.
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(list, "mOnScrollListener").onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private View row(ListView list, int position) {
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        // Child indexes count from the first visible row, so the position is offset by
        // getFirstVisiblePosition after the selection brings the row on screen.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Checks each row against its stored payment (invoice button only with an invoice); returns the rows' positions. */
    private Map<String, Integer> rows(ListView list, String username) throws Exception {
        Map<String, Integer> positions = new HashMap<String, Integer>();
        // Rows are matched to stored payments by transaction number, so the list's order does not
        // matter.
        JSONArray stored = backend.data.getJSONObject("payments").getJSONArray(username);
        for (int position = 0; position < list.getCount(); position++) {
            View row = row(list, position);
            for (int i = 0; i < stored.length(); i++) {
                JSONObject payment = stored.getJSONObject(i);
                if (payment.getString("transaction").equals(text(row, R.id.transactionNumberValue))) {
                    positions.put(payment.getString("transaction"), position);
                    assertEquals(payment.getString("date"), text(row, R.id.paymentsDateValue));
                    // invoice defaults to true when the key is absent. Both invoice views must be
                    // visible exactly when the payment has an invoice.
                    assertEquals(payment.getString("transaction"), payment.optBoolean("invoice", true), row.findViewById(R.id.LinearLayout5).getVisibility()
                            == View.VISIBLE && row.findViewById(R.id.invoiceValueLayout).getVisibility() == View.VISIBLE);
                }
            }
        }
        return positions;
    }

    @Test
    public void theSubscriptionHistoryPagesOnScroll() throws Exception {
        ListView list = history("jdoe", "Individual", R.id.subscriptionLayout);
        // The subscription details sit outside the rows, so they are read from the list's root
        // view.
        View details = list.getRootView();
        assertEquals("I-8KXW2M4T 2027-01-15", text(details, R.id.subnumberValue) + " " + text(details, R.id.nextbillingValue));
        assertEquals(6, list.getCount());
        scrollToEnd(list);
        // The first page holds six rows. Scrolling to the end loads one more, making seven.
        TestSupport.waitUntil(() -> list.getCount() == 7);
        // The row is found through its transaction's position, and the amount is shown with a
        // dollar sign.
        assertEquals("$19.99", text(row(list, rows(list, "jdoe").get("TX0615A")), R.id.amountValue));
    }

    @Test
    public void theAppointmentHistoryShowsThePayersPagesOnlyUpToTheCountAndDownloadsAnInvoice() throws Exception {
        // Every AsyncTask executed is counted before being handed to the real thread pool.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            requests++;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        ListView list = history("mgreen", "Owner", R.id.appointmentsLayout);
        int total = 0;
        JSONArray stored = backend.data.getJSONObject("payments").getJSONArray("mgreen");
        for (int i = 0; i < stored.length(); i++) {
            // total is the number of the owner's stored payments made against an Appointment.
            if ("Appointment".equals(stored.getJSONObject(i).getString("against"))) total++;
        }
        assertEquals(6, list.getCount());
        // Pages keep loading until the list holds all of them. Each pass waits for the count to
        // grow past what it was.
        while (list.getCount() < total) {
            int loaded = list.getCount();
            scrollToEnd(list);
            TestSupport.waitUntil(() -> list.getCount() > loaded);
        }
        int sent = requests;
        scrollToEnd(list);
        ShadowLooper.idleMainLooper();
        // Once everything is loaded, another scroll to the end sends no request, so the count
        // stays unchanged.
        assertEquals(sent, requests);
        assertEquals(total, list.getCount());
        View paidByClient = row(list, rows(list, "mgreen").get("TX1208Q"));
        // A row paid by a client shows the payer's name and the appointment number.
        assertEquals("Paul Brown APT-4005", text(paidByClient, R.id.paymentsFromValue) + " " + text(paidByClient, R.id.appNoValue));
        paidByClient.findViewById(R.id.invoiceValue).performClick();
        TestSupport.waitUntil(() -> "Download Completed".equals(ShadowToast.getTextOfLatestToast()));
        File invoice = new File(Environment.getExternalStorageDirectory(), "Invoice_532.pdf");
        // The file is read as ISO-8859-1, which maps every byte to one character, so the text
        // inside the PDF can be searched.
        assertTrue(new String(Files.readAllBytes(invoice.toPath()), StandardCharsets.ISO_8859_1).contains("Paid by: Paul Brown"));
    }

    @Test
    public void aFailedStatusIsShown() throws Exception {
        // The backend is reset without a sign-in, and only MemberPlus preferences are set, using
        // an id the backend never issued.
        TestSupport.backend();
        prefs.setMuserId("expired");
        prefs.setMds("myesq");
        Activity payments = Robolectric.buildActivity(PaymentsHistoryActivity.class).setup().get();
        payments.findViewById(R.id.appointmentsLayout).performClick();
        // The failure dialog is the support library's AlertDialog, which ShadowAlertDialog does
        // not track. Its message is therefore read from the android.R.id.message view.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("Session timed out.Please login again", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void eachHistoryAsksOnceForThePageItAwaitsAndSaysWhenAnInvoiceIsNotSaved() throws Exception {
        String[] users = {"jdoe", "mgreen"}, types = {"Individual", "Owner"};
        int[] histories = {R.id.subscriptionLayout, R.id.appointmentsLayout};
        for (int h = 0; h < 2; h++) {
            ListView list = history(users[h], types[h], histories[h]);
            List<Runnable> pages = new ArrayList<Runnable>();
            // The capturing executor holds tasks without running them. Two scrolls while the first
            // page is still pending must therefore queue only one request.
            ShadowPausedAsyncTask.overrideExecutor(pages::add);
            scrollToEnd(list);
            scrollToEnd(list);
            assertEquals(1, pages.size());
            ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The real executor is restored before the captured page runs, so any tasks that page
            // starts also run.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(pages.get(0));
            TestSupport.waitUntil(() -> list.getCount() == 7);
            // A folder where the invoice would be saved: the download fails and says so.
            new File(Environment.getExternalStorageDirectory(), ((Document2) list.getItemAtPosition(0)).getDescription()).mkdirs();
            // Resetting means the count of 1 covers only this download's toast.
            ShadowToast.reset();
            row(list, 0).findViewById(R.id.invoiceValue).performClick();
            TestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 1);
            assertEquals("Download Failed", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aProfileWhoseDetailsDidNotLoadOpensWithoutTheIndividualFields() throws Exception {
        signIn("jdoe");
        prefs.setMuserId("expired");
        prefs.setMds("myesq");
        MemberPlusDashboardActivity dashboard = Robolectric.buildActivity(MemberPlusDashboardActivity.class).setup().get();
        // With an unknown MemberPlus session the details request still produces a response.
        // Waiting for it ensures the profile opens after the failed details load.
        TestSupport.waitUntil(() -> dashboard.userDetailsResponse != null);
        dashboard.findViewById(R.id.myProfileLayout).performClick();
        Activity profile = Robolectric.buildActivity(MyProfileActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, profile.findViewById(R.id.bottomLayout).getVisibility());
    }
}
