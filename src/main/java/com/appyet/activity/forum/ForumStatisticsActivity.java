/*
 * Shows the statistics fragment, handing it the intent's extras unchanged as arguments and leaving
 * placement and restore to the inherited showFragment with the saved state.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.scifi.movies.spedjsulyjcjupw.R;

import app.forum.account.ForumStatisticsFragment;

/** The forum's statistics card (ForumStatisticsFragment). */
public class ForumStatisticsActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.statistics);
        ForumStatisticsFragment fragment = new ForumStatisticsFragment();
        fragment.setArguments(getIntent().getExtras());
        showFragment(fragment, savedInstanceState);
    }
}
