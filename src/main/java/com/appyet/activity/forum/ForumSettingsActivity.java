/*
 * Shows the user name stored for this forum, or "-" when none is stored.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.scifi.movies.spedjsulyjcjupw.R;

/** The forum's settings: which member this device signs in as. */
public class ForumSettingsActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        String userName = appContext.preferences.getForumUserName(appContext.forumManager.getForumModule(moduleId));
        addText(getString(R.string.user_name) + ": " + (userName != null ? userName : "-"));
    }
}
