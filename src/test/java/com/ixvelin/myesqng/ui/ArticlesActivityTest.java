/*
 * Robolectric tests drive the articles screen against the backend that TestSupport provides. Each
 * test opens the screen either through the dashboard's Articles tile or directly, then waits for
 * the two tab lists to load. The helpers share one pattern: build an activity, force its window
 * visible, and read list rows through the adapter rather than through laid-out children, so rows
 * off screen can be checked too. The tests cover paging on scroll, filtering by a picked
 * suggestion in both tabs, opening an article and its call action, and the states shown for an
 * expired session, withdrawn articles and no network.
 */
package com.ixvelin.myesqng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TabsPagerAdapter;
import com.ixvelin.myesqng.TestSupport;
import com.ixvelin.myesqng.backend.Backend;
import com.ixvelin.myesqng.domain.UserDetails;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ArticlesActivityTest {

    /**
     * Full body of the first article. It is longer than 100 characters, so the list shows only its
     * first 100, while the article view and the call intent carry all of it.
     */
    private static final String CAP_SEASON = "Registration for this year's H-1B cap opens on March 20. Employers register each beneficiary online; selected registrations may then file a full petition from April 1. Send us your documents early.";

    /** Logs jdoe in to MemberPlus, opens the dashboard and taps its Articles tile. */
    private static ArticlesActivity open() throws Exception {
        // The id from the new session is written through both setMuserId and setUserId, with
        // setMds and setDs given the same value, so the screens find the session whichever pair
        // they read.
        String sid = TestSupport.backend().openSession("jdoe");
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        prefs.setMuserId(sid);
        prefs.setMds("myesq");
        prefs.setUserId(sid);
        prefs.setDs("myesq");
        Activity dashboard = Robolectric.buildActivity(MemberPlusDashboardActivity.class).setup().get();
        // Waits until the dashboard has stored the user type on the application object, because
        // the article view offers its call action only to an Individual, as the third test shows.
        TestSupport.waitUntil(() -> "Individual".equals(((UserDetails) RuntimeEnvironment.getApplication()).getUserType()));
        dashboard.findViewById(R.id.articleLayout).performClick();
        // getNextStartedActivity consumes the intent the click recorded; Robolectric does not
        // launch it, so show starts it explicitly.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ArticlesActivity.class.getName(), next.getComponent().getClassName());
        return show(ArticlesActivity.class, next);
    }

    /** Starts the screen as a device shows it: visible to the user, with focus. */
    private static <T extends Activity> T show(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
        // Calls the hidden dispatchAppVisibility on the view root by reflection so the window
        // counts as visible, then runs the queued main-looper tasks so work posted during setup
        // has run before the caller inspects views.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(ListView list, int position, int id) {
        // Asks the adapter to build the row afresh with no recycled view, so any position is
        // readable whether or not it is on screen; id picks which of the row's text fields is
        // returned.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The options menu the screen builds. */
    private static Menu menu(Activity activity) {
        // RoboMenu is Robolectric's in-memory Menu; filling it through onCreateOptionsMenu shows
        // which items the screen adds, and an item it leaves out comes back null from findItem.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Scrolls the list to its last row and lets it come to rest. */
    private static void scrollToEnd(ListView list) {
        // setSelection jumps straight to the row without a scroll gesture, so no scroll-state
        // change fires on its own; the listener call below supplies it.
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        // The last row must be visible, otherwise the listener would be told of a rest that is not
        // at the end of the list.
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        // The list's own listener is read from its private field and told the scroll came to rest,
        // which is the event the screen answers by asking for the next page.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Types into the search field and waits for the dropdown of suggestions, the first one given. */
    private static ListPopupWindow suggest(AutoCompleteTextView search, String typed, String suggested) throws Exception {
        // Focus comes first, because an AutoCompleteTextView shows its dropdown only while it has
        // focus.
        search.requestFocus();
        search.setText(typed);
        TestSupport.waitUntil(() -> search.isPopupShowing());
        // The dropdown is the text view's private popup, not a child view, so suggestions are
        // tapped through it.
        ListPopupWindow popup = ReflectionHelpers.getField(search, "mPopup");
        assertEquals(suggested, popup.getListView().getAdapter().getItem(0));
        return popup;
    }

    @Test
    public void theArticlesTabPagesOnScrollingUpToTheCountAndFiltersByAPickedSuggestion() throws Exception {
        ArticlesActivity activity = open();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Articles", tabs.getTabAt(0).getText());
        assertEquals("Archives", tabs.getTabAt(1).getText());
        assertTrue(pager.getAdapter() instanceof TabsPagerAdapter);
        ListView list = activity.findViewById(R.id.articles_list);
        // The first page holds four articles although five exist; the fifth arrives only after
        // scrolling to the end.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getCount() == 4);
        assertEquals("H-1B cap season opens", text(list, 0, R.id.header1));
        // The second line is the date, a hyphen, then the byline.
        assertEquals("2026-03-20-By Ann Lawson", text(list, 0, R.id.header2));
        // The preview is the first 100 characters; a shorter text shows whole.
        assertEquals(CAP_SEASON.substring(0, 100), text(list, 0, R.id.header3));
        // Row 3's body is under 100 characters and so appears uncut.
        assertEquals("A new employer files its own petition; you may start work once it is filed.", text(list, 3, R.id.header3));

        scrollToEnd(list);
        // One scroll to the end brings a single further page, completing the set of five.
        TestSupport.waitUntil(() -> list.getCount() == 5);
        assertEquals("Renewing a passport abroad", text(list, 4, R.id.header1));
        // All five are shown: at the end of the list no further page is asked for.
        scrollToEnd(list);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Picking a suggestion replaces the list with the matching articles, here exactly one.
        suggest((AutoCompleteTextView) activity.findViewById(R.id.searchView), "green", "Green card interview checklist").performItemClick(0);
        TestSupport.waitUntil(() -> list.getCount() == 1);
        assertEquals("Green card interview checklist", text(list, 0, R.id.header1));
        // The filtered list is whole: scrolling it asks for no page.
        scrollToEnd(list);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Keys other than back are left to the system.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void theArchivesTabListsTheArchiveAndFiltersByAPickedSuggestion() throws Exception {
        ArticlesActivity activity = open();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Selecting the second tab must also move the pager to page 1.
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        ListView list = activity.findViewById(R.id.archives_list);
        // The archive is loaded on its own and holds two articles.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getCount() == 2);
        assertEquals("H-1B lottery results, last year", text(list, 0, R.id.header1));
        // Unlike the Articles tab, the archive byline has no "By" before the name.
        assertEquals("2025-04-02-Ann Lawson", text(list, 0, R.id.header2));
        assertEquals("Last year's selection notices went out in late March; unselected registrations were released in July",
                text(list, 0, R.id.header3));
        assertEquals("Student visa rules, old edition", text(list, 1, R.id.header1));

        suggest((AutoCompleteTextView) activity.findViewById(R.id.archivesSearchView), "stud", "Student visa rules, old edition").performItemClick(0);
        TestSupport.waitUntil(() -> list.getCount() == 1);
        assertEquals("Student visa rules, old edition", text(list, 0, R.id.header1));

        // Shown again, each tab lists its articles once.
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching and reattaching each fragment rebuilds its view and repeats its load. The
        // counts below would double if the reload appended to rows kept from before, and the
        // archive shows 2 again rather than the filtered 1.
        for (Fragment tab : fragments.getFragments()) {
            // commitNow runs each transaction immediately, so the rebuilt views exist when they
            // are looked up below.
            fragments.beginTransaction().detach(tab).commitNow();
            fragments.beginTransaction().attach(tab).commitNow();
        }
        // Both lists are looked up again because the rebuild replaced the old list views.
        ListView articles = activity.findViewById(R.id.articles_list), archives = activity.findViewById(R.id.archives_list);
        TestSupport.waitUntil(() -> articles.getAdapter() != null && archives.getAdapter() != null);
        assertEquals(4, articles.getCount());
        assertEquals(2, archives.getCount());
    }

    @Test
    public void aTappedArticleOpensWithItsCallActionForAnIndividualAndBackReturnsToTheList() throws Exception {
        ArticlesActivity activity = open();
        ListView articles = activity.findViewById(R.id.articles_list);
        // A click needs a laid-out child row, which exists only once the window counts as visible.
        TestSupport.waitUntil(() -> articles.getAdapter() != null && articles.getChildCount() > 0);
        articles.getChildAt(0).performClick();
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleViewActivity.class.getName(), opened.getComponent().getClassName());

        ArticleViewActivity view = show(ArticleViewActivity.class, opened);
        assertEquals("H-1B cap season opens", ((TextView) view.findViewById(R.id.titleText)).getText().toString());
        // The body is loaded into the WebView with loadDataWithBaseURL; the shadow keeps the last
        // such call, so the check is that the page contains the full body rather than the preview.
        assertTrue(shadowOf((WebView) view.findViewById(R.id.webViewContent)).getLastLoadDataWithBaseURL().data.contains(CAP_SEASON));
        assertTrue(menu(view).findItem(R.id.action_call).isVisible());
        // The call action starts booking with the title, the full content and the origin
        // "article", then finishes the article view.
        shadowOf(view).clickMenuItem(R.id.action_call);
        Intent call = shadowOf(view).getNextStartedActivity();
        assertEquals(MemberPlusBookAppointment.class.getName(), call.getComponent().getClassName());
        assertEquals("H-1B cap season opens", call.getStringExtra("articleTitle"));
        assertEquals(CAP_SEASON, call.getStringExtra("articleContent"));
        assertEquals("article", call.getStringExtra("fromModule"));
        assertTrue(view.isFinishing());

        // An archived article opens the same way; other keys are left to the system, back returns to the lists.
        ListView archives = activity.findViewById(R.id.archives_list);
        // More than one child is needed because the second archive row is tapped.
        TestSupport.waitUntil(() -> archives.getAdapter() != null && archives.getChildCount() > 1);
        archives.getChildAt(1).performClick();
        // peekNextStartedActivity waits without consuming, so the intent is still there for
        // getNextStartedActivity below.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        view = show(ArticleViewActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals("Student visa rules, old edition", ((TextView) view.findViewById(R.id.titleText)).getText().toString());
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back starts the articles screen explicitly and finishes the view rather than only
        // popping it.
        assertEquals(ArticlesActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        assertTrue(view.isFinishing());

        // Only an Individual is offered the call.
        ((UserDetails) RuntimeEnvironment.getApplication()).setUserType("Owner");
        view = show(ArticleViewActivity.class, opened);
        assertNull(menu(view).findItem(R.id.action_call));
    }

    @Test
    public void anExpiredSessionAndWithdrawnArticlesAreReported() throws Exception {
        Backend backend = TestSupport.backend();
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        // Only setMuserId and setMds are set, with a session id that both tabs answer with Session
        // Timed Out.
        prefs.setMuserId("S-expired");
        prefs.setMds("myesq");
        // A null intent starts the screen directly, without the dashboard.
        ArticlesActivity expired = show(ArticlesActivity.class, null);
        TextView articlesStatus = expired.findViewById(R.id.detailsLayout), archivesStatus = expired.findViewById(R.id.detailsArchivesLayout);
        TestSupport.waitUntil(() -> "Session Timed Out".equals(articlesStatus.getText().toString())
                && "Session Timed Out".equals(archivesStatus.getText().toString()));
        assertEquals(View.VISIBLE, articlesStatus.getVisibility());
        assertEquals(View.VISIBLE, archivesStatus.getVisibility());
        // For a timed-out session the archive search stays visible, unlike the empty archive
        // below, where it is gone.
        assertEquals(View.VISIBLE, expired.findViewById(R.id.archivesSearchLayout).getVisibility());

        // With the archive withdrawn the Archives tab says so and offers no search; an article
        // withdrawn after it was suggested is reported, and OK goes to the dashboard.
        JSONArray all = backend.list("articles"), current = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (!all.getJSONObject(i).optBoolean("archive")) current.put(all.getJSONObject(i));
        }
        // The finally block puts the full article list back, so later steps and tests see all of
        // it again.
        try {
            backend.data.put("articles", current);
            ArticlesActivity activity = open();
            TextView status = activity.findViewById(R.id.detailsArchivesLayout);
            TestSupport.waitUntil(() -> "No Details Found".equals(status.getText().toString()));
            assertEquals(View.GONE, activity.findViewById(R.id.archivesSearchLayout).getVisibility());

            ListPopupWindow popup = suggest((AutoCompleteTextView) activity.findViewById(R.id.searchView), "green", "Green card interview checklist");
            // Emptying the articles after the suggestions have loaded means the picked title can
            // no longer be found.
            backend.data.put("articles", new JSONArray());
            popup.performItemClick(0);
            TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("No Details Found", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The OK handler's work is posted, so the looper runs it before the started dashboard
            // is checked.
            ShadowLooper.idleMainLooper();
            assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            backend.data.put("articles", all);
        }

        // Offline the Articles tab says so, and scrolling its empty list asks for nothing.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ArticlesActivity offline = show(ArticlesActivity.class, null);
        assertEquals("Network Unavailable", ShadowToast.getTextOfLatestToast());
        // With no rows getCount() is 0, so scrollToEnd selects -1 and expects -1 as the last
        // visible position, which an empty ListView reports.
        scrollToEnd((ListView) offline.findViewById(R.id.articles_list));
        assertEquals(0, ((ListView) offline.findViewById(R.id.articles_list)).getCount());
    }
}
