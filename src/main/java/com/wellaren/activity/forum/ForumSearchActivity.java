/*
 * Shows search results in a topic list fragment. The intent's query becomes the screen title and,
 * together with the module id and the Search display mode, the fragment's arguments. Selecting a
 * topic opens its web page through MainActivity.openTopic, and Up closes the screen.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.constant.Constants;
import mel.vanuatu.news.feeds.ky.R;

/**
 * Lists the topics matching the intent's ARG_SEARCH_QUERY in ARG_MODULE_ID's forum.
 */
public class ForumSearchActivity extends AppCompatActivity
        implements ForumTopicFragment.OnTopicSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_search);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // Runs only on first creation; after recreation the fragment manager restores the list,
        // and a new replace would discard its state.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // A missing module id becomes 0.
            bundle.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            bundle.putString("ARG_SEARCH_QUERY", query);
            bundle.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // Relies on the topic list having stored the selected item in the shared forum state
        // before calling back.
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
