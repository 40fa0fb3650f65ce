/*
 * Carries a fetch's outcome as an immutable pair: a Status and the Feed it concerns, both set once
 * in the constructor and only read afterwards.
 */
package app.feeditem.feed.fetcher;

import com.appyet.data.Feed;

/** The outcome of a fetch: the feed holding the articles that are new, or why there are none. */
public class FetchResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public FetchResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() { return status; }

    public Feed getFeed() { return feed; }
}
