/*
 * Loads messages in the background and lists each as one text row. The load is either the user's
 * inbox or, when a conversation id is given, that conversation's messages.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.scifi.movies.spedjsulyjcjupw.R;

import java.util.ArrayList;
import java.util.List;

import app.data.forum.ForumMessage;

/** The signed-in user's private messages, or with ARG_CONVERSATION_ID the messages of that conversation. */
public class ForumMessageActivity extends ForumActivity {
    public ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
        // The title follows the same choice as the load below.
        setTitle(conversationId == null ? R.string.messages : R.string.conversations);
        listView = addList();
        run(() -> conversationId == null ? appContext.forumManager.getMessages(moduleId)
                : appContext.forumManager.getConversationMessages(moduleId, conversationId), messages -> {
            // Null means the load threw; the list stays empty and the standard error is shown.
            if (messages == null) {
                showError(null);
                return;
            }
            List<String> rows = new ArrayList<>();
            for (ForumMessage m : messages) {
                // Example: from "ann", subject "Hi", content "Text" gives "ann: Hi\nText"; with no
                // subject and no content it is "ann\n".
                rows.add(m.from + (m.subject != null ? ": " + m.subject : "") + "\n" + (m.content != null ? m.content : ""));
            }
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        });
    }
}
