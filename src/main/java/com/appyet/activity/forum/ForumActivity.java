/*
 * The base of the forum screens. It reads the module id from the intent and builds simple forms by
 * appending views to the content area in call order. run executes a Work on a BackgroundTask and
 * hands its result to a Done on the main thread. send builds on run for posting actions and
 * finishes the screen with RESULT_FIRST_USER on success. The static helpers let any activity open
 * a topic in a browser or a conversation's messages.
 */
package com.appyet.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.scifi.movies.spedjsulyjcjupw.R;

import app.common.BackgroundTask;
import app.data.forum.ForumListItem;
import app.service.ForumService;
import app.util.ErrorLogger;

/** Base of the forum screens: a toolbar over a vertical content area, for ARG_MODULE_ID's forum. */
public class ForumActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    /**
     * 0 when the intent carries no ARG_MODULE_ID.
     */
    public long moduleId;
    /**
     * Fields, texts, buttons and lists appear in the order the add methods are called.
     */
    public LinearLayout content;

    /** Work done off the main thread. */
    public interface Work<T> {
        T run() throws Exception;
    }

    /** What to do with the work's result (null when it failed) on the main thread. */
    public interface Done<T> {
        void done(T result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_activity);
        setSupportActionBar(findViewById(R.id.forum_toolbar));
        content = findViewById(R.id.forum_activity_content);
    }

    /** The up arrow (the conversation screen shows one) goes back. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Shows the fragment in the content area (once: a recreated activity keeps its fragment). */
    protected void showFragment(Fragment fragment, Bundle savedInstanceState) {
        // When restoring, the fragment manager brings back the earlier fragment; replacing again
        // would discard it and reset its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_activity_frame, fragment).commit();
        }
    }

    protected EditText addField(int hint, boolean password) {
        EditText field = new EditText(this);
        field.setHint(hint);
        // The password variation is ORed onto the text class, so input is masked only when
        // password is true.
        field.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        content.addView(field);
        return field;
    }

    protected TextView addText(CharSequence text) {
        TextView view = new TextView(this);
        // Padding values are raw pixels, not scaled by display density.
        view.setPadding(24, 16, 24, 16);
        view.setText(text);
        content.addView(view);
        return view;
    }

    protected Button addButton(int label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        content.addView(button);
        return button;
    }

    protected ListView addList() {
        ListView list = new ListView(this);
        // The list fills the remaining width and height, so it is meant to be added last.
        content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return list;
    }

    protected <T> void run(final Work<T> work, final Done<T> done) {
        new BackgroundTask<Void, Void, T>() {
            @Override
            public T doInBackground(Void... params) {
                try {
                    return work.run();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    return null;
                }
            }

            @Override
            public void onPostExecute(T result) {
                // Skips the callback once the activity is finishing, so no views are touched after
                // finish.
                if (!isFinishing()) done.done(result);
            }
        }.execute();
    }

    /** Sends what the work posts; once the server took it, returns RESULT_FIRST_USER. */
    protected void send(Work<? extends ForumService.ActionResult> work) {
        run(work, result -> {
            // Covers both a thrown exception (null) and a server refusal; only the refusal can
            // carry a message.
            if (result == null || !result.success) {
                showError(result == null ? null : result.message);
                return;
            }
            // Callers that start these screens for a result check for RESULT_FIRST_USER to know
            // the post was accepted.
            setResult(RESULT_FIRST_USER);
            finish();
        });
    }

    /** Shows the server's message, or the standard error when it gave none. */
    protected void showError(String message) {
        Toast.makeText(this, TextUtils.isEmpty(message) ? getString(R.string.standard_error_message) : message, Toast.LENGTH_LONG).show();
    }

    /** Opens a chosen topic in its plainest form: its page on the forum's site, in a browser. */
    public static void openTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        ForumListItem item = appContext.forumState.selectedItem;
        // The announcement flag applies only when the selected list item is this same topic.
        // topicId must be non-null because equals is called on it.
        boolean announcement = item != null && topicId.equals(item.topicId) && item.announcement;
        // The title comes from the selected item whenever one exists.
        String link = ForumService.buildShareLink(appContext.forumManager.getForumModule(moduleId), topicId,
                item != null ? item.title : null, forumId, announcement);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** Opens a chosen conversation: the list of its messages. */
    public static void openConversation(Activity activity, Long moduleId, String conversationId) {
        Intent intent = new Intent(activity, ForumMessageActivity.class);
        // The cast unboxes to a primitive long so the extra matches getLongExtra in onCreate; a
        // null moduleId would throw here.
        intent.putExtra("ARG_MODULE_ID", (long) moduleId);
        intent.putExtra("ARG_CONVERSATION_ID", conversationId);
        activity.startActivity(intent);
    }
}
