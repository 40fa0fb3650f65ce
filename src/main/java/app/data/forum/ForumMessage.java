/*
 * Holds a message's sender, subject and body as plain strings.
 */
package app.data.forum;

/** A private message, or a message of a conversation. */
public class ForumMessage {
    public String from;
    public String subject;
    public String content;
}
