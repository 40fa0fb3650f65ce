package com.appyet.activity.forum;

import android.os.Bundle;

import app.config.Constants.ForumDisplayMode;
import app.forum.account.ForumTopicFragment;

/** The topics matching ARG_SEARCH_QUERY (ForumTopicFragment in Search mode). */
public class ForumSearchActivity extends ForumActivity implements ForumTopicFragment.OnForumSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        Bundle args = new Bundle(getIntent().getExtras());
        args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Search);
        ForumTopicFragment fragment = new ForumTopicFragment();
        fragment.setArguments(args);
        showFragment(fragment, savedInstanceState);
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }
}
