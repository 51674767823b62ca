package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import mel.vanuatu.news.feeds.ky.R;

/**
 * Holds one list of MainActivity in its child fragment manager: topic lists in
 * forum_topic_root_frame and forum browsers in forum_browse_root_frame, drawn above it. Without a
 * display mode it starts with the module's top-level forums.
 */
public class ForumRootFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) return;
        Bundle arguments = getArguments();
        if (arguments.containsKey("ARG_DISPLAY_MODE")) {
            Fragment topics = new ForumTopicFragment();
            topics.setArguments(arguments);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_topic_root_frame, topics, "ForumTopicFragment").commit();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("ForumId", "-1");
            bundle.putLong("ModuleId", arguments.getLong("ARG_MODULE_ID"));
            Fragment browser = new ForumBrowseFragment();
            browser.setArguments(bundle);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_browse_root_frame, browser, "ForumBrowseFragment").commit();
        }
    }
}
