package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.feeditem.feed.fetcher.FetchResult;
import app.feeditem.receiver.SyncReceiver;
import com.appyet.context.ApplicationContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.StandInServer;

/** Syncing the sample feeds from the stand-in server (started in-process on a free port). */
@RunWith(RobolectricTestRunner.class)
public class FeedSyncTest {
    private static StandInServer server;
    /**
     * Temporary copy of stubs/server/data; writing grow.xml here leaves the source folder
     * untouched.
     */
    private static Path data;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("feeds");
        Path source = new File("stubs/server/data").toPath();
        // Files.walk lists a directory before its contents, so each folder exists before files are
        // copied into it. The walk also yields the source itself, which relativizes to an empty
        // path and resolves to data, a folder that already exists.
        try (java.util.stream.Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target); else Files.copy(p, target);
            }
        }
        server = StandInServer.startForApp(data.toFile());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(ApplicationContext.SERVER_PROPERTY);
    }

    private static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem i : items) titles.add(i.getTitle());
        return titles;
    }

    private static Feed feedOf(long moduleId) {
        // The module's first feed; an empty list makes get(0) throw.
        return app().database.getFeedsByModule(moduleId).get(0);
    }

    @Test
    public void syncAllStoresTheArticlesOfEachFeedTypeAndBroadcasts() throws Exception {
        ApplicationContext app = app();
        List<Intent> received = new ArrayList<>();
        app.registerReceiver(new SyncReceiver(received::add), new IntentFilter(app.syncAction));
        app.syncManager.syncAll(true);
        // Polls for up to 20 s of real time and idles the main looper each round so a queued
        // broadcast reaches the receiver; the loop ends on the first intent, and the assertion
        // then requires that exactly one came.
        long end = System.currentTimeMillis() + 20000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, received.size());
        // No sync may still be running once the broadcast has come.
        assertEquals(0, app.getRunningSyncCount());

        List<FeedItem> rss = app.database.getFeedItemsByModule(2L, 50, 0);
        assertEquals(Arrays.asList("Robot series renewed", "A new planet for the space saga", "Starship sequel confirmed"), titles(rss));
        // thumbnails: image enclosure, first <img> of the description, media:thumbnail
        assertEquals(server.getBaseUrl() + "/feeds/images/robot.png", rss.get(0).getThumbnail());
        assertEquals(server.getBaseUrl() + "/feeds/images/planet.png", rss.get(1).getThumbnail());
        assertEquals("Filming moves to a desert set built as an alien world & its twin suns.", rss.get(1).getSnippet());
        assertEquals(server.getBaseUrl() + "/feeds/images/starship.png", rss.get(2).getThumbnail());
        // The image enclosure became the thumbnail only, so no enclosure link is stored for this
        // item.
        assertEquals(null, rss.get(0).getEnclosureLink());

        List<FeedItem> atom = app.database.getFeedItemsByModule(3L, 50, 0);
        assertEquals(Arrays.asList("Review: Time Loop Diner", "Review: The Last Colony", "Review: Nebula Drift"), titles(atom));
        assertEquals(server.getBaseUrl() + "/reviews/time-loop-diner", atom.get(0).getLink());
        assertEquals("Colonists, a failing reactor and no way home.", atom.get(1).getSnippet());

        List<FeedItem> rdf = app.database.getFeedItemsByModule(4L, 50, 0);
        assertEquals(Arrays.asList("Invaders from the Red Planet", "City of Machines", "A Voyage to the Moon"), titles(rdf));

        List<FeedItem> podcast = app.database.getFeedItemsByModule(7L, 50, 0);
        assertEquals(2, podcast.size());
        assertEquals(server.getBaseUrl() + "/feeds/media/episode2.wav", podcast.get(0).getMediaUrl());
        assertEquals("audio/wav", podcast.get(0).getEnclosureType());
        assertEquals(Integer.valueOf(1), podcast.get(0).getEnclosureDuration());
        assertEquals(server.getBaseUrl() + "/feeds/images/podcast.png", feedOf(7).getImageLink());
    }

    @Test
    public void secondSyncStoresOnlyTheItemTheFeedGained() throws Exception {
        Path grow = data.resolve("feeds/grow.xml");
        // grow.xml starts as an exact copy of rss.xml, so the first sync stores the same three
        // articles and an unchanged second fetch reports NoChange.
        String rss = new String(Files.readAllBytes(data.resolve("feeds/rss.xml")), StandardCharsets.UTF_8);
        Files.write(grow, rss.getBytes(StandardCharsets.UTF_8));
        Feed feed = feedOf(2);
        // Only this Feed object is pointed at grow.xml; it is the one passed to syncFeed.
        feed.setLink(server.getBaseUrl() + "/feeds/grow.xml");
        ApplicationContext app = app();
        assertEquals(FetchResult.Status.Success, app.syncManager.syncFeed(feed).getStatus());
        assertEquals(3, app.database.getFeedItemsByModule(2L, 50, 0).size());
        assertEquals(FetchResult.Status.NoChange, app.syncManager.syncFeed(feed).getStatus());

        String item = "<item><title>Warp drive prop auctioned</title><link>http://localhost:8089/news/warp</link>"
                + "<pubDate>Thu, 10 Dec 2026 08:00:00 +0000</pubDate></item>";
        // Adds one item just before the channel closes, so the next fetch differs from the stored
        // one.
        Files.write(grow, rss.replace("</channel>", item + "</channel>").getBytes(StandardCharsets.UTF_8));
        FetchResult result = app.syncManager.syncFeed(feed);
        assertEquals(FetchResult.Status.Success, result.getStatus());
        // The returned feed carries only the gained item, and the store grows from three to four
        // without duplicating the old ones.
        assertEquals(Collections.singletonList("Warp drive prop auctioned"), titles(result.getFeed().getFeedItems()));
        List<FeedItem> stored = app.database.getFeedItemsByModule(2L, 50, 0);
        assertEquals(4, stored.size());
        assertEquals("Warp drive prop auctioned", stored.get(0).getTitle());
        assertEquals(server.getBaseUrl() + "/news/warp", stored.get(0).getLink());
    }

    @Test
    public void feedAnswering404OrMalformedXmlFailsAndStoresNothing() {
        ApplicationContext app = app();
        Feed feed = feedOf(2);
        // Both a missing path and unparsable XML must give Failed, and getFeedItems over all
        // modules must still be empty afterwards.
        feed.setLink(server.getBaseUrl() + "/feeds/missing.xml");
        assertEquals(FetchResult.Status.Failed, app.syncManager.syncFeed(feed).getStatus());
        feed.setLink(server.getBaseUrl() + "/feeds/broken.xml");
        assertEquals(FetchResult.Status.Failed, app.syncManager.syncFeed(feed).getStatus());
        assertTrue(app.database.getFeedItems(50, 0).isEmpty());
    }
}
