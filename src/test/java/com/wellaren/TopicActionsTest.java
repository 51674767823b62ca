/*
 * Exercises what a user can do to topics from the topic list of MainActivity, with the app talking
 * to the forum server that ForumTestBase starts for each test. Each test opens a screen through
 * start, openForum or tapRow, then acts through the views as a user would: long presses, toolbar
 * menu entries, touch drags and the search field. It calls settle so queued work and layout finish
 * before anything is checked. Results are read three ways: the rows shown via rows(), activity
 * starts recorded by Robolectric's shadows, and server state read back through app.forumManager.
 */
package com.wellaren;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.Topic;

import mel.vanuatu.news.feeds.ky.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopicActionsTest extends ForumTestBase {
    /** Long-presses the row and taps the context menu entry. */
    public void longPress(String row, String entry) {
        ListView list = topics().listView;
        // The child index is the adapter position plus the header count minus the first visible
        // position, because a ListView holds views only for rows on screen; for example the first
        // topic with one header and no scrolling is child 1. The row must be on screen for
        // getChildAt to find it.
        int position = rows(list).indexOf(row) + list.getHeaderViewsCount();
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        settle();
        // The context menu shows as an AlertDialog whose list items are MenuItems, so the entry is
        // found by title and clicked by position; if no title matches, nothing is clicked.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++)
            if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(entry))
                entries.performItemClick(null, i, 0);
        settle();
    }

    /**
     * Reads subscriptions straight from the server through app.forumManager, with arguments 1, 0
     * and 20, so a check sees what the server stored rather than what the list shows.
     */
    public List<String> subscribed() throws Exception {
        List<String> titles = new ArrayList<>();
        for (Topic topic : app.forumManager.getSubscribedTopics(1, 0, 20)) titles.add(topic.title);
        return titles;
    }

    @Test
    public void longPressSubscribesAndUnsubscribes() throws Exception {
        signInAsAlice();
        start("Latest");
        longPress("How do I sign in?", "Subscribe / Unsubscribe");
        // The sample data already holds the other two subscriptions; the new one comes first,
        // matching its first place in Latest.
        assertEquals(List.of("How do I sign in?", "Selling a boat", "Cyclone season outlook"), subscribed());
        // The same row view is checked after both presses, so the second check expects that view's
        // icon to be updated in place.
        View row = topics().listView.getChildAt(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.subscribe_icon).getVisibility());
        longPress("How do I sign in?", "Subscribe / Unsubscribe");
        assertEquals(List.of("Selling a boat", "Cyclone season outlook"), subscribed());
        assertEquals(View.GONE, row.findViewById(R.id.subscribe_icon).getVisibility());
    }

    @Test
    public void aGuestsContextMenuHasNoSubscribeEntry() {
        start("Latest");
        // longPress also taps Share here, which only starts a chooser; the menu is still the
        // latest dialog, and a guest is expected to see 4 entries, none of them Subscribe /
        // Unsubscribe.
        longPress("Selling a boat", "Share");
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, menu.getListView().getCount());
    }

    @Test
    public void shareSendsTheTitleAndLinkThroughAChooser() {
        start("Latest");
        longPress("Selling a boat", "Share");
        // Share starts a chooser that wraps the send intent in EXTRA_INTENT; its text is the
        // title, a blank line, then the topic's web link, whose host is not the localhost address
        // the forum setting points at.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Selling a boat\n\nhttps://forum.vanuatunews.example/viewtopic.php?f=4&t=150",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshFromTheMenuOrByPullingReloadsFromTheFirstPage() throws Exception {
        signInAsAlice();
        start("Latest");
        ForumTopicFragment topics = topics();
        // Posts straight through forumManager as alice into forum "6", the id the Help forum
        // passes to the composer below, so the list only shows it once something reloads.
        app.forumManager.newTopic(1, "6", "Power cut tonight", "From six to eight.");
        tapMenu(R.id.menu_refresh);
        // After the menu refresh the new topic leads and the list still holds 20 rows, one first
        // page, so the refresh replaced the rows rather than adding to them.
        assertEquals("Power cut tonight", rows(topics.listView).get(0));
        assertEquals(20, rows(topics.listView).size());
        app.forumManager.newTopic(1, "6", "Power is back", "All good.");
        // SwipeRefreshLayout starts a pull only when its list can't scroll further up, so the list
        // is put back at its top first.
        topics.listView.setSelection(0);
        settle();
        drag(topics.swipeRefreshLayout, 300, 1500);
        assertTrue(topics.swipeRefreshLayout.isRefreshing());
        // The layout calls its listener when the spinner has settled, which takes a drawn frame.
        topics.onRefresh();
        // Advances the paused main looper's clock by two seconds so work the refresh posts with a
        // delay runs before the spinner is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertFalse(topics.swipeRefreshLayout.isRefreshing());
        assertEquals(List.of("Power is back", "Power cut tonight"), rows(topics.listView).subList(0, 2));
        assertEquals(20, rows(topics.listView).size());
    }

    @Test
    public void aRefreshAfterTheLastPageStillPagesOnScroll() {
        start("Forums");
        // Local News fills more than one page: 22 rows first, 24 after scrolling to the end.
        // Refreshing after the last page reloads only the first page, 22 rows, and the next scroll
        // to the end must load the rest again.
        tapRow(((ForumBrowseFragment) shown("ForumBrowseFragment")).listView, "News");
        tapRow(((ForumBrowseFragment) shown("ForumBrowseFragment")).listView, "Local News");
        ForumTopicFragment topics = topics();
        scrollToEnd(topics.listView);
        tapMenu(R.id.menu_refresh);
        assertEquals(22, rows(topics.listView).size());
        scrollToEnd(topics.listView);
        assertEquals(24, rows(topics.listView).size());
    }

    @Test
    public void newThreadWhenSignedOutOpensSignIn() {
        // Tapping the floating button while signed out starts sign-in instead of the composer.
        openForum("Help").fab.performClick();
        assertEquals(ForumSignInActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newThreadWhenSignedInOpensTheComposerForTheForum() {
        signInAsAlice();
        openForum("Help");
        tapMenu(R.id.menu_new_thread);
        // Signed in, the composer is started for a result and gets the forum's id "6" as
        // ARG_FORUM_ID.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForumNewTopicActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("6", intent.getStringExtra("ARG_FORUM_ID"));
    }

    @Test
    public void aSearchOpensTheSearchScreenWithTheMatches() {
        start("Latest");
        MenuItem search = activity.toolbar.getMenu().findItem(R.id.menu_search);
        // The query is then submitted with setQuery's second argument true, as if Enter were
        // pressed.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("cyclone", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("cyclone", intent.getStringExtra("ARG_SEARCH_QUERY"));
        // Robolectric only records the started intent, so the search screen is built from it by
        // hand and settled with the static overload, since the base class's activity field holds
        // MainActivity.
        ForumSearchActivity screen = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        settle(screen);
        ForumTopicFragment results = (ForumTopicFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("ForumTopicFragment");
        assertEquals(List.of("Cyclone season outlook"), rows(results.listView));
    }

    /**
     * Builds a touch gesture on the view: a down at x 500, thirty moves 10 ms apart, then an up
     * 310 ms after the down, all sharing one down time. Move i sits at fromY + (toY - fromY) * i /
     * 30, multiplying before dividing so the integer steps stay even; from 300 to 1500, move 15 is
     * at 900.
     */
    public void drag(View view, int fromY, int toY) {
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500, fromY, 0));
        for (int i = 1; i <= 30; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 500, fromY + (toY - fromY) * i / 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 310, MotionEvent.ACTION_UP, 500, toY, 0));
        settle();
    }

    @Test
    public void scrollingUpHidesTheButtonToolbarAndPanelAndDownShowsThem() {
        start("Forums");
        tapRow(((ForumBrowseFragment) shown("ForumBrowseFragment")).listView, "News");
        tapRow(((ForumBrowseFragment) shown("ForumBrowseFragment")).listView, "Local News");
        ForumTopicFragment topics = topics();
        View panel = activity.findViewById(R.id.bottom_panel);
        int[] fabAt = new int[2], panelAt = new int[2];
        topics.fab.getLocationInWindow(fabAt);
        panel.getLocationInWindow(panelAt);
        // The floating button's bottom edge must sit at or above the bottom panel's top edge in
        // window coordinates, so the panel doesn't cover it.
        assertTrue(fabAt[1] + topics.fab.getHeight() <= panelAt[1]);
        // Dragging the finger up from 1500 to 300 scrolls the content up, which is expected to
        // hide the button, toolbar and panel; the opposite drag shows them again.
        drag(topics.listView, 1500, 300);
        assertTrue(topics.fab.isHidden());
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, panel.getVisibility());
        drag(topics.listView, 300, 1500);
        assertFalse(topics.fab.isHidden());
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, panel.getVisibility());
    }
}
