/*
 * Plugs the Atom root into FeedFetcher: "atom:feed" is what key gives for a feed element in the
 * Atom namespace, so any other root makes fetch return Failed.
 */
package app.feeditem.feed.fetcher;

import com.appyet.context.ApplicationContext;

/** Fetches an Atom feed (root element feed in the Atom namespace). */
public class AtomFetcher extends FeedFetcher {
    public AtomFetcher(ApplicationContext context) {
        super(context);
    }

    @Override
    protected String rootKey() {
        return "atom:feed";
    }
}
