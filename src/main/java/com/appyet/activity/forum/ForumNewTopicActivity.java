/*
 * A title-and-message form whose Send button posts a topic through send.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.scifi.movies.spedjsulyjcjupw.R;

/** Posts a new topic in ARG_FORUM_ID; returns RESULT_FIRST_USER once it is posted. */
public class ForumNewTopicActivity extends ForumActivity {
    public EditText titleField;
    public EditText messageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_topic);
        // Null when the intent has no forum id; it is passed on unchanged.
        final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        titleField = addField(R.string.title, false);
        messageField = addField(R.string.message, false);
        addButton(R.string.send, v -> {
            // Read on the main thread before send, since the Work runs in the background.
            final String title = titleField.getText().toString();
            final String message = messageField.getText().toString();
            send(() -> appContext.forumManager.newTopic(moduleId, forumId, title, message));
        });
    }
}
