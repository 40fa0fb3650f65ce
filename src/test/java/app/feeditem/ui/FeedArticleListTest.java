/*
 * Exercises the feed article list fragment inside a real MainActivity. Each test builds the
 * activity, stores articles with add, opens a module by id and then checks the fragment's adapter,
 * its views and the database. One server, started once for the class from a data folder, answers
 * feed syncs, previews and downloads. settle mixes virtual main-looper time with short real
 * sleeps, and several tests loop on it until a condition holds.
 */
package app.feeditem.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.scifi.movies.spedjsulyjcjupw.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.feed.adapter.ExploreListAdapter;
import stubs.server.StandInServer;

/** The feed article list as the app opens it: MainActivity, a module from the drawer's list. */
@RunWith(RobolectricTestRunner.class)
public class FeedArticleListTest {
    /**
     * Shared by all tests; its base URL is written into feed and enclosure links.
     */
    static StandInServer server;
    MainActivity activity;
    ApplicationContext app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Serves files under stubs/server/data, the same folder the download test reads to compare
        // sizes.
        server = StandInServer.startForApp(new File("stubs/server/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Removes ApplicationContext.SERVER_PROPERTY, so the setting does not carry into later
        // test classes run in the same JVM.
        System.clearProperty(ApplicationContext.SERVER_PROPERTY);
    }

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tests write through the activity's own ApplicationContext, so the screens see the stored
        // rows.
        app = activity.appContext;
    }

    /** Stores an article in the module's first feed, newest first by n. */
    FeedItem add(long moduleId, int n, String title) {
        FeedItem item = new FeedItem();
        Feed feed = new Feed();
        // Only the feed id is set on a bare Feed; the module must already have at least one feed,
        // or get(0) throws.
        feed.setFeedId(app.database.getFeedsByModule(moduleId).get(0).getFeedId());
        item.setFeed(feed);
        item.setGuid("g" + n);
        item.setTitle(title);
        item.setSnippet("About " + title);
        item.setLink("http://localhost/a/" + n);
        // A fixed base plus n minutes, so a larger n is newer: n 1 and 2 give 1,000,060,000 and
        // 1,000,120,000 ms.
        item.setPubDate(new Date(1_000_000_000L + n * 60_000L));
        app.database.insertFeedItemIfNew(item);
        return item;
    }

