package com.wellaren;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.Forum;
import app.core.data.forum.ForumListItem;
import core.base.data.forum.Conversation;
import mel.vanuatu.news.feeds.ky.R;
import stub.forum.ForumStubServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stub forum server from the sample data and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    public ForumStubServer server;
    public ApplicationContext app;
    public MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = ForumStubServer.start(0, Paths.get("stubs/forum-sample.json"));
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.preferences.edit().putString("forum_address_1", "http://localhost:" + server.getPort() + "/").commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public void signInAsAlice() {
        app.credentialStore.save(app.forumManager.getModule(1), "alice", "alice-secret");
    }

    /** Launches MainActivity and taps a bottom panel entry. */
    public MainActivity start(String entry) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ViewGroup entries = activity.findViewById(R.id.bottom_panel_entries);
        for (int i = 0; i < entries.getChildCount(); i++)
            if (((Button) entries.getChildAt(i)).getText().equals(entry)) entries.getChildAt(i).performClick();
        settle();
        return activity;
    }

    public void settle() {
        settle(activity);
    }

    /** Runs what is queued and lays the screen out, as a frame would. */
    public static void settle(Activity screen) {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View decor = screen.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
        }
    }

    /** The fragment shown last in the list's root. */
    public <T extends Fragment> T shown(String tag) {
        Fragment root = activity.getSupportFragmentManager().findFragmentByTag("ForumRootFragment");
        return (T) root.getChildFragmentManager().findFragmentByTag(tag);
    }

    public ForumTopicFragment topics() {
        return shown("ForumTopicFragment");
    }

    /** The rows a user reads: forum names, topic titles, conversation titles. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ForumListItem) {
                ForumListItem row = (ForumListItem) item;
                rows.add(row.type == ForumListItem.ItemType.Forum ? row.forumName : row.title);
            } else if (item instanceof Forum) rows.add(((Forum) item).name);
            else if (item instanceof Conversation) rows.add(((Conversation) item).title);
        }
        return rows;
    }

    /** Taps the row that shows the text. */
    public void tapRow(ListView list, String text) {
        int position = rows(list).indexOf(text);
        int headers = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(position + headers - list.getFirstVisiblePosition()),
                position + headers, 0);
        settle();
    }

    /** Swipes the list up, a screen at a time, until its last row shows, as a user scrolls. */
    public void scrollToEnd(ListView list) {
        for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight());
            settle();
        }
    }

    /** Moves the keyboard selection down the list from its top, then presses Enter. */
    public void pressEnter(ListView list, int downs) {
        list.requestFocus();
        for (int i = 0; i <= downs; i++) {
            int key = i < downs ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_CENTER;
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            settle();
        }
    }

    /** Taps a toolbar menu entry. */
    public void tapMenu(int id) {
        activity.toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Opens a top-level forum's topics from the Forums entry. */
    public ForumTopicFragment openForum(String name) {
        start("Forums");
        tapRow(((ForumBrowseFragment) shown("ForumBrowseFragment")).listView, name);
        return topics();
    }
}
