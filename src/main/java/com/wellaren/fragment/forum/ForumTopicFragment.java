/*
 * Shows one forum module's topics as a paged list, with subscribed forums above them in subscribed
 * mode, and the display mode passed in the arguments picks which forum query runs.
 * onActivityCreated reads the arguments and wires up the list, the header spacer, the loading
 * footer, the floating button and the scroll listener, then starts a TopicLoadTask unless one
 * already exists. That task signs in when needed, fetches the next page, turns each Topic into a
 * ForumListItem and appends the rows to a single TopicAdapter. The fields page, hasMore and
 * loading are shared by the scroll listener, the task and the refresh paths, and each refresh
 * resets page to -1 and hasMore to true before starting a new task. Clicks, context menu actions
 * and menu actions subtract headerOffset to turn list positions into adapter positions, then open
 * a topic or forum, share a topic, or toggle a subscription through SubscribeTask.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import app.core.common.BackgroundTask;
import app.core.common.ColorShade;
import app.core.common.MenuTint;
import app.core.constant.Constants;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.Topic;
import app.core.manager.ForumManager;
import app.core.util.ColorUtil;
import app.core.util.DateUtil;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import mel.vanuatu.news.feeds.ky.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The search view listeners send a submitted query to ForumSearchActivity, the swipe listener
 * reloads from the first page, and the observable scroll callbacks hide or show the floating
 * button and the toolbar as the user drags.
 */
