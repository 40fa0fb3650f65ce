/*
 * Shows the member's name at once, then replaces it with profile details loaded in the background.
 * Two buttons open the member's started topics or replies in ForumSearchActivity.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.scifi.movies.spedjsulyjcjupw.R;

import java.util.TimeZone;

import app.config.Constants.ForumDisplayMode;
import app.util.DateFormatter;

/** A member's profile (ARG_USER_NAME): name, posts, registration date, online state; their topics and replies. */
public class ForumProfileActivity extends ForumActivity {
    public TextView profileText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.profile);
        final String userName = getIntent().getStringExtra("ARG_USER_NAME");
        // Shows the bare user name until the profile arrives, or for good if loading fails.
        profileText = addText(userName);
        // These buttons work before the profile loads; they need only the intent's extras.
        addButton(R.string.topics_started, v -> showTopics(ForumDisplayMode.StartedBy));
        addButton(R.string.replies, v -> showTopics(ForumDisplayMode.RepliedBy));
        run(() -> appContext.forumManager.getUserProfile(moduleId, userName), user -> {
            if (user == null) {
                showError(null);
                return;
            }
            // Example: display name "Ann" with 12 posts and online gives "Ann", then "<total
            // posts>: 12", then the formatted date if known, then the online text.
            StringBuilder text = new StringBuilder(user.displayName != null ? user.displayName : user.userName);
            text.append("\n").append(getString(R.string.total_posts)).append(": ").append(user.postCount);
            // The date is formatted in the device's current time zone.
            if (user.registered != null) text.append("\n").append(DateFormatter.formatDate(this, user.registered, TimeZone.getDefault()));
            if (user.online) text.append("\n").append(getString(R.string.total_online));
            profileText.setText(text);
        });
    }

    /** The member's started topics or replies, in the search screen. */
    private void showTopics(ForumDisplayMode mode) {
        // Copies this screen's extras, including the module id and user name, then adds the mode
        // that the search screen reads.
        startActivity(new Intent(this, ForumSearchActivity.class).putExtras(getIntent()).putExtra("ARG_DISPLAY_MODE", mode));
    }
}
