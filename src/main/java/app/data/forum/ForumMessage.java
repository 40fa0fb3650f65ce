package app.data.forum;

import java.util.Date;

/** A private message, or a message of a conversation. */
public class ForumMessage {
    public String id;
    public String from;
    public String subject;
    public String content;
    public Date date;
}
