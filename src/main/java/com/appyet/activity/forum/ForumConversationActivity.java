/*
 * Hosts the conversation list fragment and opens the messages of a tapped conversation.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.scifi.movies.spedjsulyjcjupw.R;

import app.forum.account.ForumConversationBoxFragment;

/** The signed-in user's conversations (ForumConversationBoxFragment); a tap opens one. */
public class ForumConversationActivity extends ForumActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.conversations);
        ForumConversationBoxFragment fragment = new ForumConversationBoxFragment();
        // All intent extras, including ARG_MODULE_ID, become the fragment's arguments.
        fragment.setArguments(getIntent().getExtras());
        showFragment(fragment, savedInstanceState);
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // Calls the inherited static helper, which starts ForumMessageActivity with the
        // conversation id.
        openConversation(this, moduleId, conversationId);
    }
}
