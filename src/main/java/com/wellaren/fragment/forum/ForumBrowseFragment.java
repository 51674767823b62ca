/*
 * Loads the direct children of one forum on a background task, signing the module in and fetching
 * its forum tree first when either is missing, then lists them as themed rows. A tap swaps this
 * browser, inside the parent fragment's child fragment manager, for a new browser one level deeper
 * or for the forum's topic list, so the back stack walks back up the tree. The forum list of the
 * module is shared: the task filters it by parent id and hasSubForums scans it again on each tap.
 */
package com.wellaren.fragment.forum;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import app.core.common.BackgroundTask;
import app.core.constant.Constants;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumModule;
import app.core.util.ErrorLogger;
import mel.vanuatu.news.feeds.ky.R;

/**
 * The sub-forums of one forum ("ForumId", "-1" for the top level) of a module ("ModuleId"). A tap
 * opens a deeper browser for a category or a forum with sub-forums, else the forum's topics, each
 * pushed on the back stack in forum_browse_root_frame.
 */
public class ForumBrowseFragment extends Fragment {
    /**
     * Set in onViewCreated and read by the load task, the tap handler and the adapter, so none of
     * them may run before the view exists.
     */
    public ApplicationContext applicationContext;
    public ForumModule forumModule;
    public long moduleId;
    public String forumId;
    public ListView listView;
    public TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applicationContext = (ApplicationContext) requireContext().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
        // The module object is shared through the forum manager, so a session or forum tree loaded
        // by one browser is reused by the next.
        forumModule = applicationContext.forumManager.getModule(moduleId);
        // The background colour is chosen once, when the view is created; a theme change shows
        // only in views created afterwards.
        view.setBackgroundColor(getResources().getColor(applicationContext.themeManager.isDarkTheme()
                ? R.color.main_background_dark : R.color.main_background_light));
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        // The clicked item is the adapter's Forum for that position, so the tap goes straight to
        // openForum.
        listView.setOnItemClickListener((parent, row, position, id) ->
                openForum((Forum) parent.getItemAtPosition(position)));
        // The load runs on every view creation, including when the back stack returns to this
        // browser, but skips sign-in and config loading once the module holds them.
        new LoadForumsTask().execute();
    }

    /** Signs in with the stored credentials and loads the forum tree when the module lacks them. */
    public class LoadForumsTask extends BackgroundTask<Void, Void, List<Forum>> {
        @Override
        protected List<Forum> doInBackground(Void... params) {
            try {
                // Signs in only while the module has no session; when the manager has no
                // credentials yet, the stored ones are handed over first, and they are null for a
                // module that never saved any.
                if (forumModule.session == null) {
                    if (!applicationContext.forumManager.hasCredentials())
                        applicationContext.forumManager.setCredentials(
                                applicationContext.credentialStore.getUserName(forumModule),
                                applicationContext.credentialStore.getPassword(forumModule));
                    applicationContext.forumManager.signIn(moduleId);
                }
                if (forumModule.config == null)
                    applicationContext.forumManager.loadConfig(moduleId);
                // Keeps the forums whose parent id equals this browser's forum id, in the module's
                // own order, so only one level of the tree is shown.
                List<Forum> children = new ArrayList<>();
                for (Forum forum : forumModule.forums)
                    if (forum.parentId.equals(forumId)) children.add(forum);
                return children;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Forum> forums) {
            // The fragment may have been detached while the task ran; without this guard
            // getActivity would be null for the toast and the adapter.
            if (!isAdded()) return;
            if (forums == null)
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
            else
                listView.setAdapter(new ForumAdapter(getActivity(), forums));
            // The empty view shows both after a failure and for a forum with no children.
            emptyView.setVisibility(forums == null || forums.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A forum has sub-forums when any forum in the module names it as parent; the scan is linear
     * in the module's forum count on each tap.
     */
    public boolean hasSubForums(Forum forum) {
        for (Forum other : forumModule.forums)
            if (forum.id.equals(other.parentId)) return true;
        return false;
    }

    public void openForum(Forum forum) {
        Fragment fragment;
        Bundle bundle = new Bundle();
        // Categories always open another browser, even with no children; the two targets read
        // different argument keys, so each bundle is filled with the keys its fragment expects.
        if (forum.isCategory || hasSubForums(forum)) {
            fragment = new ForumBrowseFragment();
            bundle.putString("ForumId", forum.id);
            bundle.putLong("ModuleId", moduleId);
        } else {
            fragment = new ForumTopicFragment();
            bundle.putString("ARG_FORUM_ID", forum.id);
            bundle.putLong("ARG_MODULE_ID", moduleId);
            bundle.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
        }
        fragment.setArguments(bundle);
        // The transaction goes through the parent fragment's child manager into
        // forum_browse_root_frame, so this browser works only inside a parent that owns that
        // frame; the class name serves as both tag and back-stack name.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.forum_browse_root_frame, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    public class ForumAdapter extends ArrayAdapter<Forum> {
        public ForumAdapter(Context context, List<Forum> forums) {
            // The resource id is 0 because getView inflates its own rows.
            super(context, 0, forums);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean dark = applicationContext.themeManager.isDarkTheme();
            // A recycled row keeps the card layout it was inflated with; only a new row picks the
            // layout of the current theme.
            View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(
                    dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light,
                    parent, false);
            Forum forum = getItem(position);
            // Dimmed by the topic list's rule: indicators supported, signed in, nothing new.
            boolean dimmed = forumModule.supportsNewPostIndicator() && forumModule.isSignedIn()
                    && !forum.isNew;
            // For example, a dimmed forum in the dark theme takes theme_dark_footer, an undimmed
            // one theme_dark_title.
            int color = getResources().getColor(dark
                    ? (dimmed ? R.color.theme_dark_footer : R.color.theme_dark_title)
                    : (dimmed ? R.color.theme_light_footer : R.color.theme_light_title));
            TextView title = row.findViewById(R.id.title);
            title.setText(forum.name);
            // The title and the icon tint share one colour so both dim together.
            title.setTextColor(color);
            ((ImageView) row.findViewById(R.id.icon)).setColorFilter(color);
            return row;
        }
    }
}
