/*
 * Groups three enumerations behind a private constructor, so the class cannot be instantiated from
 * outside; the lists and the screen tracker pick their modes from these values.
 */
package app.config;

/** The app's shared enumerations. */
public final class Constants {
    private Constants() {
    }

    /** What an article list shows. */
    public enum DisplayType { All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media }

    /** What a forum topic list shows. */
    public enum ForumDisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }

    /** The screen that is showing, for the screen tracker. */
    public enum ScreenType { FeedArticleView }
}
