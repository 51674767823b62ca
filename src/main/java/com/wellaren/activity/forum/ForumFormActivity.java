/*
 * Base for the forum's single-screen forms. A subclass calls setUpForm from onCreate to set the
 * title and show up to three text fields with hints, hiding the rest, and implements send. The
 * send button checks that each shown field is non-empty after trimming, shows a progress view and
 * runs send on a background task. Success finishes with result 1; otherwise the form stays and
 * shows the server's message or a generic error.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;

import app.core.common.BackgroundTask;
import app.core.manager.ForumManager;
import app.core.util.ErrorLogger;
import mel.vanuatu.news.feeds.ky.R;

/**
 * A form of the forum under a toolbar: its fields, all required, and a send button. A refusal shows
 * the server's message and the form stays; success returns result 1.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    /**
     * The layout's three fields in order; hint i goes to FIELD_IDS[i].
     */
    public static final int[] FIELD_IDS = {R.id.first_field, R.id.second_field, R.id.third_field};

    public ApplicationContext applicationContext;
    public long moduleId;
    public EditText[] fields;

    /** Sends the field values through ForumManager. */
    public abstract ForumManager.ActionResult send(String[] values) throws Exception;

    public void setUpForm(int title, int sendText, int... hints) {
        setContentView(R.layout.activity_forum_form);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(title);
        applicationContext = (ApplicationContext) getApplicationContext();
        // Defaults to 0 when the intent carries no module id.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        fields = new EditText[hints.length];
        // Walks all three layout fields so unused ones are hidden; fields holds only the shown
        // ones, in order.
        for (int i = 0; i < FIELD_IDS.length; i++) {
            EditText field = findViewById(FIELD_IDS[i]);
            if (i < hints.length) {
                field.setHint(hints[i]);
                fields[i] = field;
            } else field.setVisibility(View.GONE);
        }
        Button button = findViewById(R.id.send);
        button.setText(sendText);
        button.setOnClickListener(v -> submit());
    }

    public void submit() {
        String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Values are trimmed before the check and are sent trimmed.
            values[i] = fields[i].getText().toString().trim();
            // The first empty field stops the submission, and nothing is sent.
            if (values[i].isEmpty()) {
                Toast.makeText(this, R.string.field_required, Toast.LENGTH_LONG).show();
                return;
            }
        }
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        new SendTask().execute(values);
    }

    public class SendTask extends BackgroundTask<String, Void, ForumManager.ActionResult> {
        @Override
        protected ForumManager.ActionResult doInBackground(String... values) {
            try {
                // Any exception is logged and becomes null, which onPostExecute reports with the
                // generic message.
                return send(values);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ForumManager.ActionResult result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (result != null && result.success) {
                // Result code 1 tells the starting screen the action succeeded.
                setResult(1);
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumFormActivity.this, R.string.standard_error_message,
                        Toast.LENGTH_LONG).show();
            }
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
}
