/*
 * A topic list screen for two uses. It is a text search when no display mode is given, or one
 * member's started topics or replies when a mode is given. A tapped topic opens in a browser.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.config.Constants.ForumDisplayMode;
import app.forum.account.ForumTopicFragment;

/**
 * The topics matching ARG_SEARCH_QUERY (ForumTopicFragment in Search mode), or those of
 * ARG_USER_NAME in the StartedBy or RepliedBy mode that ARG_DISPLAY_MODE gives.
 */
public class ForumSearchActivity extends ForumActivity implements ForumTopicFragment.OnForumSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForumDisplayMode mode = (ForumDisplayMode) getIntent().getSerializableExtra("ARG_DISPLAY_MODE");
        // The title is the search text for a search, or the member's name for a member's topics.
        setTitle(getIntent().getStringExtra(mode == null ? "ARG_SEARCH_QUERY" : "ARG_USER_NAME"));
        // A copy, so adding the default mode leaves the intent's extras as they were.
        Bundle args = new Bundle(getIntent().getExtras());
        // With no mode given, the fragment is told to search.
        if (mode == null) args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Search);
        ForumTopicFragment fragment = new ForumTopicFragment();
        fragment.setArguments(args);
        showFragment(fragment, savedInstanceState);
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }
}
