/*
 * Holds a topic as the server lists it: its forum, its title and prefix, state flags, reply, view
 * and like counts, and the author's ids and names. It also holds post and last-reply times, a
 * short preview and an avatar link, plus flags saying whether close, delete, stick and move are
 * allowed.
 */
package app.data.forum;

import java.util.Date;

/** A topic as the forum server lists it. */
public class TopicInfo {
    public String forumId;
    public String forumName;
    public String topicId;
    public String title;
    public String prefix;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public boolean approved;
    public boolean newPost;
    public boolean subscribed;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorId;
    public String authorName;
    public String authorDisplayName;
    public String authorUserName;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String avatarUrl;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
}
