/*
 * Form with subject and text fields that posts a new topic into the forum named by the intent's
 * ARG_FORUM_ID extra, in the module named by ARG_MODULE_ID.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import app.core.manager.ForumManager;
import mel.vanuatu.news.feeds.ky.R;

/**
 * Posts a new topic in ARG_FORUM_ID of ARG_MODULE_ID's forum.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.string.new_thread, R.string.send, R.string.subject, R.string.text);
    }

    @Override
    public ForumManager.ActionResult send(String[] values) throws Exception {
        return applicationContext.forumManager.newTopic(moduleId,
                getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}
