/*
 * Robolectric tests drive the petitions screen against the test backend from TestSupport. Each
 * test stores a session in PreferenceStore, opens the Dashboard, follows its petitions tile to the
 * started intent and builds the screen from that intent. Helpers wait on the screen's own state
 * (requestId, requestQueue, a row's detailsLoaded, the share dialog) rather than fixed delays, so
 * list, paging, search, detail and share flows are asserted only once their requests have settled.
 * The TaskQueue singleton is reset before every test. storedFile reads the backend data back to
 * confirm that share and unshare changes were stored.
 */
package com.ixvelin.myesqng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelin.myesqng.PetitionAdapter;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TestSupport;
import com.ixvelin.myesqng.backend.Backend;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.util.TaskQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner supplies a simulated Android runtime, so activities, views, dialogs,
 * toasts and connectivity can be driven and inspected in a plain JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class PetitionsActivityTest {

    @Before
    public void idleQueue() {
        // The queue outlives each test: start from an idle one.
        TaskQueue.getInstance().tasks.clear();
        // The pending tasks are cleared before onTaskFinished is called, so that call finds
        // nothing left over from an earlier test to move on to.
        TaskQueue.getInstance().onTaskFinished();
    }

    /** Logs the user in, opens the Dashboard and its Petitions tile, and starts that screen. */
    private PetitionsActivity open(String username) throws Exception {
        Backend backend = TestSupport.backend();
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        // The preferences are filled before any activity is built, so the Dashboard set up below
        // starts with this user's name, the session id returned by openSession and the backend's
        // ds value.
        prefs.setUserName(username);
        prefs.setUserId(backend.openSession(username));
        prefs.setDs(backend.user(username).getString("ds"));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The application object itself serves as UserDetails; a non-null user type marks the
        // Dashboard's user lookup as done, and the tile is clicked only after that.
        UserDetails details = (UserDetails) RuntimeEnvironment.getApplication();
        TestSupport.waitUntil(() -> details.getUserType() != null);
        dashboard.findViewById(R.id.petitonsDisplay).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // Checking the started component proves that the tile leads to the petitions screen;
        // building from that same intent hands the screen whatever the Dashboard put in it.
        assertEquals(PetitionsActivity.class.getName(), intent.getComponent().getClassName());
        return listed(Robolectric.buildActivity(PetitionsActivity.class, intent).setup().get());
    }

    /** Waits until the newest list request has been answered. */
    private PetitionsActivity listed(final PetitionsActivity screen) throws Exception {
        // Both must hold: requestId returns to -1 once the newest list answer has been handled,
        // and an empty requestQueue means no detail request is still waiting, so the screen is
        // settled.
        TestSupport.waitUntil(() -> screen.requestId == -1 && screen.requestQueue.tasks.isEmpty());
        return screen;
    }

    /** Expands the row at the position and waits for its details. */
    private View expand(PetitionsActivity screen, int position) throws Exception {
        final PetitionAdapter.PetitionViewHolder row =
                (PetitionAdapter.PetitionViewHolder) screen.petitionsList.findViewHolderForAdapterPosition(position);
        row.itemView.findViewById(R.id.petitionItemWrapper).performClick();
        // Status, steps and files go through the queue one at a time.
        assertEquals(2, screen.requestQueue.tasks.size());
        TestSupport.waitUntil(() -> row.detailsLoaded);
        return row.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View view, int id) {
        // The shadow reports the resource id the drawable was inflated from, so icons are compared
        // as R.drawable ids rather than as bitmaps.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int color(int id) {
        // The colour resource is resolved to its int value so it can be compared with
        // TextView.getCurrentTextColor.
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    /**
     * Scans lawOfficeFiles across every petition in the backend's data for the given path and
     * returns that live JSON object, so changes made through the backend are visible; a missing
     * path yields null.
     */
    private static JSONObject storedFile(String path) throws Exception {
        JSONArray petitions = TestSupport.backend().data.getJSONArray("petitions");
        for (int i = 0; i < petitions.length(); i++) {
            JSONArray files = petitions.getJSONObject(i).getJSONArray("lawOfficeFiles");
            for (int j = 0; j < files.length(); j++) {
                if (files.getJSONObject(j).getString("path").equals(path)) return files.getJSONObject(j);
            }
        }
        return null;
    }

    @Test
    public void theListPagesOnScrollingToItsEndSearchesAndShowsAll() throws Exception {
        PetitionsActivity screen = open("mgreen");
        // The first page holds 6 of the 7 petitions; scrolling far past any content height reaches
        // the end of the list and loads the seventh.
        assertEquals("6 of 7", screen.countLabel.getText().toString());
        screen.scrollWrapper.scrollTo(0, 100000);
        listed(screen);
        assertEquals("7 of 7", screen.countLabel.getText().toString());
        assertEquals("Tom Weber of Green Logistics", screen.petitions.get(6).getTitle());
        // At the total, scrolling to the end again asks for nothing more.
        screen.scrollWrapper.scrollTo(0, 0);
        screen.scrollWrapper.scrollTo(0, 100000);
        listed(screen);
        assertEquals("7 of 7", screen.countLabel.getText().toString());

        // Setting the search text alone starts the search; no button is clicked.
        screen.searchInput.setText("novak");
        listed(screen);
        assertEquals("1 of 1", screen.countLabel.getText().toString());
        assertEquals("Lena Novak of Green Logistics", screen.petitions.get(0).getTitle());

        screen.findViewById(R.id.showAllPetitions).performClick();
        listed(screen);
        assertEquals("6 of 7", screen.countLabel.getText().toString());
        assertEquals("", screen.searchInput.getText().toString());
        // Show all clears the search field, goes back to the first page, and leaves no progress
        // dialog open afterwards.
        assertEquals(null, screen.progressDialog);
    }

    @Test
    public void withoutANetworkNothingStaysLoadingAndTheListWorksOnceItIsBack() throws Exception {
        PetitionsActivity screen = open("mgreen");
        ConnectivityManager manager = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // The active network is saved before it is cleared, so the same object can be restored
        // later.
        NetworkInfo network = manager.getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        // Built with no intent while offline, this second screen is used later to show that it can
        // still search once the network returns.
        PetitionsActivity offline = Robolectric.buildActivity(PetitionsActivity.class).setup().get();
        screen.scrollWrapper.scrollTo(0, 100000);
        // Offline, neither paging nor the search button leaves the loading bar visible.
        assertEquals(View.GONE, screen.loadingBar.getVisibility());
        screen.searchInput.setText("novak");
        screen.findViewById(R.id.searchButton).performClick();
        assertEquals(View.GONE, screen.loadingBar.getVisibility());

        // Paging goes on once the network is back, and a screen opened offline searches.
        connectivity.setActiveNetworkInfo(network);
        screen.scrollWrapper.scrollTo(0, 0);
        screen.scrollWrapper.scrollTo(0, 100000);
        listed(screen);
        assertEquals("7 of 7", screen.countLabel.getText().toString());
        offline.searchInput.setText("novak");
        listed(offline);
        assertEquals("1 of 1", offline.countLabel.getText().toString());

        connectivity.setActiveNetworkInfo(null);
        screen.findViewById(R.id.showAllPetitions).performClick();
        assertEquals(null, screen.progressDialog);
    }

    /**
     * The search starts a list request, and show all starts a newer one before the first is
     * answered; when the search answer arrives it must not replace the full list, so both the
     * label and the list size stay at the first page of six.
     */
    @Test
    public void aListAnswerOvertakenByANewerRequestIsDropped() throws Exception {
        PetitionsActivity screen = open("mgreen");
        // A search, then show all before the search is answered: only the full list counts.
        screen.searchInput.setText("novak");
        screen.findViewById(R.id.showAllPetitions).performClick();
        listed(screen);
        assertEquals("6 of 7", screen.countLabel.getText().toString());
        assertEquals(6, screen.petitions.size());
    }

    @Test
    public void detailsAnsweredAfterASearchReplacedTheListAreDropped() throws Exception {
        // Clicking the first row starts its detail requests, and the search then replaces the
        // list; a null status on the new first petition shows that the detail answers were not
        // applied to the replaced list.
        PetitionsActivity screen = open("mgreen");
        screen.petitionsList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.petitionItemWrapper).performClick();
        screen.searchInput.setText("novak");
        listed(screen);
        assertEquals("1 of 1", screen.countLabel.getText().toString());
        assertEquals(null, screen.petitions.get(0).getStatus());
    }

    @Test
    public void anExpandedPetitionShowsItsStatusStepsAndFiles() throws Exception {
        View row = expand(open("jdoe"), 0);
        assertEquals("Status: In Review", text(row, R.id.petitionStatus));
        ViewGroup steps = (ViewGroup) row.findViewById(R.id.processSteps);
        assertEquals(4, steps.getChildCount());
        // Each pair is icon and name colour per step: the first two steps are done (green check),
        // the third is current (orange), the last is not started (blue-purple).
        int[][] looks = {{R.drawable.ic_check_circle_black_24dp, R.color.green}, {R.drawable.ic_check_circle_black_24dp, R.color.green},
                {R.drawable.ic_current_step_icon, R.color.orange}, {R.drawable.ic_uncompeleted_icon, R.color.colorBluePurple}};
        for (int i = 0; i < 4; i++) {
            assertEquals(looks[i][0], icon(steps.getChildAt(i), R.id.processIcon));
            assertEquals(color(looks[i][1]), ((TextView) steps.getChildAt(i).findViewById(R.id.processName)).getCurrentTextColor());
        }
        assertEquals("Filed with USCIS", text(steps.getChildAt(2), R.id.processName));
        // The bundle is no file of its own; a file shown to the beneficiary offers to unshare.
        ViewGroup files = (ViewGroup) row.findViewById(R.id.petitionFiles);
        assertEquals(2, files.getChildCount());
        assertEquals("passport.pdf", text(files.getChildAt(0), R.id.fileName));
        // The description joins the file's type, size and date with " | ".
        assertEquals("Receipt | 80 KB | 2018-03-15", text(files.getChildAt(1), R.id.fileDescription));
        // The icon reflects the stored sharing state: share for a file not yet shown to the
        // beneficiary, unshare for one already shown.
        assertEquals(R.drawable.share_blue, icon(files.getChildAt(0), R.id.sharePetetionBtn));
        assertEquals(R.drawable.unshare_blue, icon(files.getChildAt(1), R.id.sharePetetionBtn));
        // Only a customer gets the share buttons.
        assertEquals(View.GONE, files.getChildAt(0).findViewById(R.id.sharePetetionBtn).getVisibility());
    }

    @Test
    public void aStepOfAnotherStatusIsShownAsNotStarted() throws Exception {
        // The third petition of this user has a step that belongs to another status, and that step
        // takes the not-started colour.
        View step = ((ViewGroup) expand(open("mgreen"), 2).findViewById(R.id.processSteps)).getChildAt(0);
        assertEquals(color(R.color.colorBluePurple), ((TextView) step.findViewById(R.id.processName)).getCurrentTextColor());
    }

    /** Opens the share dialog of a file of the customer's first petition. */
    private AlertDialog shareDialog(PetitionsActivity screen, View row, int file) throws Exception {
        View share = ((ViewGroup) row.findViewById(R.id.petitionFiles)).getChildAt(file).findViewById(R.id.sharePetetionBtn);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // The dialog is created asynchronously by the shareDialog fragment, so the wait lasts
        // until the fragment has a dialog and that dialog is showing.
        TestSupport.waitUntil(() -> screen.shareDialog.getDialog() != null && screen.shareDialog.getDialog().isShowing());
        return (AlertDialog) screen.shareDialog.getDialog();
    }

    @Test
    public void aFileIsSharedByEmailAndPortalThenUnshared() throws Exception {
        PetitionsActivity screen = open("pbrown");
        View row = expand(screen, 0);
        final AlertDialog dialog = shareDialog(screen, row, 0);
        // The beneficiary's email is filled in ahead of time as the default address.
        assertEquals("rkumar@example.com", text(dialog.getWindow().getDecorView(), R.id.beneficiaryEmail));
        dialog.findViewById(R.id.shareViaEmail).performClick();
        dialog.findViewById(R.id.shareViaPortal).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> dialog.findViewById(R.id.resultMessage).getVisibility() == View.VISIBLE);
        assertEquals("offer.pdf has been shared", text(dialog.getWindow().getDecorView(), R.id.resultMessage));
        View files = row.findViewById(R.id.petitionFiles);
        // findViewById on the files group returns the first matching descendant, which is the
        // share button of file 0, the file just shared; the same row view updates without a
        // reload.
        assertEquals(R.drawable.unshare_blue, icon(files, R.id.sharePetetionBtn));
        assertEquals("YES", storedFile("/docs/P2001/offer.pdf").getString("showToBen"));
        assertTrue(storedFile("/docs/P2001/offer.pdf").getJSONArray("emailedTo").toString().contains("rkumar@example.com"));
        // After a successful share the positive button only closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        // The next load shows the file shared, and its dialog offers to unshare it.
        screen = listed(Robolectric.buildActivity(PetitionsActivity.class).setup().get());
        row = expand(screen, 0);
        files = row.findViewById(R.id.petitionFiles);
        assertEquals(R.drawable.unshare_blue, icon(files, R.id.sharePetetionBtn));
        final AlertDialog unshare = shareDialog(screen, row, 0);
        assertEquals("Do you want to unshare the file?", text(unshare.getWindow().getDecorView(), R.id.resultMessage));
        assertEquals("Unshare", unshare.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        unshare.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> text(unshare.getWindow().getDecorView(), R.id.resultMessage).endsWith("unshared"));
        assertEquals(R.drawable.share_blue, icon(files, R.id.sharePetetionBtn));
        assertEquals("NO", storedFile("/docs/P2001/offer.pdf").getString("showToBen"));
    }

    @Test
    public void aFileWhoseNameHoldsFormCharactersIsShared() throws Exception {
        PetitionsActivity screen = open("pbrown");
        final AlertDialog dialog = shareDialog(screen, expand(screen, 0), 1);
        dialog.findViewById(R.id.shareViaPortal).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> dialog.findViewById(R.id.resultMessage).getVisibility() == View.VISIBLE);
        assertEquals("salary & bonus.pdf has been shared", text(dialog.getWindow().getDecorView(), R.id.resultMessage));
        // The stored path differs from the shown name, so the record is looked up by its stored
        // path.
        assertEquals("YES", storedFile("/docs/P2001/salary+bonus.pdf").getString("showToBen"));
    }

    @Test
    public void theShareDialogSendsNothingWhenNothingIsSelectedOrTheEmailIsEmpty() throws Exception {
        final PetitionsActivity screen = open("pbrown");
        View row = expand(screen, 0);
        AlertDialog dialog = shareDialog(screen, row, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Nothing selected!!", ShadowToast.getTextOfLatestToast());
        // With no option selected, the dialog closes with a toast, and the fragment must be fully
        // removed before the next dialog is opened.
        assertFalse(dialog.isShowing());
        TestSupport.waitUntil(() -> !screen.shareDialog.isAdded());

        dialog = shareDialog(screen, row, 0);
        dialog.findViewById(R.id.shareViaEmail).performClick();
        ((TextView) dialog.findViewById(R.id.beneficiaryEmail)).setText("");
        // Email is selected but the address is empty; the dialog stays open with its form and an
        // error, and the stored flag is still NO, so nothing was sent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please Input a valid email", text(dialog.getWindow().getDecorView(), R.id.errorMsg));
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.sharingForm).getVisibility());
        assertEquals("NO", storedFile("/docs/P2001/offer.pdf").getString("showToBen"));
    }
}
