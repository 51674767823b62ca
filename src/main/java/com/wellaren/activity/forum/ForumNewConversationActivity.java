/*
 * Form for starting a conversation: a comma-separated recipient field, a subject and a text, sent
 * through ForumManager.newConversation for the intent's module.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.core.manager.ForumManager;
import mel.vanuatu.news.feeds.ky.R;

/**
 * Starts a conversation in ARG_MODULE_ID's forum with the named users.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.string.new_conversation, R.string.send, R.string.recipients, R.string.subject,
                R.string.text);
    }

    @Override
    public ForumManager.ActionResult send(String[] values) throws Exception {
        List<String> userNames = new ArrayList<>();
        // Splits on commas, trims each name and drops blanks, so "a, ,b" gives the recipients a
        // and b.
        for (String name : values[0].split(","))
            if (!name.trim().isEmpty()) userNames.add(name.trim());
        return applicationContext.forumManager.newConversation(moduleId, userNames, values[1],
                values[2]);
    }
}
