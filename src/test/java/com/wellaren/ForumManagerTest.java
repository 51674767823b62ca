/*
 * Tests the forum manager directly against the test server: paging a forum's topics in each mode,
 * and how guest refusals and sign-in failures reach the caller, either thrown by list calls or
 * carried in an action's result.
 */
package com.wellaren;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.Topic;
import app.core.manager.ForumManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ForumManagerTest extends ForumTestBase {
    public static List<String> titles(List<Topic> topics) {
        List<String> titles = new ArrayList<>();
        // Marking deleted topics in the title lets one list comparison check both order and
        // deletion.
        for (Topic topic : topics) titles.add(topic.title + (topic.isDeleted ? " (deleted)" : ""));
        return titles;
    }

    @Test
    public void aPageIsARangeOfTheModesTopicsAndTheLastPageIsShort() throws Exception {
        ForumManager manager = app.forumManager;
        manager.signIn(1);
        // The third and fourth arguments act as page index and size: page 1 of 20 is the short
        // last page with the two oldest stories, page 5 of 2 holds stories 12 and 11, and page 2
        // of 20 is empty.
        assertEquals(List.of("Local story 2", "Local story 1"), titles(manager.getTopics(1, "2", 1, 20, "")));
        assertEquals(List.of("Local story 12", "Local story 11"), titles(manager.getTopics(1, "2", 5, 2, "")));
        // The TOP mode returns sticky topics, a deleted one included, and ANN the announcements.
        assertEquals(List.of("Read before posting", "Old rules (deleted)"), titles(manager.getTopics(1, "2", 0, 20, "TOP")));
        assertEquals(List.of("Welcome to the forum"), titles(manager.getTopics(1, "2", 0, 20, "ANN")));
        assertEquals(List.of(), titles(manager.getTopics(1, "2", 2, 20, "")));
    }

    @Test
    public void aGuestIsRefusedWhereAUserIsNeededAndASignInRefusalCarriesTheMessage() throws Exception {
        ForumManager manager = app.forumManager;
        // Signing in without credentials leaves a guest session, which is not signed in.
        manager.signIn(1);
        assertFalse(app.forumManager.getModule(1).isSignedIn());
        try {
            // A list call refused for a guest throws with the server's text.
            manager.getUnreadTopics(1, 0, 20);
            fail();
        } catch (Exception ex) {
            assertEquals("Please sign in first", ex.getMessage());
        }
        // An action call reports the same refusal in its result instead of throwing.
        ForumManager.ActionResult result = manager.subscribeTopic(1, "160");
        assertFalse(result.success);
        assertEquals("Please sign in first", result.message);
        result = manager.signIn(1, "alice", "guess");
        assertEquals("The user name or password is wrong", result.message);
        // A refused sign-in leaves the manager without credentials.
        assertFalse(manager.hasCredentials());
        assertTrue(manager.signIn(1, "alice", "alice-secret").success);
        assertEquals("1", manager.getModule(1).session.userId);
        assertEquals(List.of("Cyclone season outlook", "Local story 1"), titles(manager.getUnreadTopics(1, 0, 20)));
    }
}
