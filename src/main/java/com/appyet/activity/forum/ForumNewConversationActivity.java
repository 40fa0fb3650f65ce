/*
 * A form of recipients, title and message whose Send button posts a new conversation through send.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.scifi.movies.spedjsulyjcjupw.R;

import java.util.ArrayList;
import java.util.List;

/** Starts a conversation with the named members; returns RESULT_FIRST_USER once it is sent. */
public class ForumNewConversationActivity extends ForumActivity {
    public EditText recipientsField;
    public EditText titleField;
    public EditText messageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_conversation);
        recipientsField = addField(R.string.recipients, false);
        titleField = addField(R.string.title, false);
        messageField = addField(R.string.message, false);
        addButton(R.string.send, v -> {
            final List<String> names = new ArrayList<>();
            // Example: "ann, bob,, " gives ["ann", "bob"]; blank entries are dropped and spaces
            // trimmed.
            for (String name : recipientsField.getText().toString().split(",")) {
                if (!name.trim().isEmpty()) names.add(name.trim());
            }
            // Field text is read here on the main thread, because the Work runs on a background
            // thread.
            final String title = titleField.getText().toString();
            final String message = messageField.getText().toString();
            send(() -> appContext.forumManager.newConversation(moduleId, names, title, message));
        });
    }
}
