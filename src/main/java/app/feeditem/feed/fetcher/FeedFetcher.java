/*
 * Fetches and parses RSS 2.0, RSS 1.0 and Atom documents in one pass. fetch opens the feed link.
 * parse walks the pull-parser events with a stack of element keys from key, and hands each start
 * tag to readItemTag inside an item or readFeedTag outside one; these fill FeedItem and Feed
 * through setters, with text, parseDate, parseDuration, setEnclosure and addThumbnail converting
 * the values. The only per-format part is rootKey, checked against the first element. Each reader
 * either stops on the element's end tag after reading its text or leaves the parser on the start
 * tag, and parse pops its stack to match.
 */
package app.feeditem.feed.fetcher;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Downloads a feed's link and reads it with XmlPullParser. The subclasses name the format's root
 * element; a document with another root, an HTTP error or malformed XML gives Failed. For a stored
 * feed only the articles it does not hold yet are kept, and none gives NoChange.
 */
public abstract class FeedFetcher {
    /**
     * The patterns are tried in order and the first that parses wins. DateFormat.parse may stop
     * before the end of the text, so the ISO patterns with a time come before the bare yyyy-MM-dd,
     * which would otherwise accept a full timestamp and drop its time.
     */
    private static final String[] DATE_FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd"};

    protected final ApplicationContext context;

    protected FeedFetcher(ApplicationContext context) {
        this.context = context;
    }

    /** The root element of this format, as "prefix:name" (see {@link #key}). */
    protected abstract String rootKey();

