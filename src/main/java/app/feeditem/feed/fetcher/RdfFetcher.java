/*
 * Supplies FeedFetcher with the root key "rdf:RDF"; all fetching itself is inherited, and only
 * this key differs.
 */
package app.feeditem.feed.fetcher;

import com.appyet.context.ApplicationContext;

/** Fetches an RDF (RSS 1.0) feed (root element rdf:RDF). */
public class RdfFetcher extends FeedFetcher {
    public RdfFetcher(ApplicationContext context) {
        super(context);
    }

    @Override
    protected String rootKey() {
        return "rdf:RDF";
    }
}