    FeedArticleListFragment open(long moduleId) {
        Module m = app.database.getModule(moduleId);
        activity.openModule(m.getType(), moduleId, m.getGuid(), false, false);
        settle();
        // The opened fragment is found by the tag the activity gives the content frame.
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /** Lets background tasks finish and the main thread run what they posted. */
    static void settle() {
        // Fifteen rounds of 300 ms of virtual time and a 30 ms real sleep give 4.5 s of looper
        // time and about 0.45 s of wall time per call.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only shown TextViews count, collected depth-first, so hidden labels are left out and the
        // order follows the view tree.
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void feedModuleShowsItsArticlesNewestFirstAndEmptyModuleShowsEmptyView() {
        start();
        add(2, 1, "Alpha");
        add(2, 2, "Beta");
        FeedArticleListFragment f = open(2);
        List<String> shown = texts(f.recyclerView);
        // Beta, stored with the later time, must appear before Alpha; the message prints
        // everything shown.
        assertTrue(shown.toString(), shown.indexOf("Beta") >= 0 && shown.indexOf("Beta") < shown.indexOf("Alpha"));
        assertTrue(shown.contains("About Alpha"));
        assertEquals(View.GONE, f.emptyView.getVisibility());

        // Module 3 has no stored articles here.
        f = open(3);
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
        // Submitting opens search results, and back returns to this fragment, whose empty view
        // must then be visible.
        f.onQueryTextSubmit("Alpha"); // back from the search shows the empty list's empty view again
        settle();
        activity.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
        f.onLayoutSelected("GRID"); // so does a layout switch
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
    }

    int position(FeedArticleListFragment f, String title) {
        List<FeedItem> items = f.adapter.getItems();
        // Null entries are non-article rows such as ads and are skipped; the index is the adapter
        // position, and -1 means the title is absent.
        for (int i = 0; i < items.size(); i++) if (items.get(i) != null && title.equals(items.get(i).getTitle())) return i;
        return -1;
    }

    View row(FeedArticleListFragment f, String title) {
        // Scrolling first lays the row out, so a holder exists for its position; the position is
        // looked up again after settle.
        f.recyclerView.scrollToPosition(position(f, title));
        settle();
        return f.recyclerView.findViewHolderForAdapterPosition(position(f, title)).itemView;
    }

    /** Long-presses the article's row and taps the sheet entry with this text. */
    void sheet(FeedArticleListFragment f, String title, String entry) {
        // The long press must be handled; otherwise the test fails here instead of searching an
        // older dialog.
        assertTrue(row(f, title).performLongClick());
        // The sheet's content sits under the Material bottom sheet id in the newest dialog.
        View sheet = ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        clickText(sheet, entry);
        settle();
    }

    static void clickText(View root, String text) {
        // Fails with the text as the message when no view shows it or its click is not handled.
        View v = find(root, text);
        assertNotNull(text, v);
        assertTrue(text, v.performClick());
    }

    static View find(View view, String text) {
        // Depth-first, returning the first view whose text matches exactly, whether it is shown or
        // not.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    int realCount(FeedArticleListFragment f) {
        int n = 0;
        // Counts articles only, leaving out null rows, which getItemCount includes.
        for (FeedItem i : f.adapter.getItems()) if (i != null) n++;
        return n;
    }

    @Test
    public void pullToRefreshSyncsTheModuleFeedAndReloads() {
        start();
        FeedArticleListFragment f = open(2);
        // Module 2 starts empty; nothing is stored until the refresh syncs from the server.
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
        f.onRefresh();
        // Up to 20 settle calls, stopping as soon as any article is loaded.
        for (int i = 0; i < 20 && realCount(f) == 0; i++) settle();
        assertEquals(3, realCount(f));
        // The three synced articles are stored in the database as well as shown.
        assertEquals(3, app.database.getFeedItemsByModule(2L, 50, 0).size());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAlsoAfterALayoutSwitch() {
        start();
        // 120 articles, one minute apart.
        for (int n = 1; n <= 120; n++) add(2, n, "Item " + n);
        FeedArticleListFragment f = open(2);
        // Opening loads a first page of 50; scrolling to the last row loads the next 50.
        assertEquals(50, realCount(f));
        f.recyclerView.scrollToPosition(f.adapter.getItemCount() - 1);
        settle();
        assertEquals(100, realCount(f));

        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        settle();
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = chooser.getListView();
        // Row 3 of the chooser; the choice is stored on the module as CARD_FLAT.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3); // "Flat cards"
        settle();
        assertEquals("CARD_FLAT", app.database.getModule(2L).getLayout());
        // Scrolling to the end after the switch must load the remaining 20: 50 + 50 + 20 = 120.
        f.recyclerView.scrollToPosition(f.adapter.getItemCount() - 1);
        settle();
        // every stored article once: paging went on after the rows shown, not after header and ad rows
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (FeedItem i : f.adapter.getItems()) if (i != null) ids.add(i.getFeedItemId());
        // 120 distinct ids together with a count of 120 means no article was skipped or loaded
        // twice.
        assertEquals(120, ids.size());
        assertEquals(120, realCount(f));
    }

    @Test
    public void searchShowsMatchesAndSavesTheQueryAsSuggestion() throws Exception {
        start();
        add(2, 1, "Alpha Centauri");
        add(2, 2, "Beta");
        FeedArticleListFragment f = open(2);
        f.onQueryTextSubmit("Alpha");
        settle();
        // The results replace the content fragment under the same tag.
        FeedArticleListFragment results = (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        assertEquals("Search", results.displayType.name());
        assertEquals(1, realCount(results));
        assertTrue(texts(results.recyclerView).contains("Alpha Centauri"));

        // Real time passes before the suggestions are read, so the saved query is there to be
        // read.
        Thread.sleep(300);
        Cursor suggestions = activity.getContentResolver().query(
                Uri.parse("content://com.scifi.movies.spedjsulyjcjupw.suggestion.provider/search_suggest_query"),
                null, " ?", new String[]{""}, null);
        // The suggestions are read back through the content provider and attached with a cursor
        // adapter, so onSuggestionClick(0) uses the first saved query.
        results.searchView.setSuggestionsAdapter(new androidx.cursoradapter.widget.SimpleCursorAdapter(activity,
                android.R.layout.simple_list_item_1, suggestions, new String[]{android.app.SearchManager.SUGGEST_COLUMN_TEXT_1},
                new int[]{android.R.id.text1}, 0));
        results.onSuggestionClick(0);
        settle();
        FeedArticleListFragment again = (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // A suggestion click opens a new results fragment carrying the saved term.
        assertNotSame(results, again);
        assertEquals("Alpha", again.searchTerm);
    }

    @Test
    public void tappingAnArticleOpensItsLink() {
        start();
        add(2, 1, "Alpha");
        FeedArticleListFragment f = open(2);
        assertTrue(row(f, "Alpha").performClick());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A tap starts a view intent carrying the stored link.
        assertEquals("http://localhost/a/1", intent.getDataString());
    }

    @Test
    public void sheetTogglesStarAndReadAndDeletesWithUndo() {
        start();
        FeedItem alpha = add(2, 1, "Alpha");
        add(2, 2, "Beta");
        FeedArticleListFragment f = open(2);
        // Each sheet call long-presses the row again, so the star and read toggles run one after
        // the other and are checked in the database.
        sheet(f, "Alpha", "Toggle star");
        assertTrue(app.database.getFeedItem(alpha.getFeedItemId()).getIsStar());
        sheet(f, "Alpha", "Toggle read");
        assertTrue(app.database.getFeedItem(alpha.getFeedItemId()).getIsRead());

        sheet(f, "Beta", "Delete");
        // The deleted row leaves the adapter at once, and a snackbar reports the count.
        assertEquals(-1, position(f, "Beta"));
        assertNotNull(find(activity.findViewById(R.id.main_coordinator_layout), "1 deleted"));
        clickText(activity.findViewById(R.id.main_coordinator_layout), "Undo");
        settle();
        // Undo puts Beta back into the adapter.
        assertTrue(position(f, "Beta") > 0);
    }

    @Test
    public void sheetDownloadsTheEnclosureWhichTheDownloadsModuleLists() {
        start();
        FeedItem ep = add(7, 1, "Episode");
        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = ? WHERE FeedItemId = ?",
                new Object[]{server.getBaseUrl() + "/feeds/media/episode1.wav", ep.getFeedItemId()});
        // This update has no WHERE clause, so every stored article gets audio/wav.
        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureType = 'audio/wav'");
        FeedArticleListFragment f = open(7);
        // Toggle played marks the article read and stores enclosure position 1.
        sheet(f, "Episode", "Toggle played");
        FeedItem played = app.database.getFeedItem(ep.getFeedItemId());
        assertTrue(played.getIsRead());
        assertEquals(Integer.valueOf(1), played.getEnclosureCurrentPosition());
        sheet(f, "Episode", "Download");
        // The ExoPlayer download tracker held by the download manager singleton, looked up by
        // enclosure URL.
        com.appyet.exoplayer.DownloadTracker tracker = com.appyet.exoplayer.ExoDownLoadManger.getSingle().getExoDownloadTracker();
        String url = server.getBaseUrl() + "/feeds/media/episode1.wav";
        // Up to 20 settle calls while the download is missing or not yet in STATE_COMPLETED.
        for (int i = 0; i < 20 && (tracker.getDownload(url) == null
                || tracker.getDownload(url).state != com.google.android.exoplayer2.offline.Download.STATE_COMPLETED); i++) settle();
        assertEquals(com.google.android.exoplayer2.offline.Download.STATE_COMPLETED, tracker.getDownload(url).state);
        // The saved copy is named from the article title with an .mp4 extension; after a wait for
        // at least 8000 bytes, its length must equal the served file's.
        java.io.File saved = new java.io.File(app.getDownloadFolder(), "Episode.mp4");
        for (int i = 0; i < 20 && saved.length() < 8000; i++) settle();
        assertEquals(new java.io.File("stubs/server/data/feeds/media/episode1.wav").length(), saved.length());

        // Module 8 lists downloaded articles; deleting the download removes both the tracker entry
        // and the file.
        FeedArticleListFragment downloads = open(8);
        assertEquals(1, realCount(downloads));
        sheet(downloads, "Episode", "Delete download");
        assertNull(tracker.getDownload(url));
        assertFalse(saved.exists());
    }

    @Test
    public void optionsMenuMarksAllReadHidesReadAndDeletesRead() {
        start();
        FeedItem alpha = add(2, 1, "Alpha");
        add(2, 2, "Beta");
        FeedArticleListFragment f = open(2);
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(app.database.getFeedItem(alpha.getFeedItemId()).getIsRead());

        // Gamma is added after the marking, so it is the only unread article once read ones are
        // hidden.
        add(2, 3, "Gamma");
        shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
        settle();
        assertEquals(1, realCount(f));

        shadowOf(activity).clickMenuItem(R.id.menu_show_read);
        // Read articles are shown again before Delete all read, which is confirmed through the
        // dialog's confirm button.
        shadowOf(activity).clickMenuItem(R.id.menu_deleteallread);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        settle();
        assertTrue(app.database.getFeedItem(alpha.getFeedItemId()).getIsDeleted());
        // Alpha and Beta, both read, are deleted, leaving Gamma; the snackbar reports 2.
        assertEquals(1, realCount(f));
        assertNotNull(find(activity.findViewById(R.id.main_coordinator_layout), "2 deleted"));
    }

    @Test
    public void listWithoutModuleMarksEveryArticleReadAndSearches() {
        start();
        FeedItem alpha = add(2, 1, "Alpha");
        FeedItem beta = add(3, 2, "Beta");
        FeedArticleListFragment f = new FeedArticleListFragment(); // no arguments: every article
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, f, "ContentFrameFragment").commit();
        settle();
        // Articles from modules 2 and 3 both appear.
        assertEquals(2, realCount(f));
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(app.database.getFeedItem(alpha.getFeedItemId()).getIsRead());
        assertTrue(app.database.getFeedItem(beta.getFeedItemId()).getIsRead());

        f.onQueryTextSubmit("Alpha");
        settle();
        FeedArticleListFragment results = (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        assertEquals("Search", results.displayType.name());
        assertEquals(1, realCount(results));
    }

    /** Opens the Explore module and taps the feed card with this title, which previews its feed. */
    FeedArticleListFragment explore(String title) {
        activity.openModule("Explore", 11L, "mod-explore", false, false);
        settle();
        RecyclerView cards = activity.findViewById(R.id.lists_recycler);
        ExploreListAdapter explore = (ExploreListAdapter) cards.getAdapter();
        int card = 0;
        // Rows with a non-null type are not feed cards; the walk stops at the first card with this
        // title and has no upper bound.
        while (explore.getItem(card).type != null || !title.equals(explore.getItem(card).title)) {
            card++;
        }
        // Scrolled into view, so the card has a holder to click.
        cards.scrollToPosition(card);
        settle();
        cards.findViewHolderForAdapterPosition(card).itemView.performClick();
        settle();
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    @Test
    public void exploreCardPreviewsItsFeedWithoutStoringItAndAnUnreadableFeedShowsTheEmptyView() {
        start();
        // the Podcast card's feed is missing on the server
        app.database.getWritableDatabase().execSQL("UPDATE Feed SET Link = ? WHERE Title = 'Podcast'",
                new Object[]{server.getBaseUrl() + "/feeds/missing.xml"});
        FeedArticleListFragment f = explore("Classics"); // RSS, Atom, then RDF
        // Three articles are shown, one from each format, yet none is written to the database.
        assertEquals(3, realCount(f));
        assertTrue(app.database.getFeedItems(100, 0).isEmpty());

        f = explore("Podcast");
        // An unreadable feed leaves the preview empty.
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
    }

    @Test
    public void rowsShowAdsPlayingStateAndPodcastDuration() {
        start();
        for (int n = 1; n <= 12; n++) add(7, n, "Episode " + n);
        // Every episode gets an enclosure lasting 125 s, with current position 60.
        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = 'http://localhost/e.mp3', EnclosureType = 'audio/mpeg', EnclosureDuration = 125, EnclosureCurrentPosition = 60");
        FeedArticleListFragment f = open(7);
        // Position 2 holds a null item, which is bound as an ad row labelled Ad.
        assertNull(f.adapter.getItem(2));
        View ad = f.recyclerView.findViewHolderForAdapterPosition(2).itemView;
        assertNotNull(find(ad, "Ad"));

        FeedItem playing = f.adapter.getItem(1);
        app.playingFeedItemId = playing.getFeedItemId();
        app.playState = 1;
        // Setting the application's playing id and play state, then settling, rebinds the row as
        // playing.
        settle();
        View first = f.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        android.widget.ImageView icon = first.findViewById(R.id.exo_media_player_playing);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The playing icon's background is an animation drawable, and the pause icon is gone.
        assertTrue(icon.getBackground() instanceof android.graphics.drawable.AnimationDrawable);
        assertEquals(View.GONE, first.findViewById(R.id.exo_media_player_pause).getVisibility());
        // 125 s shows as 2:05, and the progress bar reads the stored current position, 60.
        assertTrue(texts(first).contains("2:05"));
        assertEquals(60, ((android.widget.ProgressBar) first.findViewById(R.id.feeditem_item_progressbar)).getProgress());

        app.isAdFree = true;
        f = open(7);
        // With ads off and the module opened again, the list holds 13 rows: the 12 articles plus
        // one row, with no ad.
        assertEquals(13, f.adapter.getItemCount());
    }

    @Test
    public void groupAndQueryModulesListTheirArticlesAndGoToChannelOpensTheFeedsModule() {
        start();
        add(2, 1, "News");
        add(3, 2, "Review");
        add(4, 3, "Classic");
        // Module 6 lists two of the three articles.
        FeedArticleListFragment group = open(6);
        assertEquals(2, realCount(group));
        sheet(group, "Review", "Go to channel");
        // Go to channel switches the activity to module 3.
        assertEquals(Long.valueOf(3), activity.currentModule.getModuleId());

        // The first article returned by getFeedItems(10, 0) is marked read before module 5 is
        // opened, and module 5 then lists two.
        app.database.setFeedItemRead(app.database.getFeedItems(10, 0).get(0), true);
        assertEquals(2, realCount(open(5)));
    }

    @Test
    public void sortOrderSearchBoxModeAndHiddenUnsubscribe() {
        start();
        add(2, 1, "Old");
        add(2, 2, "New");
        // SearchMode 2 is written before opening, so the module shows the search box in the app
        // bar.
        app.settings.getPreferences().edit().putInt("SearchMode", 2).commit();
        FeedArticleListFragment f = open(2);
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Unsubscribe is hidden for this module while the layout entry is shown.
        assertFalse(menu.findItem(R.id.menu_unsubscribe).isVisible());
        assertTrue(menu.findItem(R.id.menu_layout).isVisible());
        View box = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        // A click on the box expands the search action view.
        assertTrue(f.searchMenuItem.isActionViewExpanded());

        // Position 1 holds the newest article by default; choosing row 1 of the sort dialog puts
        // Old there.
        assertEquals("New", f.adapter.getItem(1).getTitle());
        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        android.widget.ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // "Oldest first"
        settle();
        assertEquals("Old", f.adapter.getItem(1).getTitle());
    }
}
