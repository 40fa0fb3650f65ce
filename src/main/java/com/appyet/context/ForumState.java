/*
 * A plain holder that one forum screen fills for the next to read; its fields stay null until set.
 */
package com.appyet.context;

import app.core.data.forum.Conversation;
import app.data.forum.ForumListItem;

/** What the forum screens last selected, for the screen that opens it. */
public class ForumState {
    public ForumListItem selectedItem;
    public Conversation selectedConversation;
}
