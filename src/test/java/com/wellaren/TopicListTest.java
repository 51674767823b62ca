/*
 * Checks what the lists show for each bottom panel entry and forum, against the sample data the
 * server in ForumTestBase loads for every test. Tests start a screen, read its rows through
 * rows(), and check counts, order, paging after scrollToEnd, toasts through ShadowToast and
 * started intents through the activity's shadow. Several tests stop the server midway to check how
 * the lists behave when a call fails, and one restarts it on the same port.
 */
package com.wellaren;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.List;

import mel.vanuatu.news.feeds.ky.R;
import stub.forum.ForumStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopicListTest extends ForumTestBase {
    @Test
    public void theStartShowsTheForumsUnderTheToolbarAndTheBottomPanel() {
        // The bottom panel holds 8 entries with Messages last, and only the three top-level forums
        // are listed, not sub-forums such as Local News.
        start("Forums");
        assertEquals("Forums", activity.toolbar.getTitle().toString());
        ViewGroup entries = activity.findViewById(R.id.bottom_panel_entries);
        assertEquals(8, entries.getChildCount());
        assertEquals("Messages", ((TextView) entries.getChildAt(7)).getText().toString());
        assertEquals(List.of("News", "Community", "Help"), rows(((ForumBrowseFragment) shown("ForumBrowseFragment")).listView));
    }

    @Test
    public void theDarkThemeRendersRowsInItsColours() {
        // The preference is written before start so the activity is created in the dark theme;
        // child 1 is read as the first topic row, as in the subscribe test.
        app.preferences.edit().putBoolean("dark_theme", true).commit();
        start("Latest");
        TextView author = topics().listView.getChildAt(1).findViewById(R.id.topicauthor);
        assertEquals(app.getColor(R.color.theme_dark_footer), author.getCurrentTextColor());
    }

    @Test
    public void browsingAForumShowsAnnouncementsThenStickiesThenTopicsAndPagesOnScroll() {
        start("Forums");
        tapRow(((ForumBrowseFragment) shown("ForumBrowseFragment")).listView, "News");
        ForumBrowseFragment browser = shown("ForumBrowseFragment");
        assertEquals(List.of("Local News", "World News"), rows(browser.listView));
        tapRow(browser.listView, "Local News");
        ForumTopicFragment topics = topics();
        List<String> rows = rows(topics.listView);
        // The first page holds 22 rows: the announcement, the sticky, then 20 topics from Local
        // story 22 down to Local story 3. Scrolling to the end loads the last two, so 22 + 2 = 24
        // rows ending with Local story 1, after which hasMore is false and no footer row remains.
        assertEquals(22, rows.size());
        assertEquals(List.of("Welcome to the forum", "Read before posting", "Local story 22"), rows.subList(0, 3));
        scrollToEnd(topics.listView);
        rows = rows(topics.listView);
        assertEquals(24, rows.size());
        assertEquals("Local story 1", rows.get(23));
        assertFalse(topics.hasMore);
        assertEquals(0, topics.listView.getFooterViewsCount());
    }

    @Test
    public void subscribedShowsForumRowsAboveTopicsAndAForumRowOpensItsTopics() {
        signInAsAlice();
        start("Subscribed");
        // Subscribed forums come above subscribed topics; Help has no sub-forums, so tapping it
        // replaces the rows with Help's topics.
        assertEquals(List.of("Community", "Help", "Selling a boat", "Cyclone season outlook"),
                rows(topics().listView));
        tapRow(topics().listView, "Help");
        assertEquals(List.of("How do I sign in?"), rows(topics().listView));
    }

    @Test
    public void aForumRowWithSubForumsOpensTheBrowser() {
        signInAsAlice();
        start("Subscribed");
        // Community has a sub-forum, Market, so tapping it opens the forum browser instead of a
        // topic list.
        tapRow(topics().listView, "Community");
        ForumBrowseFragment browser = shown("ForumBrowseFragment");
        assertEquals(List.of("Market"), rows(browser.listView));
    }

    @Test
    public void unreadListsTheUsersUnreadTopics() {
        signInAsAlice();
        start("Unread");
        assertEquals(List.of("Cyclone season outlook", "Local story 1"), rows(topics().listView));
    }

    @Test
    public void latestListsTheNewestActivityFirst() {
        start("Latest");
        List<String> rows = rows(topics().listView);
        // A guest's Latest shows one page of 20 topics, newest activity first.
        assertEquals(20, rows.size());
        assertEquals(List.of("How do I sign in?", "Selling a boat", "Cyclone season outlook"), rows.subList(0, 3));
    }

    @Test
    public void participatedListsTopicsTheUserPostedIn() {
        signInAsAlice();
        start("Participated");
        List<String> rows = rows(topics().listView);
        assertEquals(List.of("Cyclone season outlook", "Local story 22", "Local story 19"), rows.subList(0, 3));
        assertEquals(12, rows.size());
    }

    @Test
    public void startedAndRepliedListTheUsersTopicsInOneUnpagedList() {
        signInAsAlice();
        start("Replied");
        assertEquals(List.of("Cyclone season outlook"), rows(topics().listView));
        // Replied is expected to show everything at once, leaving no page to load; Started then
        // lists alice's 11 topics.
        assertFalse(topics().hasMore);
        start("Started");
        assertEquals(11, rows(topics().listView).size());
    }

    @Test
    public void startedByShowsTheServersRefusal() {
        // As a guest Started has no user to ask about; the server refuses, its refusal text is
        // shown as the toast word for word, and the empty view shows.
        start("Started");
        assertEquals("There is no such user", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, topics().emptyView.getVisibility());
    }

    @Test
    public void tappingATopicOpensItsWebPage() {
        start("Latest");
        tapRow(topics().listView, "Selling a boat");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Tapping a topic opens its web page through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://forum.vanuatunews.example/viewtopic.php?f=4&t=150", intent.getDataString());
    }

    @Test
    public void enterOnTheKeyboardOpensTheFirstAndTheLastTopicAndSkipsHeaderAndFooter() {
        openForum("News");
        tapRow(((ForumBrowseFragment) shown("ForumBrowseFragment")).listView, "Local News");
        ForumTopicFragment topics = topics();
        // With no down presses, the centre key opens adapter item 0, so the header row is never
        // the selection.
        pressEnter(topics.listView, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("t=" + topics.adapter.getItem(0).topicId));
        // With the server stopped, reaching the footer tries the next page, which fails and leaves
        // the 22 rows as they are.
        server.stop();
        // 40 down presses is more than the rows, so the selection stops on the last topic, item
        // 21, rather than on the footer.
        pressEnter(topics.listView, 40);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("t=" + topics.adapter.getItem(21).topicId));
    }

    @Test
    public void aFailedLoadShowsTheErrorToastAndTheEmptyView() {
        // With the server stopped before start, the first load fails: the standard error toast
        // shows and the empty view shows instead of rows.
        server.stop();
        start("Latest");
        assertEquals(app.getString(R.string.standard_error_message),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, topics().emptyView.getVisibility());
    }

    @Test
    public void aFailedLaterPageKeepsTheRowsAndTheNextScrollRetriesIt() throws Exception {
        openForum("News");
        tapRow(((ForumBrowseFragment) shown("ForumBrowseFragment")).listView, "Local News");
        ForumTopicFragment topics = topics();
        // The port is kept so the restarted server answers at the address already saved in the
        // preferences.
        int port = server.getPort();
        server.stop();
        scrollToEnd(topics.listView);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, topics.listView.getVisibility());
        assertEquals(View.GONE, topics.emptyView.getVisibility());
        server = ForumStubServer.start(port, Paths.get("stubs/forum-sample.json"));
        // scrollToEnd does nothing while the last row already shows, so the list is scrolled back
        // first to let the next scroll reach the end and retry the page.
        topics.listView.scrollListBy(-300);
        scrollToEnd(topics.listView);
        assertEquals(24, rows(topics.listView).size());
    }
}