    /**
     * Gives Failed for a non-200 status, malformed XML or a foreign root, NoChange when a stored
     * feed has only known articles, and Success otherwise, with the feed's items replaced; an
     * IOException goes to the caller.
     */
    public FetchResult fetch(Feed feed) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new FetchResult(FetchResult.Status.Failed, feed);
            }
            List<FeedItem> items;
            // try-with-resources closes the stream before the duplicate check, and the finally
            // block disconnects on every return path.
            try (InputStream in = connection.getInputStream()) {
                items = parse(in, feed);
            } catch (XmlPullParserException e) {
                return new FetchResult(FetchResult.Status.Failed, feed);
            }
            if (items == null) return new FetchResult(FetchResult.Status.Failed, feed);
            // Only a feed already saved, with a positive id, is checked against the database; a
            // new feed keeps every parsed article.
            if (feed.getFeedId() != null && feed.getFeedId() > 0) {
                for (Iterator<FeedItem> i = items.iterator(); i.hasNext(); ) {
                    FeedItem item = i.next();
                    // isFeedItemStored is asked with the feed id, guid and link, and a true answer
                    // drops the article, so only new ones remain.
                    if (context.database.isFeedItemStored(feed.getFeedId(), item.getGuid(), item.getLink())) i.remove();
                }
                if (items.isEmpty()) {
                    feed.setFeedItems(items);
                    return new FetchResult(FetchResult.Status.NoChange, feed);
                }
            }
            feed.setFeedItems(items);
            return new FetchResult(FetchResult.Status.Success, feed);
        } finally {
            connection.disconnect();
        }
    }

    /** The document's articles, or null when its root is not this format's. */
    private List<FeedItem> parse(InputStream in, Feed feed) throws XmlPullParserException, IOException {
        XmlPullParser p = Xml.newPullParser();
        // With namespace processing on, getNamespace reports the real URI, which key maps to its
        // short prefix; without it every key would fall under the empty namespace.
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser find the encoding from the XML declaration or byte order
        // mark.
        p.setInput(in, null);
        List<FeedItem> items = new ArrayList<>();
        // path holds the keys of the open elements, innermost on top; it gives each tag its parent
        // and shows when an item closes.
        Deque<String> path = new ArrayDeque<>();
        FeedItem item = null;
        boolean first = true;
        for (int event = p.next(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
            if (event == XmlPullParser.END_TAG) {
                // The element closing is the one on top of path, so when it is an item the current
                // article is finished and later tags go to the feed again.
                if (item != null && isItem(path.peek())) item = null;
                path.pop();
                continue;
            }
            if (event != XmlPullParser.START_TAG) continue;
            String key = key(p);
            // Only the very first start tag is checked; another format's root returns null, which
            // fetch turns into Failed. Example: an RSS 2.0 root rss gives ":rss", which
            // AtomFetcher's "atom:feed" rejects.
            if (first && !key.equals(rootKey())) return null;
            first = false;
            // The parent is read before the push, so it is the enclosing element, or "" for the
            // root.
            String parent = path.isEmpty() ? "" : path.peek();
            path.push(key);
            if (isItem(key)) {
                item = new FeedItem();
                // RSS 1.0 items carry their id in rdf:about; for the other formats this is null
                // until a guid or id child, or the fallback below, fills it.
                item.setGuid(p.getAttributeValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about"));
                items.add(item);
            } else if (item != null) {
                readItemTag(p, key, parent, item);
            } else {
                readFeedTag(p, key, parent, feed);
            }
            // text() consumes the element up to its own end tag, which the loop then never sees,
            // so the key is popped here. Readers that only read attributes leave the parser on the
            // start tag, and the later end tag pops it.
            if (p.getEventType() == XmlPullParser.END_TAG) path.pop(); // the tag's text was read
        }
        for (FeedItem i : items) {
            // An article with no guid takes its link, else its title, so the guid passed to
            // isFeedItemStored is filled when possible; with neither it stays null.
            if (i.getGuid() == null) i.setGuid(i.getLink() != null ? i.getLink() : i.getTitle());
        }
        return items;
    }

    private static boolean isItem(String key) {
        // ":item" is RSS 2.0's item in no namespace, "rss1:item" is RSS 1.0's, and "atom:entry" is
        // Atom's.
        return ":item".equals(key) || "atom:entry".equals(key) || "rss1:item".equals(key);
    }

    private static void readFeedTag(XmlPullParser p, String key, String parent, Feed feed) throws XmlPullParserException, IOException {
        // top holds only for direct children of the channel or the Atom feed, so a title inside an
        // image block does not become the feed title.
        boolean top = parent.equals(":channel") || parent.equals("rss1:channel") || parent.equals("atom:feed");
        switch (key) {
            case ":title":
            case "rss1:title":
            case "atom:title":
                if (top) feed.setTitle(text(p));
                break;
            case ":url":
            case "rss1:url":
                // A url inside an image element always sets the image link, replacing an earlier
                // one; the itunes and Atom images below only fill a link that is still null.
                if (parent.endsWith(":image")) feed.setImageLink(text(p));
                break;
            case "itunes:image":
                // itunes:image gives its link in the href attribute and no text is read, so the
                // parser stays on the start tag.
                if (top && feed.getImageLink() == null) feed.setImageLink(p.getAttributeValue(null, "href"));
                break;
            case "atom:logo":
            case "atom:icon":
                if (feed.getImageLink() == null) feed.setImageLink(text(p));
                break;
            default:
                break;
        }
    }

    private static void readItemTag(XmlPullParser p, String key, String parent, FeedItem item) throws XmlPullParserException, IOException {
        switch (key) {
            case ":title":
            case "rss1:title":
            case "atom:title":
                // Titles, links, guids and authors are trimmed, while descriptions keep their
                // whitespace.
                item.setTitle(text(p).trim());
                break;
            case ":link":
            case "rss1:link":
                item.setLink(text(p).trim());
                break;
            case "atom:link": {
                String rel = p.getAttributeValue(null, "rel");
                String href = p.getAttributeValue(null, "href");
                // A link with no rel, or rel alternate, is the article page, and only the first
                // one is kept; enclosure links go to setEnclosure, and other rels are ignored.
                if (rel == null || rel.equals("alternate")) {
                    if (item.getLink() == null) item.setLink(href);
                } else if (rel.equals("enclosure")) {
                    setEnclosure(item, href, p.getAttributeValue(null, "type"), p.getAttributeValue(null, "length"));
                }
                break;
            }
            case ":description":
            case "rss1:description":
            case "atom:summary":
                // Description and summary always replace the description, while full content only
                // fills one that is empty or blank, so a non-blank description or summary wins
                // over content in either order.
                item.setDescription(text(p));
                break;
            case "content:encoded":
            case "atom:content":
                if (item.getDescription() == null || item.getDescription().trim().isEmpty()) item.setDescription(text(p));
                break;
            case ":pubDate":
            case "dc:date":
            case "atom:published":
                // parseDate may give null, which clears a date set earlier; atom:updated only
                // fills a missing date, so published wins over updated.
                item.setPubDate(parseDate(text(p)));
                break;
            case "atom:updated":
                if (item.getPubDate() == null) item.setPubDate(parseDate(text(p)));
                break;
            case ":guid":
            case "atom:id":
                // A guid or id element replaces the rdf:about value set when the item opened.
                item.setGuid(text(p).trim());
                break;
            case ":author":
            case "dc:creator":
                item.setAuthor(text(p).trim());
                break;
            case "atom:name":
                // atom:name is read only as a child of atom:author; a name anywhere else in the
                // item is ignored.
                if (parent.equals("atom:author")) item.setAuthor(text(p).trim());
                break;
            case ":enclosure":
                setEnclosure(item, p.getAttributeValue(null, "url"), p.getAttributeValue(null, "type"), p.getAttributeValue(null, "length"));
                break;
            case "itunes:duration":
                item.setEnclosureDuration(parseDuration(text(p)));
                break;
            case "media:thumbnail":
                addThumbnail(item, p.getAttributeValue(null, "url"));
                break;
            case "media:content": {
                String type = p.getAttributeValue(null, "type");
                // media:content counts as a picture when medium is image or its type is an image
                // MIME type; other media content is not read.
                if ("image".equals(p.getAttributeValue(null, "medium")) || (type != null && type.startsWith("image/"))) {
                    addThumbnail(item, p.getAttributeValue(null, "url"));
                }
                break;
            }
            default:
                break;
        }
    }

    /** An image enclosure is a thumbnail; any other one is the article's media. */
    private static void setEnclosure(FeedItem item, String url, String type, String length) {
        // An enclosure without a URL changes nothing.
        if (url == null || url.isEmpty()) return;
        if (type != null && type.startsWith("image/")) {
            addThumbnail(item, url);
            return;
        }
        // A later non-image enclosure replaces the link, type and length of an earlier one.
        item.setEnclosureLink(url);
        item.setEnclosureType(type);
        try {
            // A length of " 2048 " becomes 2048 after trim, while one that is not a whole number,
            // such as "12 MB", is stored as null.
            item.setEnclosureLength(length == null ? null : Long.valueOf(length.trim()));
        } catch (NumberFormatException e) {
            item.setEnclosureLength(null);
        }
    }

    /** Puts an image URL into the first free thumbnail slot (Thumbnail, Thumbnail1, Thumbnail2). */
    public static void addThumbnail(FeedItem item, String url) {
        // A URL equal to either of the first two slots is skipped so the same picture is not
        // stored twice; once all three slots are full, further images are dropped.
        if (url == null || url.isEmpty() || url.equals(item.getThumbnail()) || url.equals(item.getThumbnail1())) return;
        if (item.getThumbnail() == null) item.setThumbnail(url);
        else if (item.getThumbnail1() == null) item.setThumbnail1(url);
        else if (item.getThumbnail2() == null) item.setThumbnail2(url);
    }

    /** "prefix:name" with a short prefix for the namespaces the formats use ("" for none). */
    static String key(XmlPullParser p) {
        String ns = p.getNamespace();
        String prefix;
        // No namespace maps to "", giving keys such as ":item"; an unlisted namespace becomes
        // "other", so its elements never match a case in the readers.
        switch (ns == null ? "" : ns) {
            case "": prefix = ""; break;
            case "http://www.w3.org/2005/Atom": prefix = "atom"; break;
            case "http://purl.org/rss/1.0/": prefix = "rss1"; break;
            case "http://www.w3.org/1999/02/22-rdf-syntax-ns#": prefix = "rdf"; break;
            case "http://purl.org/dc/elements/1.1/": prefix = "dc"; break;
            case "http://purl.org/rss/1.0/modules/content/": prefix = "content"; break;
            case "http://search.yahoo.com/mrss/": prefix = "media"; break;
            case "http://www.itunes.com/dtds/podcast-1.0.dtd": prefix = "itunes"; break;
            default: prefix = "other"; break;
        }
        // Example: an Atom entry element gives "atom:entry", and a Dublin Core creator gives
        // "dc:creator".
        return prefix + ":" + p.getName();
    }

    /** The text inside the current element, child elements flattened (as Atom's xhtml content). */
    private static String text(XmlPullParser p) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        // depth starts at 1 for the start tag already read. Nested start tags raise it and end
        // tags lower it, so the loop stops on the element's own end tag and leaves the parser
        // there. Example: content holding <p>a</p>b gives "ab"; running out of input first throws,
        // which fetch reports as Failed.
        int depth = 1;
        while (depth > 0) {
            int event = p.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
            else if (event == XmlPullParser.TEXT) sb.append(p.getText());
            else if (event == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end");
        }
        return sb.toString();
    }

    static Date parseDate(String value) {
        String s = value.trim();
        for (String format : DATE_FORMATS) {
            try {
                // Locale.US keeps English day and month names readable whatever the device
                // language, and a new formatter per call means no instance is shared between
                // threads.
                return new SimpleDateFormat(format, Locale.US).parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        // When no pattern matches, the caller stores a null date.
        return null;
    }

    /** itunes:duration: seconds, "mm:ss" or "hh:mm:ss"; null when unreadable. */
    static Integer parseDuration(String value) {
        try {
            int seconds = 0;
            for (String part : value.trim().split(":")) {
                // Each part multiplies the total so far by 60 before adding itself: "1:02:03"
                // gives (1*60+2)*60+3 = 3723, and "5:30" gives 330.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        } catch (NumberFormatException e) {
            // A non-numeric part, or an empty value whose split leaves one empty string, gives
            // null.
            return null;
        }
    }
}
