/*
 * Holds a member's ids, names, avatar link, post count, join date and online flag, one shape for
 * every place a member is shown.
 */
package app.data.forum;

import java.util.Date;

/** A forum member: the signed-in user, a profile or a row of the people list. */
public class ForumUser {
    public String userId;
    public String userName;
    public String displayName;
    public String avatarUrl;
    public int postCount;
    public Date registered;
    public boolean online;
}
