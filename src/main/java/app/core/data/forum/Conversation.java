/*
 * Holds a conversation's id, title, starter and date, with per-participant details keyed by user
 * name, so authorName looks up the starter's own entry.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/** A conversation (private discussion between members). */
public class Conversation {
    public String id;
    public String title;
    /** The user name of the member who started it; the key into userInfo. */
    public String authorName;
    public Date date;
    /** Participant user name -> {"username": byte[] (XML-RPC base64), "icon_url": String}. */
    public HashMap<String, HashMap<String, Object>> userInfo;
}
