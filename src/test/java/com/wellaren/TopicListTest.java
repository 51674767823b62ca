package com.wellaren;

import android.content.Intent;
import android.view.View;

import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopicListTest extends ForumTestBase {
    @Test
    public void browsingAForumShowsAnnouncementsThenStickiesThenTopicsAndPagesOnScroll() {
        start("Forums");
        ForumBrowseFragment browser = shown("ForumBrowseFragment");
        assertEquals(List.of("News", "Community", "Help"), rows(browser.listView));
        tapRow(browser.listView, "News");
        browser = shown("ForumBrowseFragment");
        assertEquals(List.of("Local News", "World News"), rows(browser.listView));
        tapRow(browser.listView, "Local News");
        ForumTopicFragment topics = topics();
        List<String> rows = rows(topics.listView);
        assertEquals(22, rows.size());
        assertEquals(List.of("Welcome to the forum", "Read before posting", "Local story 22"), rows.subList(0, 3));
        topics.listView.setSelection(topics.listView.getCount() - 1);
        settle();
        rows = rows(topics.listView);
        assertEquals(24, rows.size());
        assertEquals("Local story 1", rows.get(23));
        assertFalse(topics.hasMore);
        assertEquals(0, topics.listView.getFooterViewsCount());
    }

    @Test
    public void aFailedLoadShowsTheErrorToastAndTheEmptyView() {
        server.stop();
        start("Latest");
        assertEquals(app.getString(mel.vanuatu.news.feeds.ky.R.string.standard_error_message),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, topics().emptyView.getVisibility());
    }
}
