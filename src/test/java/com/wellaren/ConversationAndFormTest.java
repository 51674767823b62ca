/*
 * Robolectric tests of the private-message box and the form activities against the test server:
 * listing, opening, refreshing and paging conversations, then sending a new conversation, a
 * sign-in and a new topic through the forms. Each test drives the main activity through the base
 * class's helpers and checks the box's rows, the intents started, the latest toast and the result
 * codes. A null box means its fragment is no longer attached under its tag.
 */
package com.wellaren;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.wellaren.activity.forum.ForumFormActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import mel.vanuatu.news.feeds.ky.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversationAndFormTest extends ForumTestBase {
    /**
     * Null once the box's fragment has left the fragment manager, which the home-button test
     * relies on.
     */
    public ForumConversationBoxFragment box() {
        return (ForumConversationBoxFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ForumConversationBoxFragment");
    }

    /** Opens the form of the intent, fills its fields and taps send. */
    public ForumFormActivity send(Intent intent, String... values) throws Exception {
        // The activity class comes from the intent, so one helper drives the sign-in, compose and
        // new-topic forms; setup takes it through create, start and resume.
        ForumFormActivity form = (ForumFormActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Values fill the form's fields in order, so a call with fewer values leaves later fields
        // as they are.
        for (int i = 0; i < values.length; i++) form.fields[i].setText(values[i]);
        form.findViewById(R.id.send).performClick();
        settle(form);
        return form;
    }

    public String author(int row) {
        // Child 0 is the list's header, so data row n sits at child n + 1.
        return ((TextView) box().listView.getChildAt(row + 1).findViewById(R.id.conversationauthor)).getText().toString();
    }

    @Test
    public void messagesListsTheConversationsWithDecodedAuthorsAndUpReturns() {
        signInAsAlice();
        start("Messages");
        assertEquals(List.of("Market prices", "Meeting on Friday", "Old account"), rows(box().listView));
        assertEquals("bob", author(0));
        assertEquals("alice", author(1));
        // The third row's author text is the plain string 9, where the first two rows show user
        // names.
        assertEquals("9", author(2));
        // The home button removes the box, so its tag lookup returns null afterwards.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
        assertNull(box());
    }

    @Test
    public void tappingAConversationOpensItsPage() {
        signInAsAlice();
        start("Messages");
        tapRow(box().listView, "Meeting on Friday");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The view intent's address carries the conversation's id as the c parameter.
        assertEquals("https://forum.vanuatunews.example/conversation.php?c=1", intent.getDataString());
    }

    @Test
    public void aGuestsMessagesShowTheServersRefusal() {
        // Without signing in, the server refuses the list; its text is shown as a toast and the
        // empty view stays visible.
        start("Messages");
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.View.VISIBLE, box().emptyView.getVisibility());
    }

    @Test
    public void refreshReloadsTheConversationsAndTodaysShowItsTime() throws Exception {
        signInAsAlice();
        start("Messages");
        // The conversation is created on the server after the box loaded, so it appears only
        // through the refresh, at the top.
        app.forumManager.newConversation(1, List.of("carol"), "Boat trip", "Sunday?");
        tapMenu(R.id.menu_refresh);
        assertEquals("Boat trip", rows(box().listView).get(0));
        TextView time = box().listView.getChildAt(1).findViewById(R.id.conversationtime);
        // A conversation from today shows a clock time, hence the colon.
        assertTrue(time.getText().toString().contains(":"));
    }

    /** Opens alice's box, then adds 18 conversations to its 3, one more than a page. */
    public void twentyOneConversations() throws Exception {
        signInAsAlice();
        start("Messages");
        // Added after the box loaded, so the box shows them only after a reload.
        for (int i = 0; i < 18; i++) app.forumManager.newConversation(1, List.of("bob"), "Trip " + i, "Sunday?");
    }

    @Test
    public void aRefreshAfterTheLastPageStillPagesOnScroll() throws Exception {
        // The first page holds 20 rows; scrolling to the end loads the 21st, giving 20 + 1.
        twentyOneConversations();
        tapMenu(R.id.menu_refresh);
        scrollToEnd(box().listView);
        assertEquals(21, rows(box().listView).size());
    }

    @Test
    public void aFailedLaterPageKeepsTheConversationsShown() throws Exception {
        twentyOneConversations();
        tapMenu(R.id.menu_refresh);
        // With the server stopped, the next page fails, yet the list stays shown and the empty
        // view stays hidden.
        server.stop();
        scrollToEnd(box().listView);
        assertEquals(android.view.View.VISIBLE, box().listView.getVisibility());
        assertEquals(android.view.View.GONE, box().emptyView.getVisibility());
    }

    @Test
    public void enterOnTheKeyboardOpensTheFirstAndTheLastConversationAndSkipsHeaderAndFooter() throws Exception {
        twentyOneConversations();
        // Starting the box again reloads it with the first 20 of the 21 conversations.
        start("Messages");
        pressEnter(box().listView, 0);
        assertEquals("https://forum.vanuatunews.example/conversation.php?c=" + box().adapter.getItem(0).id,
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The server is stopped so no further page loads; Enter at position 30, past the 20 loaded
        // rows, then opens item 19, while Enter at position 0 opened item 0.
        server.stop();
        pressEnter(box().listView, 30);
        assertEquals("https://forum.vanuatunews.example/conversation.php?c=" + box().adapter.getItem(19).id,
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aNewConversationReturnsOneAndTheBoxReloads() throws Exception {
        signInAsAlice();
        start("Messages");
        tapMenu(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The compose form is started for result with request code 8 and reports success as result
        // code 1, not RESULT_OK.
        assertEquals(8, started.requestCode);
        // The three fields are the comma-separated recipients, the subject and the message.
        Activity form = send(started.intent, "bob, carol", "Boat trip", "Sunday?");
        assertEquals(1, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
        // The form's result is handed to the main activity explicitly, which makes the box reload
        // and show the new conversation first.
        shadowOf(activity).receiveResult(started.intent, 1, null);
        settle();
        assertEquals(List.of("Boat trip", "Market prices", "Meeting on Friday", "Old account"), rows(box().listView));
    }

    @Test
    public void aFormRefusesAnEmptyFieldAndShowsTheServersRefusal() throws Exception {
        signInAsAlice();
        start("Messages");
        tapMenu(R.id.menu_new_conversation);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An empty subject is refused before sending, with the field_required text; an unknown
        // recipient then gets the server's message, and the form stays open.
        Activity form = send(intent, "bob", "", "Sunday?");
        assertEquals(app.getString(R.string.field_required), ShadowToast.getTextOfLatestToast());
        form = send(intent, "zed", "Boat trip", "Sunday?");
        assertEquals("There is no user named zed", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void newConversationWhenSignedOutOpensSignIn() {
        start("Messages");
        tapMenu(R.id.menu_new_conversation);
        // The sign-in form is started through the application context, so its intent is read from
        // the application's shadow.
        assertEquals(ForumSignInActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInRefusesAWrongPasswordThenSignsInAndNewThreadOpensTheComposer() throws Exception {
        openForum("Help").fab.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The sign-in form has two fields; a wrong password keeps it open with the server's
        // message, and the right one finishes it and stores the user name for module 1.
        Activity form = send(intent, "alice", "guess");
        assertEquals("The user name or password is wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        form = send(intent, "alice", "alice-secret");
        assertTrue(form.isFinishing());
        assertEquals("alice", app.credentialStore.getUserName(app.forumManager.getModule(1)));
        // Once signed in, the same button opens the new-topic composer for result.
        topics().fab.performClick();
        assertEquals("com.wellaren.activity.forum.ForumNewTopicActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void postingATopicReturnsOneAndTheListShowsIt() throws Exception {
        signInAsAlice();
        openForum("Help").fab.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity form = send(started.intent, "Power cut tonight", "From six to eight.");
        assertEquals(1, shadowOf(form).getResultCode());
        shadowOf(activity).receiveResult(started.intent, 1, null);
        settle();
        // The new topic lists first, above the forum's existing one.
        assertEquals(List.of("Power cut tonight", "How do I sign in?"), rows(topics().listView));
    }
}