public class ForumTopicFragment extends Fragment implements
        SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Set only when the host is a MainActivity and null otherwise, so onUpOrCancelMotionEvent
     * shows or hides the toolbar and bottom panel only under that host.
     */
    public MainActivity activity;
    /**
     * Used only by onRefresh, to stop the swipe spinner one second after a pull.
     */
    public final Handler handler = new Handler();
    /**
     * Looked up in onCreateOptionsMenu, so it stays null until the menu exists. The search text
     * click in onResume expands it and onQueryTextSubmit collapses it.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    public ObservableListView listView;
    /**
     * An empty spacer row, added only under ForumSearchActivity or MainActivity, that is as tall
     * as the action bar plus a few extra dp so the first real row starts below the bars.
     */
    public View headerView;
    /**
     * 1 when the spacer header is in the list, otherwise 0. ListView positions count header rows,
     * so adapter index = list position − headerOffset: with the header, tapping list position 3
     * opens adapter item 2.
     */
    public int headerOffset;
    /**
     * Loading row shown at the end of the list while more pages may exist, and removed once a load
     * reports that paging is over.
     */
    public View footerView;
    public FloatingActionButton fab;
    public TextView emptyView;
    public MultiSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Stays true until a page returns fewer than pageSize topics or the mode (StartedBy,
     * RepliedBy) has no paging. It gates both the scroll-triggered load and whether a footer is
     * added when the view is built.
     */
    public boolean hasMore = true;
    /**
     * Set true in onPreExecute. While it is true the scroll listener starts no new task, which
     * keeps one page request in flight at a time.
     */
    public boolean loading = false;
    /**
     * Index of the last page loaded, where -1 means none. A load asks for page + 1 and increments
     * page only after data has arrived, so a failed load retries the same page.
     */
    public int page = -1;
    /**
     * Rows requested per call. A page shorter than this is taken as the last one.
     */
    public int pageSize = 20;
    /**
     * True only in Browse mode, and set in onCreateOptionsMenu. onActivityCreated uses the stored
     * value for the button's first visibility, and the scroll handler moves the button only when
     * it is true.
     */
    public boolean fabShown = false;

    /**
     * The host activity, cast in onAttach. openTopic reports the chosen topic to it.
     */
    public OnTopicSelectedListener listener;
    /**
     * Created by the first successful load and kept afterwards: later pages are appended to it and
     * refreshes clear it in place, so a rebuilt view can reattach the same rows.
     */
    public TopicAdapter adapter;
    public ApplicationContext applicationContext;
    /**
     * Identifies the forum module in every ForumManager call and every intent this fragment
     * starts.
     */
    public long moduleId;
    /**
     * Present only in Browse navigation. It is the forum whose topics are fetched and the forum a
     * new topic is posted into.
     */
    public String forumId;
    /**
     * Chooses which ForumManager query doInBackground runs, and whether the new-topic menu item
     * and the floating button appear.
     */
    public Constants.DisplayMode displayMode;
    /**
     * userName and userId are passed to the Participated, StartedBy and RepliedBy queries.
     */
    public String userName;
    public String userId;
    /**
     * The text searched for in Search mode.
     */
    public String searchQuery;
    /**
     * The latest load task, null before the first load. onActivityCreated uses null to tell a new
     * fragment apart from one whose view is being rebuilt.
     */
    public TopicLoadTask loadTask;
    /**
     * The module record that is checked for sign-in, search support and the new-post indicator.
     * doInBackground fills its config and session on demand.
     */
    public ForumModule forumInfo;

    @Override
    public void onAttach(Activity activity) {
        // The host must implement OnTopicSelectedListener, so a wrong host fails with this
        // exception as soon as the fragment is attached rather than on the first tap.
        super.onAttach(activity);
        try {
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public boolean onClose() {
        // Returning false leaves SearchView to do its default clearing and collapsing on close.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so getView() already returns the inflated layout. Any
        // exception during setup is logged and the rest of setup is skipped.
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle arguments = getArguments();
            // ARG_MODULE_ID and ARG_DISPLAY_MODE drive every later step. The string arguments are
            // null when absent.
            moduleId = arguments.getLong("ARG_MODULE_ID");
            userName = arguments.getString("ARG_USER_NAME");
            userId = arguments.getString("ARG_USER_ID");
            searchQuery = arguments.getString("ARG_SEARCH_QUERY");

            // Marks this module as the selected one in the module manager before its forum record
            // is fetched.
            applicationContext.moduleManager.selectModule(moduleId);

            forumInfo = applicationContext.forumManager.getModule(moduleId);
            displayMode = (Constants.DisplayMode) arguments.getSerializable("ARG_DISPLAY_MODE");
            // Without this key, forumId keeps whatever value it already had.
            if (arguments.containsKey("ARG_FORUM_ID"))
                forumId = arguments.getString("ARG_FORUM_ID");
            View layout = getView();

            emptyView = layout.findViewById(R.id.empty);
            listView = layout
                    .findViewById(R.id.list);
            // Reset on every view build and set to 1 only when the header is really added, so the
            // offset always matches the list it is subtracted from.
            headerOffset = 0;

            if (getActivity() instanceof ForumSearchActivity
                    || getActivity() instanceof MainActivity) {
                headerOffset = 1;
                // MainActivity gets 50 dp more than ForumSearchActivity, so the spacer height is
                // the action bar size plus 54 dp there and plus 4 dp otherwise, converted with
                // DisplayUtils.dpToPx.
                int extraHeight = 0;
                if (getActivity() instanceof MainActivity)
                    extraHeight = 50;
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
                        + DisplayUtils.dpToPx(applicationContext, (extraHeight + 4))));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                // Added as not selectable, so taps on the spacer are not reported as item clicks.
                // It still takes list position 0, which is why headerOffset exists.
                listView.addHeaderView(headerView, null, false);

            }

            // Sends the list's gesture callbacks to onUpOrCancelMotionEvent and the other
            // ObservableScrollViewCallbacks methods of this fragment.
            listView.setScrollViewCallbacks(this);

            fab = layout.findViewById(R.id.float_action_button);
            // The theme supplies the button color as a string. If Color.parseColor rejects it, the
            // error is logged and the button keeps its default colors.
            try {
                fab.setColorNormal(Color.parseColor(applicationContext.themeManager.getCurrentTheme().FloatActionButtonBgColor));
                // The pressed state uses the same theme color darkened by 0.2.
                fab.setColorPressed(ColorShade.darken(Color.parseColor(applicationContext.themeManager.getCurrentTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // fabShown is only set by onCreateOptionsMenu. When the view is built first it is
            // still false and the button starts hidden, and onCreateOptionsMenu shows it later in
            // Browse mode.
            if (fabShown) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Users who are not signed in are sent to the sign-in screen. Signed-in users
                    // open the new-topic screen for a result, with request code 4, which
                    // onActivityResult handles by reloading the list.
                    if (!forumInfo.isSignedIn()) {
                        Intent intent = new Intent(applicationContext,
                                ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        applicationContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(applicationContext,
                                ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both stay hidden until a load decides which one to show. The progress bar covers the
            // gap meanwhile.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Needed so that a long press on a row calls onCreateContextMenu and
            // onContextItemSelected.
            registerForContextMenu(listView);
            if (applicationContext.themeManager.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            else
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));

            // Set OnItemClickListener so we can be notified on item clicks
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // getItemAtPosition takes the raw list position, header included, while
                    // openForum and openTopic take adapter indexes, hence the subtraction.
                    if (((ForumListItem) parent.getItemAtPosition(position)).type == ForumListItem.ItemType.Forum) {
                        openForum(position - headerOffset);
                    } else
                        openTopic(position - headerOffset);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(final AbsListView view,
                        final int firstVisibleItem, final int visibleItemCount,
                        final int totalItemCount) {
                    // Fires when the last visible row is the last row in the list. totalItemCount
                    // includes the header and footer, so with a header, 20 rows and a footer (22
                    // in all), first visible 15 and 7 visible gives 22 and starts the next page.
                    if (hasMore
                            && visibleItemCount > 0
                            && totalItemCount > 0
                            && ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
                        // A new task starts only after the previous one has finished and no load
                        // is marked in progress. Before the first task exists, scrolling starts
                        // nothing.
                        if (!loading
                                && loadTask != null
                                && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadTask = new TopicLoadTask();
                            loadTask.execute();
                        }

                    }
                }
            });

            // The footer is added only while more pages may come, so a view rebuilt after paging
            // ended has no spinner row.
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A task that already exists means the view was rebuilt. The kept adapter is
            // reattached instead of reloading. If the task is still running, nothing is shown here
            // and its onPostExecute fills the new list.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no adapter the list is cleared and the empty view takes its place.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First build of this fragment: start loading page 0.
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 is the new-topic screen, and result code 1 is the only one treated as a
        // posted topic. The list is then cleared and reloaded from the first page.
        if (requestCode == 4 && resultCode == 1) {
            if (adapter != null) { // Reload
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            page = -1;
            hasMore = true;
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }
        // The application object must be an ApplicationContext. Every manager this fragment uses
        // is reached through it.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are offered to each fragment in turn until one returns true, so
        // only the fragment the user can see acts on them.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // toggleSubscribe receives the raw list position and subtracts the header
                    // itself, because it also needs the on-screen row. shareTopic receives the
                    // adapter index.
                    toggleSubscribe(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerOffset);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return super.onContextItemSelected(item);
        } else {
            return false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // info.position counts the header row, so it is shifted to an adapter index before the
            // item is read.
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;

            // Get adapter item
            ForumListItem item = adapter.getItem(info.position - headerOffset);

            // Set menu header title
            if (item.title != null)
                menu.setHeaderTitle(item.title);

            // Inflate menu
            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);

            // Subscribing needs a signed-in session, so the item is hidden otherwise.
            MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            if (!forumInfo.isSignedIn())
                subscribeMenuItem.setVisible(false);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Returns the layout that onViewCreated and onActivityCreated then search for the swipe
        // container, list, empty view, button and progress bar.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to the app's view tracker each time it becomes active.
        applicationContext.viewTracker.setCurrentView(Constants.ViewName.FeedArticleView);
        // The search text lives in the host's app bar and may be missing. When it exists it is
        // shown only in search mode 2, and tapping it expands the menu's search view.
        TextView searchText = getActivity().findViewById(R.id.app_bar_search);
        if (searchText != null) {
            searchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (applicationContext.settings.getSearchMode() == 2)
                searchText.setVisibility(View.VISIBLE);
            else
                searchText.setVisibility(View.GONE);
        }
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Ignored while a load is running. Otherwise the rows are cleared, paging starts
                // again from page 0, and in Subscribed mode the manager's subscription state is
                // reset first so the new load fetches it again.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (displayMode == Constants.DisplayMode.Subscribed) applicationContext.forumManager.resetSubscriptions(moduleId);
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    hasMore = true;
                    loadTask = new TopicLoadTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_thread:
                // Same sign-in check as the floating button. A posted topic returns through
                // onActivityResult with request code 4.
                if (!forumInfo.isSignedIn()) {
                    Intent intent = new Intent(applicationContext,
                            ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    applicationContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(applicationContext,
                            ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
                break;
        }
        // The super result is returned even for the two items handled above.
        return super.onOptionsItemSelected(item);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_refresh);
        // Re-enabled each time the menu is prepared, so the refresh item stays usable.
        item.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            // The search item stays visible only when the module is signed in or supports search
            // and the host is MainActivity. Only then is its SearchView wired to this fragment.
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (applicationContext.settings.getSearchMode() == 1)
                searchMenuItem.setVisible(true);

            if (!forumInfo.isSignedIn() && !forumInfo.isSearchSupported()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            MenuItem newMenuItem = menu.findItem(R.id.menu_new_thread);

            // Posting a topic needs a forumId, so the pencil item and the floating button appear
            // only in Browse mode.
            newMenuItem.setVisible(displayMode == Constants.DisplayMode.Browse);

            // Also stores the decision in fabShown, which onActivityCreated and the scroll handler
            // read later.
            fabShown = displayMode == Constants.DisplayMode.Browse;
            if (fabShown) fab.show(false);
            else fab.hide(false);

            // Icons are tinted white when the theme's action bar background calls for a white
            // foreground, and grey600 otherwise.
            if (ColorUtil.getForegroundColor(applicationContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuTint.tintIcon(applicationContext,
                        refreshMenuItem, R.color.white);

                newMenuItem.setIcon(R.drawable.pencil_outline);
                MenuTint.tintIcon(applicationContext,
                        newMenuItem, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuTint.tintIcon(applicationContext,
                        searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuTint.tintIcon(applicationContext,
                        refreshMenuItem, R.color.grey600);

                newMenuItem.setIcon(R.drawable.pencil_outline);
                MenuTint.tintIcon(applicationContext,
                        newMenuItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuTint.tintIcon(applicationContext,
                        searchMenuItem, R.color.grey600);
            }

            // The subscribe toggle is a context-menu item and is always hidden in the options
            // menu.
            MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            subscribeMenuItem.setVisible(false);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Loads one page per run. doInBackground keeps its results in these fields, and onPostExecute
     * turns them into rows, updates page and hasMore, and chooses between the list and the empty
     * view.
     */
    public class TopicLoadTask extends BackgroundTask<Void, Void, Boolean> {
        public List<Topic> stickyTopics;
        public List<Topic> announcementTopics;
        public List<Topic> topics;
        public List<Forum> subscribedForums;
        public String errorMessage;
        /**
         * Set false only when a StartedBy or RepliedBy result reports failure. onPostExecute then
         * shows errorMessage and skips the row update.
         */
        public boolean success = true;

        @Override
        public void onPreExecute() {
            loading = true;
            // The full-screen progress bar appears only when there are no rows yet. Later pages
            // rely on the footer row.
            if (adapter == null || adapter.getCount() == 0) showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The next page after the last one loaded: page -1 gives 0.
                int loadingPage = page + 1;
                // Loads the module config and signs in when the module has none yet. Stored
                // credentials are copied into the manager only when it has none.
                if (forumInfo.config == null)
                    applicationContext.forumManager.loadConfig(moduleId);
                if (forumInfo.session == null) {
                    if (!applicationContext.forumManager.hasCredentials()) {
                        String userName = applicationContext.credentialStore
                                .getUserName(forumInfo);
                        String password = applicationContext.credentialStore
                                .getPassword(forumInfo);
                        applicationContext.forumManager.setCredentials(userName, password);
                    }
                    applicationContext.forumManager.signIn(moduleId);
                }
                if (displayMode == Constants.DisplayMode.Browse) {
                    // Sticky (TOP) and announcement (ANN) topics are fetched only with the first
                    // page, using the same page and size. Plain topics use an empty filter.
                    if (loadingPage == 0) { // The first load
                        stickyTopics = applicationContext.forumManager.getTopics(moduleId,
                                forumId, loadingPage, pageSize, "TOP");
                        announcementTopics = applicationContext.forumManager.getTopics(
                                moduleId, forumId, loadingPage,
                                pageSize, "ANN");
                    }
                    topics = applicationContext.forumManager.getTopics(moduleId,
                            forumId, loadingPage, pageSize, "");
                } else if (displayMode == Constants.DisplayMode.Subscribed) {
                    topics = applicationContext.forumManager.getSubscribedTopics(moduleId, loadingPage, pageSize);
                    // Subscribed forums are refreshed and read only with the first page, so forum
                    // rows appear once, above the first page of topics.
                    if (loadingPage == 0) {
                        applicationContext.forumManager.refreshSubscribedForums(moduleId);
                        subscribedForums = applicationContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == Constants.DisplayMode.Participated) {
                    topics = applicationContext.forumManager.getParticipatedTopics(moduleId, loadingPage, pageSize,
                            userName, userId);
                } else if (displayMode == Constants.DisplayMode.Unread) {
                    topics = applicationContext.forumManager.getUnreadTopics(moduleId, loadingPage, pageSize);
                } else if (displayMode == Constants.DisplayMode.Timeline) {
                    topics = applicationContext.forumManager.getLatestTopics(moduleId, loadingPage, pageSize);
                } else if (displayMode == Constants.DisplayMode.StartedBy) {
                    // This query takes no page arguments, so hasMore is cleared and scrolling asks
                    // for nothing more. A null result leaves topics null.
                    ForumManager.TopicListResult result = applicationContext.forumManager
                            .getTopicsStartedBy(moduleId, userName,
                                    userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }

                    hasMore = false;
                } else if (displayMode == Constants.DisplayMode.RepliedBy) {
                    ForumManager.TopicListResult result = applicationContext.forumManager
                            .getTopicsRepliedBy(moduleId, userName,
                                    userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }

                    hasMore = false;
                } else if (displayMode == Constants.DisplayMode.Search) {
                    topics = applicationContext.forumManager.searchTopics(moduleId,
                            loadingPage, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                // Any failure returns false, which onPostExecute reports with the standard error
                // toast.
                ErrorLogger.logException(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // The fragment may have left its activity while the request ran. Touching views or
                // resources then would fail, so the result is dropped.
                if (!isAdded()) return;

                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    // Rows already loaded stay visible, and the empty view appears only if there
                    // are none.
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgress();
                    return;
                }

                if (result != null && result) {
                    // Nothing came back, for example in a display mode with no query branch. page
                    // stays unchanged.
                    if (topics == null && subscribedForums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgress();
                        return;
                    }

                    // Advanced only here, after data has arrived. The first successful load moves
                    // page from -1 to 0.
                    page++;

                    if (page == 0) {
                        // Each header topic is inserted at index 0, so the order flips and
                        // announcements end up above stickies. With topics [T1], stickies [S1, S2]
                        // and announcements [N1], the result is [N1, S2, S1, T1]. Deleted topics
                        // are skipped.
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (Topic header : stickyTopics) {
                                if (!header.isDeleted) {
                                    header.isSticky = true;
                                    topics.add(0, header);
                                }
                            }
                        }
                        if (announcementTopics != null
                                && announcementTopics.size() > 0) {
                            for (Topic header : announcementTopics) {
                                if (!header.isDeleted) {
                                    header.isAnnouncement = true;
                                    topics.add(0, header);
                                }
                            }
                        }
                    }

                    // Forum rows come first, then topic rows, each copied field by field into a
                    // ForumListItem with its type set so the adapter and the click handler can
                    // tell them apart.
                    List<ForumListItem> items = new ArrayList<>();
                    if (subscribedForums != null && subscribedForums.size() > 0) {
                        for (Forum forum : subscribedForums) {
                            ForumListItem item = new ForumListItem();
                            item.type = ForumListItem.ItemType.Forum;
                            item.forumId = forum.id;
                            item.forumName = forum.name;
                            item.isNew = forum.isNew;
                            items.add(item);
                        }
                    }

                    for (Topic topic : topics) {
                        ForumListItem item = new ForumListItem();
                        item.type = ForumListItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.isSticky = topic.isSticky;
                        item.isAnnouncement = topic.isAnnouncement;
                        item.isClosed = topic.isClosed;
                        item.isDeleted = topic.isDeleted;
                        item.replyCount = topic.replyCount;
                        item.isNew = topic.isNew;
                        item.viewCount = topic.viewCount;
                        item.authorDisplayName = topic.authorDisplayName;
                        item.authorUserName = topic.authorUserName;
                        item.authorName = topic.authorName;
                        item.likeCount = topic.likeCount;
                        item.lastReplyTime = topic.lastReplyTime;
                        item.postTime = topic.postTime;
                        item.shortContent = topic.shortContent;
                        item.iconUrl = topic.iconUrl;
                        item.isSubscribed = topic.isSubscribed;
                        item.canDelete = topic.canDelete;
                        item.canClose = topic.canClose;
                        item.canStick = topic.canStick;
                        item.canMove = topic.canMove;
                        item.canApprove = topic.canApprove;
                        item.isApproved = topic.isApproved;
                        item.canRename = topic.canRename;
                        items.add(item);
                    }

                    // Created once, with the row layout chosen by theme. Later loads append to it
                    // with addAll.
                    if (adapter == null) {
                        if (applicationContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(applicationContext,
                                    R.layout.forum_topic,
                                    items,
                                    R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(applicationContext,
                                    R.layout.forum_topic,
                                    items,
                                    R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);

                        // After a view rebuild the list may hold no adapter, so the kept one is
                        // attached again.
                        if (listView.getAdapter() == null)
                            listView.setAdapter(adapter);
                    }

                    // The count includes header topics inserted on page 0. Eighteen plain topics
                    // plus three stickies make 21, which is not below 20, so paging goes on. A
                    // later page of 13 ends it and removes the footer.
                    if (topics.size() < pageSize)
                        hasMore = false;

                    if (!hasMore)
                        listView.removeFooterView(footerView);

                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);

                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // After the first page the list is scrolled back to just below the spacer
                    // header.
                    if (page == 0)
                        listView.setSelectionAfterHeaderView();

                    loading = false;
                    hideProgress();
                } else {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();

                    // Rows already loaded stay shown, and clearing loading lets a scroll to the end
                    // retry the same page.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    hideProgress();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Subscribes to or unsubscribes from one topic row, where position is an adapter index. The
     * item's flag is flipped before the request and flipped back in onPostExecute if the request
     * fails, so the row shows the new state at once.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ForumManager.ActionResult> {
        public ForumListItem item;
        public int position;

        public SubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showProgressBar();
            try {
                item = adapter.getItem(position);
                // Forum rows cannot be subscribed here, so the task cancels itself for anything
                // that is not a topic.
                if (item == null || item.type != ForumListItem.ItemType.Topic) cancel(false);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ForumManager.ActionResult doInBackground(Void... params) {
            try {
                // The stored flag decides the direction: a subscribed topic is unsubscribed and
                // the other way round. Exceptions return null, which onPostExecute treats as a
                // failure.
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return applicationContext.forumManager
                            .unsubscribeTopic(moduleId, item.topicId);

                } else {
                    item.isSubscribed = true;
                    return applicationContext.forumManager
                            .subscribeTopic(moduleId, item.topicId);

                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumManager.ActionResult result) {
            hideProgress();
            if (result == null || !result.success) {
                // The request failed, so the flag and icon flipped for it are turned back.
                item.isSubscribed = !item.isSubscribed;
                adapter.notifyDataSetChanged();
                // The server's message is shown when there is one, and the standard error text
                // otherwise.
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(),
                            result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // A gesture that ends moving up hides the floating button and a gesture that ends moving
        // down shows it, both animated, and only in modes where the button belongs.
        if (scrollState == ScrollState.UP) {
            if (fabShown && !fab.isHidden())
                fab.hide(true);
        } else if (scrollState == ScrollState.DOWN) {
            if (fabShown && fab.isHidden())
                fab.show(true);
        }

        // Under MainActivity the same gestures also hide or show the toolbar and the bottom panel,
        // and only when their visibility actually changes.
        if (activity != null) {
            if (scrollState == ScrollState.UP) {
                if (activity.isToolbarVisible()) {
                    activity.hideToolbar(null);
                    applicationContext.bottomPanel.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!activity.isToolbarVisible()) {
                    activity.showToolbar(null);
                    applicationContext.bottomPanel.show();
                }
            }
        }
    }

    /**
     * Builds two kinds of rows, forum rows and topic rows, each with its own layout and reused
     * through a ViewHolder kept in the view's tag.
     */
    public class TopicAdapter extends ArrayAdapter<ForumListItem> {
        public LayoutInflater inflater;
        public int itemLayout;
        public ApplicationContext context;

        public TopicAdapter(Context context,
               int layout, List<ForumListItem> objects, int itemLayout) {
            super(context, layout, objects);
            // Keeps the application context, cast to ApplicationContext, for theme and resource
            // lookups in getView.
            this.context = (ApplicationContext) context.getApplicationContext();
            this.itemLayout = itemLayout;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // Must stay above every value getItemViewType can return, because ListView recycles
            // views per type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The type ordinal keeps recycled views of each row kind separate, so a convertView
            // passed to getView always has the holder of its own kind.
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View v = convertView;
            ViewHolder holder;
            // Forum rows fill only the name and icon of the holder.
            if (type == ForumListItem.ItemType.Forum.ordinal()) {
                try {
                    if (v == null) {
                        if (context.themeManager.isDarkTheme())
                            v = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        else
                            v = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);

                        holder = new ViewHolder();
                        holder.forumIcon = v.findViewById(
                                R.id.icon);
                        holder.forumNameView = v
                                .findViewById(R.id.title);
                        v.setTag(holder);
                    } else {
                        holder = (ViewHolder) v.getTag();
                    }

                    ForumListItem item = getItem(position);

                    holder.forumNameView.setText(item.forumName);

                    if (context.themeManager.isDarkTheme()) {
                        // When the module supports new-post markers and the user is signed in, a
                        // forum with nothing new is drawn in the muted footer color. Otherwise the
                        // normal title color is used.
                        if (forumInfo.supportsNewPostIndicator()
                                && forumInfo.isSignedIn() && !item.isNew) {
                            holder.forumNameView.setTextColor(context.getResources()
                                    .getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(context.getResources()
                                    .getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumNameView.setTextColor(context.getResources()
                                    .getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(context.getResources()
                                    .getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumInfo.supportsNewPostIndicator()
                                && forumInfo.isSignedIn() && !item.isNew) {
                            holder.forumNameView.setTextColor(context.getResources()
                                    .getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(context.getResources()
                                    .getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumNameView.setTextColor(context.getResources()
                                    .getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(context.getResources()
                                    .getColor(R.color.theme_light_title));
                        }
                    }
                    return v;
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
                return v;
            } else {
                try {
                    if (v == null) {
                        v = inflater.inflate(itemLayout, null, false);
                        holder = new ViewHolder();

                        holder.titleView = v
                                .findViewById(R.id.topictitle);
                        holder.replyCountView = v
                                .findViewById(R.id.reply_num);
                        holder.replyIcon = v
                                .findViewById(R.id.reply_icon);
                        holder.breaker = v
                                .findViewById(R.id.breaker);
                        holder.likeCountView = v
                                .findViewById(R.id.like_num);
                        holder.likeIcon = v
                                .findViewById(R.id.like_icon);
                        holder.breaker3 = v
                                .findViewById(R.id.breaker3);
                        holder.viewCountView = v
                                .findViewById(R.id.view_num);
                        holder.viewIcon = v
                                .findViewById(R.id.view_icon);
                        holder.breaker2 = v
                                .findViewById(R.id.breaker2);
                        holder.subscribeIcon = v
                                .findViewById(R.id.subscribe_icon);
                        holder.authorView = v
                                .findViewById(R.id.topicauthor);
                        holder.shortContentView = v
                                .findViewById(R.id.shortcontent);
                        holder.timeView = v
                                .findViewById(R.id.topictime);
                        holder.avatarView = v
                                .findViewById(R.id.usericon);
                        holder.stickyIcon = v
                                .findViewById(R.id.topic_sticky);
                        holder.announcementIcon = v
                                .findViewById(R.id.topic_ann);
                        holder.closedIcon = v
                                .findViewById(R.id.close);
                        holder.forumTitleLayout = v
                                .findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = v
                                .findViewById(R.id.forumtitle);

                        v.setTag(holder);
                    } else {
                        holder = (ViewHolder) v.getTag();
                    }

                    ForumListItem item = getItem(position);

                    if (context.themeManager.isDarkTheme()) {
                        // Same rule for topic titles: a topic with no new posts is muted only when
                        // the module tracks new posts and the user is signed in.
                        if (forumInfo.supportsNewPostIndicator()
                                && forumInfo.isSignedIn() && !item.isNew)
                            holder.titleView.setTextColor(context.getResources()
                                    .getColor(R.color.theme_dark_footer));
                        else
                            holder.titleView.setTextColor(context.getResources()
                                    .getColor(R.color.theme_dark_title));
                    } else {
                        if (forumInfo.supportsNewPostIndicator()
                                && forumInfo.isSignedIn() && !item.isNew)
                            holder.titleView.setTextColor(context.getResources()
                                    .getColor(R.color.theme_light_footer));
                        else
                            holder.titleView.setTextColor(context.getResources()
                                    .getColor(R.color.theme_light_title));
                    }

                    // Strikethrough is both set and cleared, because a recycled view keeps the
                    // paint flags of the row it showed before.
                    if (item.isDeleted) {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags()
                                & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    holder.titleView.setText(item.title);

                    if (context.themeManager.isDarkTheme()) {
                        holder.authorView.setTextColor(context.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.replyCountView.setTextColor(context.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.viewCountView.setTextColor(context.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.likeCountView.setTextColor(context.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(context.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(context.getResources()
                                .getColor(R.color.theme_dark_footer));
                    } else {
                        holder.authorView.setTextColor(context.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.replyCountView.setTextColor(context.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.likeCountView.setTextColor(context.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.viewCountView.setTextColor(context.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(context.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(context.getResources()
                                .getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from display name to user name to author name, and is
                    // left blank when all three are null.
                    String username = item.authorDisplayName;
                    if (username == null)
                        username = item.authorUserName;
                    if (username == null)
                        username = item.authorName;
                    if (username == null)
                        holder.authorView.setText("");
                    else holder.authorView.setText(username);

                    // Each count and its icon appear only when the count is above zero. The like
                    // count also hides its own separator.
                    if (item.viewCount > 0) {
                        holder.viewCountView.setText(String.valueOf(item.viewCount));
                        holder.viewCountView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCountView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCountView.setText(String.valueOf(item.replyCount));
                        holder.replyCountView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCountView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeCountView.setText(String.valueOf(item.likeCount));
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Shows the last reply time, or the post time when there has been no reply:
                    // only the time of day for today's dates, the date otherwise. The time view
                    // stays visible even when there is no date.
                    Date date = item.lastReplyTime;
                    if (date == null)
                        date = item.postTime;
                    if (date != null) {
                        holder.timeView.setVisibility(View.VISIBLE);
                        if (DateUtil.isSameDay(date, new Date()))
                            holder.timeView.setText(DateUtil.formatTime(context,
                                    date, TimeZone.getDefault()));
                        else
                            holder.timeView.setText(DateUtil.formatDate(context,
                                    date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContentView.setText(item.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    } else
                        holder.shortContentView.setVisibility(View.GONE);

                    if (item.iconUrl != null && item.iconUrl.length() > 0) {
                        Uri imageUri = Uri.parse(item.iconUrl);
                        holder.avatarView.setImageURI(imageUri);
                    } else {
                        if (context.themeManager.isDarkTheme())
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        else
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }

                    if (item.isClosed)
                        holder.closedIcon.setVisibility(View.VISIBLE);
                    else
                        holder.closedIcon.setVisibility(View.GONE);

                    if (item.isSticky)
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    else
                        holder.stickyIcon.setVisibility(View.GONE);

                    if (item.isAnnouncement)
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    else
                        holder.announcementIcon.setVisibility(View.GONE);

                    // The separators depend on how many of the reply, view and time fields are
                    // visible. Since the time view is always visible, replies 5 and views 30 make
                    // 3 and show both, while replies 5 and views 0 make 2 and show only breaker2.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    int visible = 0;

                    if (holder.replyCountView.getVisibility() == View.VISIBLE)
                        visible = visible + 1;
                    if (holder.viewCountView.getVisibility() == View.VISIBLE)
                        visible = visible + 1;
                    if (holder.timeView.getVisibility() == View.VISIBLE)
                        visible = visible + 1;

                    if (visible == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (visible == 2) {
                        if (holder.replyCountView.getVisibility() == View.VISIBLE
                                && holder.viewCountView.getVisibility() == View.VISIBLE
                                && holder.timeView.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    if (item.isSubscribed)
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    else
                        holder.subscribeIcon.setVisibility(View.GONE);
                    return v;
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                return v;
            }
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or -1 when the theme does not define
     * it. The array is recycled after use.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] attributes = new int[]{R.attr.actionBarSize};
        TypedArray array = getActivity().obtainStyledAttributes(tv.data, attributes);
        int size = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return size;
    }


    /**
     * One holder class for both row kinds. Forum rows use forumNameView and forumIcon, and topic
     * rows use the rest.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView replyCountView;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeCountView;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewCountView;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView avatarView;
        public TextView shortContentView;
        public TextView timeView;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closedIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;
        public TextView forumNameView;
        public ImageView forumIcon;
    }

    /**
     * ListView children exist only for rows on screen, so a list position is shifted by the first
     * visible position: first visible 10 and index 12 give child 2. Off-screen positions return
     * null.
     */
    public final View getChildViewAt(int index) {
        try {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            if (index >= firstVisiblePosition
                    && index <= listView.getLastVisiblePosition()) {
                int wantedChild = index - firstVisiblePosition;
                return listView.getChildAt(wantedChild);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return null;
    }

    public final void hideProgress() {
        try {
            // Fades the progress bar out, and HideProgressListener sets it to GONE when the fade
            // ends. Without a view there is nothing to hide.
            if (getView() != null) {
                ProgressBar progressBar = getView()
                        .findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public interface OnTopicSelectedListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Opens either a topic list or a forum browser inside the parent fragment's child manager, so
     * this fragment must be nested in a parent that holds both container frames.
     */
    public void navigateToForum(Long moduleId, String forumId, String topicId) {
        try {
            ForumModule module = applicationContext.forumManager.getModule(moduleId);


            Forum forum = applicationContext.forumManager.getForum(moduleId, forumId);

            if (forum == null) return; // invalid forum

            boolean hasSubForums = false;

            // Only a forum that is not a category is scanned for sub-forums, by matching other
            // forums' parentId against forumId.
            if (!forum.isCategory) {
                for (Forum other : module.forums) {
                    if (other.parentId.equals(forumId)) {
                        hasSubForums = true;
                        break;
                    }
                }
            }

            // && binds tighter than ||, so a topic list opens for a plain forum without
            // sub-forums, or whenever topicId equals forumId. With the "-1" that openForum passes,
            // the second case holds only for a forum whose id is "-1".
            if (!forum.isCategory && !hasSubForums || topicId.equals(forumId)) {
                Fragment fragment = new ForumTopicFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ARG_FORUM_ID", forumId);
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getParentFragment()
                        .getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commitAllowingStateLoss lets navigation happen even after the activity has saved
                // its state. Such a transaction can be lost if the activity is later restored.
                transaction.commitAllowingStateLoss();
            } else {
                Fragment fragment = new ForumBrowseFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ForumId", forumId);
                bundle.putLong("ModuleId", moduleId);
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getParentFragment()
                        .getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) applicationContext
                    .getSystemService(Context.SEARCH_SERVICE);
            // Links the search view to the host activity's searchable configuration when the
            // search service is available. Query submission is handled by this fragment in any
            // case.
            if (searchManager != null) {
                SearchableInfo info = searchManager
                        .getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void openForum(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            // position is an adapter index. "-1" is passed as topicId, so navigateToForum decides
            // from the forum's category and sub-forum state.
            navigateToForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void openTopic(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            if (item == null || item.type != ForumListItem.ItemType.Topic) return;

            // The chosen row is stored in the shared forum state before the host is notified, so
            // the screen opened by the host can read it.
            applicationContext.forumState.selectedItem = item;
            listener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void shareTopic(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            if (item == null) return;
            if (item.type != ForumListItem.ItemType.Topic) return;
            // The share text is the title, a blank line and the topic link built from the module
            // and item fields, sent as plain text through the system chooser.
            String link = ForumManager.buildTopicUrl(forumInfo,
                    item.topicId, item.title, item.forumId,
                    item.isAnnouncement);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + link);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent,
                    getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error err) {
            ErrorLogger.logError(err);
        }
    }

    public final void showProgressBar() {
        try {
            getView().findViewById(
                    R.id.progress).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void toggleSubscribe(int position) {
        try {
            // The adapter item and the on-screen row are looked up separately: with a header, list
            // position 4 is adapter item 3 and ListView child position 4. The icon is flipped at
            // once, and the task flips it back on failure.
            ForumListItem item = adapter.getItem(position - headerOffset);

            if (item.isSubscribed) getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            else getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            SubscribeTask task = new SubscribeTask(position - headerOffset);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error err) {
            ErrorLogger.logError(err);
        }
    }

    public boolean onQueryTextChange(String newText) {
        return false;
    }

    public boolean onQueryTextSubmit(String query) {
        // The query opens a separate search screen for this module. Returning true tells
        // SearchView the submit was handled, so it does not launch its own search.
        Intent intent = new Intent(applicationContext,
                ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        applicationContext.startActivity(intent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped after 1000 ms however long the load takes, because the list
        // has its own progress indicators.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        // Same reset as the refresh menu item, and skipped while a load is running.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
            if (displayMode == Constants.DisplayMode.Subscribed) applicationContext.forumManager.resetSubscriptions(moduleId);
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            hasMore = true;
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    /**
     * A view animation alone does not change visibility, so this listener sets the progress bar to
     * GONE once the fade-out ends.
     */
    public class HideProgressListener implements
            Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progress) {
            progressBar = progress;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before onActivityCreated and sets up pull-to-refresh, which calls onRefresh on this
        // fragment.
        swipeRefreshLayout = view
                .findViewById(R.id.swipe_container);

        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);


        int progressBarStartMargin = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_end_margin);

        // Places the refresh spinner's start and end below the action bar plus 50 dp, plus the
        // start and end margins from dimension resources.
        swipeRefreshLayout.setProgressViewOffset(false, getActionBarHeight()
                + DisplayUtils.dpToPx(getContext(), 50.0F)
                + progressBarStartMargin, getActionBarHeight()
                + DisplayUtils.dpToPx(getContext(), 50.0F) + progressBarEndMargin);

        // Passes the list and empty view ids to the refresh layout, so pulling works whichever of
        // the two is showing.
        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);

        if (applicationContext.themeManager.isDarkTheme())
            swipeRefreshLayout.setBackgroundColor(getResources().
                    getColor(R.color.main_background_dark));
        else
            swipeRefreshLayout.setBackgroundColor(getResources().
                    getColor(R.color.main_background_light));
    }
}
