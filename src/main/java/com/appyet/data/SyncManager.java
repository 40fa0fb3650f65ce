/*
 * Runs feed syncs one at a time on a single daemon thread. syncModule and syncAll each queue a job
 * that reads its feed list and then fetches every feed in turn, choosing a fetcher by feed type.
 * On success, processFeedItem completes each article with its feed link, thumbnails, snippet, MD5
 * and enclosure type. processFeedItems then sorts the articles newest first and inserts the new
 * ones. A shared counter tracks queued and running jobs, and the requested broadcast is sent after
 * each job even when the job failed.
 */
package com.appyet.data;

import android.content.Intent;
import android.text.Html;

import app.feeditem.feed.fetcher.AtomFetcher;
import app.feeditem.feed.fetcher.FeedFetcher;
import app.feeditem.feed.fetcher.FetchResult;
import app.feeditem.feed.fetcher.RdfFetcher;
import app.feeditem.feed.fetcher.RssFetcher;
import app.util.ErrorLogger;
import com.appyet.context.ApplicationContext;

import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Syncs feeds on a background thread: each feed is fetched by its type and the articles it does
 * not hold yet are stored; when a sync is done the broadcast ApplicationContext.syncAction is sent.
 */
public class SyncManager {
    /**
     * Captures the src value of each img tag, quoted with either kind of quote, in any letter
     * case; unquoted src values are not matched.
     */
    private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Snippets longer than this many characters are cut and end with an ellipsis.
     */
    private static final int SNIPPET_LENGTH = 200;

    private final ApplicationContext context;
    /**
     * Counts each job from submit until its finally block runs, so jobs still waiting in the queue
     * are included.
     */
    private final AtomicInteger running = new AtomicInteger();
    /**
     * A single thread means jobs never overlap, so a second syncAll waits for the first to finish.
     * Daemon status keeps the thread from holding the process open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "feed-sync");
        t.setDaemon(true);
        return t;
    });

    public SyncManager(ApplicationContext context) {
        this.context = context;
    }

    /** Syncs the feeds of one module; {@code broadcast}: send syncAction when done. */
    public void syncModule(Long moduleId, boolean broadcast) {
        // The feed list is read inside the job on the sync thread, not at call time, so it
        // reflects the database when the job starts.
        submit(() -> context.database.getFeedsByModule(moduleId), broadcast);
    }

    /** Syncs every feed; {@code broadcast}: send syncAction when done. */
    public void syncAll(boolean broadcast) {
        submit(context.database::getFeeds, broadcast);
    }

    public int getRunningCount() {
        return running.get();
    }

    private void submit(Callable<List<Feed>> feeds, boolean broadcast) {
        // The counter goes up before the job is queued, so getRunningCount is already nonzero when
        // this method returns.
        running.incrementAndGet();
        executor.execute(() -> {
            try {
                // An exception while reading the list, or one escaping syncFeed, ends the whole
                // job. syncFeed catches fetch exceptions itself, so a single failed fetch does not
                // stop the remaining feeds.
                for (Feed feed : feeds.call()) {
                    syncFeed(feed);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                // This runs even after an exception, so the counter always returns to its earlier
                // value.
                running.decrementAndGet();
                // The intent is limited to this app's package. It is sent after the decrement, so
                // a receiver that calls getRunningCount already sees this job as done.
                if (broadcast) context.sendBroadcast(new Intent(context.syncAction).setPackage(context.getPackageName()));
            }
        });
    }

    /** Fetches one feed with the fetcher of its type and stores its new articles. */
    FetchResult syncFeed(Feed feed) {
        FeedFetcher fetcher;
        if (feed.getFeedType() == Feed.FeedTypeEnum.ATOM) {
            fetcher = new AtomFetcher(context);
        } else if (feed.getFeedType() == Feed.FeedTypeEnum.RDF) {
            fetcher = new RdfFetcher(context);
        } else {
            // RSS and a null feed type both use the RSS fetcher.
            fetcher = new RssFetcher(context);
        }
        FetchResult result;
        try {
            result = fetcher.fetch(feed);
        } catch (Exception e) {
            ErrorLogger.log(e);
            // A thrown fetch becomes a Failed result, so the caller's loop moves on to the next
            // feed.
            return new FetchResult(FetchResult.Status.Failed, feed);
        }
        // The image link is saved for any status other than Failed, while articles are processed
        // and stored only on Success.
        if (result.getStatus() != FetchResult.Status.Failed && feed.getImageLink() != null) {
            context.database.setFeedImageLink(feed.getFeedId(), feed.getImageLink());
        }
        if (result.getStatus() == FetchResult.Status.Success) {
            for (FeedItem item : feed.getFeedItems()) {
                processFeedItem(feed, item);
            }
            // Sorting and storing run only after every item is completed, so the stored rows
            // already carry their snippet, thumbnails and MD5.
            processFeedItems(feed.getFeedItems(), true);
        }
        return result;
    }

    /** Completes a fetched article: its feed, snippet, thumbnails from the description, enclosure type. */
    public void processFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        String description = item.getDescription();
        if (description != null) {
            Matcher m = IMG.matcher(description);
            // Every img in the description is offered to FeedFetcher.addThumbnail, in document
            // order.
            while (m.find()) {
                FeedFetcher.addThumbnail(item, m.group(1));
            }
            // Tags are replaced with spaces before HTML decoding so words from adjacent elements
            // do not run together. Non-breaking spaces and runs of whitespace then collapse to
            // single spaces. For example, "<p>Hi</p><p>there</p>" becomes "Hi there".
            String text = Html.fromHtml(description.replaceAll("<[^>]*>", " "), Html.FROM_HTML_MODE_LEGACY).toString()
                    .replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
            // For example, 250 characters of text keep the first 200, trimmed, plus an ellipsis,
            // while 200 or fewer are kept whole.
            item.setSnippet(text.length() > SNIPPET_LENGTH ? text.substring(0, SNIPPET_LENGTH).trim() + "…" : text);
        }
        if (item.getThumbnail() != null && item.getThumbnailMD5() == null) item.setThumbnailMD5(md5(item.getThumbnail()));
        if (item.getEnclosureLink() != null && item.getEnclosureType() == null) {
            // The type is guessed from the file name in the link. A failed guess stores an empty
            // string, which is not null, so the check above skips it on later passes.
            String type = URLConnection.guessContentTypeFromName(item.getEnclosureLink());
            item.setEnclosureType(type != null ? type : "");
        }
    }

    /** Orders fetched articles newest first; {@code store}: save the ones their feed does not hold yet. */
    public void processFeedItems(List<FeedItem> items, boolean store) {
        // Sorts the given list in place with later dates first and undated items last.
        Collections.sort(items, Comparator.comparing(FeedItem::getPubDate, Comparator.nullsLast(Comparator.reverseOrder())));
        // With store false, the caller only gets the sorted order.
        if (!store) return;
        for (FeedItem item : items) {
            // Items are inserted newest first, and the database method decides whether each one is
            // new.
            context.database.insertFeedItemIfNew(item);
        }
    }

    private static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the value positive, and zero-padding to 32 hex digits keeps the
            // length fixed when the digest begins with zero bytes.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Any failure returns null, which leaves thumbnailMD5 unset.
            return null;
        }
    }
}
