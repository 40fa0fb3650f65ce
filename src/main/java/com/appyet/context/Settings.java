/*
 * Wraps the default SharedPreferences in typed getters and setters. Some defaults come from
 * context.metadata, so that must be loaded before those getters run. The preferences are fetched
 * lazily if load was never called. Setters use apply, which changes the in-memory value at once
 * and writes to disk in the background. Forum credentials are stored per module, under keys
 * suffixed with the module id.
 */
package com.appyet.context;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.data.forum.ForumModule;
import app.main.common.FeedItemUtil;

/** The user's preferences, with the metadata's values as defaults. */
public class Settings {
    private final ApplicationContext context;
    private SharedPreferences prefs;

    public Settings(ApplicationContext context) {
        this.context = context;
    }

    public void load() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getPreferences() {
        // A lazy fallback, so getters and setters also work when load was never called.
        if (prefs == null) load();
        return prefs;
    }

    /** 1: the search item is in the menu; 2: the app-bar search box. */
    public int getSearchMode() {
        // A stored value wins; otherwise the metadata's SearchMode is read on each call.
        return getPreferences().getInt("SearchMode", context.metadata.MetadataSetting.SearchMode);
    }

    /** 1: round thumbnails; otherwise rounded corners. */
    public int getThumbnailShape() {
        return getPreferences().getInt("ThumbnailShape", 0);
    }

    public boolean isHideRead() {
        return getPreferences().getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        getPreferences().edit().putBoolean("HideRead", hideRead).apply();
    }

    /** 0: newest first, 1: oldest first. */
    public int getSortArticleBy() {
        return getPreferences().getInt("SortArticleBy", 0);
    }

    public void setSortArticleBy(int sortBy) {
        getPreferences().edit().putInt("SortArticleBy", sortBy).apply();
    }

    public boolean isConfirmMarkAllRead() {
        return getPreferences().getBoolean("ConfirmMarkAllRead", true);
    }

    public boolean isMarkUnreadOnStar() {
        return getPreferences().getBoolean("MarkUnreadOnStar", false);
    }

    /** The layout of a module that has none. */
    public String getDefaultLayout() {
        return getPreferences().getString("DefaultLayout", context.metadata.MetadataSetting.DefaultLayout);
    }

    public FeedItemUtil.ItemDisplayType getItemDisplayType() {
        // Defaults to Classic. A stored string that names no ItemDisplayType constant makes
        // valueOf throw IllegalArgumentException.
        return FeedItemUtil.ItemDisplayType.valueOf(getPreferences().getString("ItemDisplayType", "Classic"));
    }

    /** The stored forum sign-in of a forum module (null when none). */
    public String getForumUserName(ForumModule module) {
        // Keys are per module: module id 7 uses ForumUserName_7, and its password uses
        // ForumPassword_7.
        return getPreferences().getString("ForumUserName_" + module.moduleId, null);
    }

    public String getForumPassword(ForumModule module) {
        return getPreferences().getString("ForumPassword_" + module.moduleId, null);
    }

    public void setForumUserName(ForumModule module, String userName) {
        getPreferences().edit().putString("ForumUserName_" + module.moduleId, userName).apply();
    }

    public void setForumPassword(ForumModule module, String password) {
        getPreferences().edit().putString("ForumPassword_" + module.moduleId, password).apply();
    }
}
