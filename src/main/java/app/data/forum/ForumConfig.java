/*
 * Holds the server's feature switches; each starts false, and ForumModule reads them only once
 * this object is loaded.
 */
package app.data.forum;

/** What the forum server allows (its get_config answer). */
public class ForumConfig {
    public boolean signUp;
    public boolean guestSearch;
    public boolean message;
    public boolean conversation;
    public boolean people;
    public boolean statistics;
    public boolean readStatus;
}
