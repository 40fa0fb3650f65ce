/*
 * Merges forum rows and topic rows into one type so a single list can show both. type says which
 * group of fields applies: the forum fields for Forum rows, and the topic fields, which mirror
 * TopicInfo's, for Topic rows. newPost is shared by both kinds. The can* flags say which of close,
 * delete, stick and move apply to that topic.
 */
package app.data.forum;

import java.util.Date;

/** A row of the topic list: a forum or a topic. */
public class ForumListItem {
    public enum ForumListItemType { Forum, Topic }

    public ForumListItemType type;
    public String forumId;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
    public boolean newPost;

    public String topicId;
    public String topicForumName;
    public String title;
    public String prefix;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public boolean approved;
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
