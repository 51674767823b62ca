/*
 * Hosts the main screen: a themed toolbar, a content frame showing one list at a time, and a
 * bottom panel with one button per entry of a string array. showEntry clears the fragment back
 * stack and shows either the forum root fragment, given a display mode and the current user, or
 * the conversation box pushed on the back stack. Selection callbacks from the topic and
 * conversation lists open the matching web page through an ACTION_VIEW intent. The toolbar can
 * slide out and back, and its requested visibility is tracked for callers.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumRootFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.constant.Constants;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumModule;
import app.core.manager.ForumManager;
import app.core.util.ColorUtil;
import mel.vanuatu.news.feeds.ky.R;

/**
 * The start: a toolbar over the selected list and a bottom panel with one entry per list. Topics
 * and conversations open as web pages.
 */
public class MainActivity extends AppCompatActivity implements
        ForumTopicFragment.OnTopicSelectedListener,
        ForumConversationBoxFragment.ConversationSelectedListener {

    /** The bottom panel's entries, in the order of R.array.bottom_panel_entries; null is Forums. */
    public static final Constants.DisplayMode[] ENTRY_MODES = {null,
            Constants.DisplayMode.Subscribed, Constants.DisplayMode.Unread,
            Constants.DisplayMode.Timeline, Constants.DisplayMode.Participated,
            Constants.DisplayMode.StartedBy, Constants.DisplayMode.RepliedBy};
    /**
     * Index of the Messages entry in R.array.bottom_panel_entries. It lies past the end of
     * ENTRY_MODES, whose seven slots are indexes 0 to 6, so showEntry handles it before indexing
     * that array.
     */
    public static final int MESSAGES_ENTRY = 7;

    public ApplicationContext applicationContext;
    public Toolbar toolbar;
    /**
     * Set before the animation starts, so it reports the target state even while the toolbar is
     * still moving.
     */
    public boolean toolbarVisible = true;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        // Read once; the activity keeps using this module even if the selection changes later.
        moduleId = applicationContext.moduleManager.selectedModuleId;
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        String barColor = applicationContext.themeManager.getCurrentTheme().ActionBarBgColor;
        toolbar.setBackgroundColor(Color.parseColor(barColor));
        // The title colour is picked by the bar colour's brightness, so it stays readable on any
        // theme.
        toolbar.setTitleTextColor(ColorUtil.getForegroundColor(barColor));
        setSupportActionBar(toolbar);
        findViewById(R.id.content_frame).setBackgroundColor(getResources().getColor(
                applicationContext.themeManager.isDarkTheme() ? R.color.main_background_dark
                        : R.color.main_background_light));

        // Hands the panel view to the application-wide bottomPanel holder.
        applicationContext.bottomPanel.view = findViewById(R.id.bottom_panel);
        LinearLayout entries = findViewById(R.id.bottom_panel_entries);
        String[] names = getResources().getStringArray(R.array.bottom_panel_entries);
        for (int i = 0; i < names.length; i++) {
            // Copied to a final local so each click listener captures its own index.
            final int entry = i;
            Button button = new Button(this);
            button.setText(names[i]);
            button.setOnClickListener(v -> showEntry(entry));
            entries.addView(button);
        }

        FragmentManager manager = getSupportFragmentManager();
        // The Up arrow shows only while the back stack is non-empty, e.g. after Messages is
        // pushed.
        manager.addOnBackStackChangedListener(() -> getSupportActionBar()
                .setDisplayHomeAsUpEnabled(manager.getBackStackEntryCount() > 0));
        // Runs only on a fresh start; after recreation the fragment manager restores the shown
        // fragments itself.
        if (savedInstanceState == null) showEntry(0);
    }

    /** Shows a list of the bottom panel; Messages is pushed over the list shown. */
    public void showEntry(int entry) {
        FragmentManager manager = getSupportFragmentManager();
        // Pops every back-stack entry so that switching entries never piles screens up; it is
        // immediate so the transaction below starts from the cleared stack.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        setTitle(getResources().getStringArray(R.array.bottom_panel_entries)[entry]);
        Bundle bundle = new Bundle();
        bundle.putLong("ARG_MODULE_ID", moduleId);
        // Messages goes on the back stack, so Up or Back returns to the list committed earlier
        // without the back stack.
        if (entry == MESSAGES_ENTRY) {
            Fragment box = new ForumConversationBoxFragment();
            box.setArguments(bundle);
            manager.beginTransaction().replace(R.id.content_frame, box, "ForumConversationBoxFragment")
                    .addToBackStack("ForumConversationBoxFragment").commit();
            return;
        }
        // Entry 0, Forums, has a null mode and gets only the module id.
        if (ENTRY_MODES[entry] != null) {
            bundle.putSerializable("ARG_DISPLAY_MODE", ENTRY_MODES[entry]);
            ForumModule module = applicationContext.forumManager.getModule(moduleId);
            boolean signedIn = module.isSignedIn();
            // A signed-in user is passed by session name and id; a guest gets the user name stored
            // for the module and a null id.
            bundle.putString("ARG_USER_NAME", signedIn ? module.session.userName
                    : applicationContext.credentialStore.getUserName(module));
            bundle.putString("ARG_USER_ID", signedIn ? module.session.userId : null);
        }
        Fragment root = new ForumRootFragment();
        root.setArguments(bundle);
        // Made the primary navigation fragment so Back is offered to the root's child fragments
        // first.
        manager.beginTransaction().replace(R.id.content_frame, root, "ForumRootFragment")
                .setPrimaryNavigationFragment(root).commit();
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(@Nullable Runnable endAction) {
        toolbarVisible = false;
        // Slides the toolbar up by its own height; the end action, if given, runs when the
        // animation ends.
        toolbar.animate().translationY(-toolbar.getHeight()).withEndAction(endAction);
    }

    public void showToolbar(@Nullable Runnable endAction) {
        toolbarVisible = true;
        toolbar.animate().translationY(0).withEndAction(endAction);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up pops one back-stack entry instead of finishing the activity.
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arrive at this activity, so they are forwarded to the conversation box whenever
        // that fragment is present.
        Fragment box = getSupportFragmentManager().findFragmentByTag("ForumConversationBoxFragment");
        if (box != null) box.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }

    /** Opens the selected topic's web page. */
    public static void openTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext context = (ApplicationContext) activity.getApplicationContext();
        // Title and announcement state come from the item stored as selected in the shared forum
        // state, so the list must set it before calling back.
        ForumListItem item = context.forumState.selectedItem;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ForumManager.buildTopicUrl(
                context.forumManager.getModule(moduleId), topicId, item.title, forumId,
                item.isAnnouncement))));
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ForumManager.buildConversationUrl(
                applicationContext.forumManager.getModule(moduleId), conversationId))));
    }
}
