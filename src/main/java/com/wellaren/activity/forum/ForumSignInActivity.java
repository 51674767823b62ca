/*
 * Sign-in form with a user name field and a masked password field. A successful sign-in also saves
 * the credentials in the credential store for this module.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import app.core.data.forum.ForumModule;
import app.core.manager.ForumManager;
import mel.vanuatu.news.feeds.ky.R;

/**
 * Signs in to ARG_MODULE_ID's forum; the credentials are kept for that module on success.
 */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.string.sign_in, R.string.sign_in, R.string.user_name, R.string.password);
        // Masks the second field's text as a password.
        fields[1].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public ForumManager.ActionResult send(String[] values) throws Exception {
        ForumManager.ActionResult result = applicationContext.forumManager.signIn(moduleId,
                values[0], values[1]);
        if (result.success) {
            ForumModule module = applicationContext.forumManager.getModule(moduleId);
            // Saved only on success, after signIn has already set the session and the manager's
            // credentials.
            applicationContext.credentialStore.save(module, values[0], values[1]);
        }
        return result;
    }
}
