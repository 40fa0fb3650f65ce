/*
 * Supplies FeedFetcher with the root key ":rss"; everything else about fetching is inherited
 * unchanged.
 */
package app.feeditem.feed.fetcher;

import com.appyet.context.ApplicationContext;

/** Fetches an RSS 2.0 feed (root element rss). */
public class RssFetcher extends FeedFetcher {
    public RssFetcher(ApplicationContext context) {
        super(context);
    }

    @Override
    protected String rootKey() {
        return ":rss";
    }
}
