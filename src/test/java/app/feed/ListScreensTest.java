/*
 * Drives the list modules through the real MainActivity under Robolectric. Each test seeds the
 * database or files, opens a module by its drawer label and reads the rows the RecyclerView has
 * laid out. The tall screen qualifier makes every row a laid-out child, so helpers that scan
 * children see the whole list. Helpers find texts, badges and adapter positions among those
 * children. recycled binds one holder to two rows in turn, to check that binding clears what the
 * earlier row set.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.feed.adapter.ExploreListAdapter;
import app.feed.adapter.FileListAdapter;
import app.feed.adapter.HomeListAdapter;
import app.util.DateFormatter;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.scifi.movies.spedjsulyjcjupw.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import q.rorbin.badgeview.Badge;

/** The list modules (Home, Home Feed, Explore, Files, Local Media), opened from the drawer; a tall screen shows every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class ListScreensTest {
    private ApplicationContext app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    private RecyclerView open(String moduleName) {
        // Built once and reused when a test opens a second module; JUnit creates a new instance
        // for each test, so every test starts without an activity.
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Drawer items are compared with equals against the label, so only items equal to this
            // String match; every match is clicked, with no row view passed.
            if (moduleName.equals(drawer.getItemAtPosition(i))) drawer.performItemClick(null, i, i);
        }
        // Idles the main looper for one second of virtual time, so fragment transactions and
        // posted work run before the list is read.
        settle();
        return activity.findViewById(R.id.lists_recycler);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The text of the view with this id in each shown row that has one. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only attached children are scanned, which is why the screen is tall; rows lacking the id
        // are skipped, so header and card texts can be read separately.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    private static Badge badge(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.home_item_title);
            if (text != null && text.getText().toString().equals(title)) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(row);
                // The holder class depends on which adapter bound the row; a holder that is
                // neither home type is cast as an Explore holder.
                if (holder instanceof app.feed.adapter.HomeListAdapter.ItemViewHolder) return ((app.feed.adapter.HomeListAdapter.ItemViewHolder) holder).badge;
                if (holder instanceof app.feed.adapter.HomeListAdapter2.ItemViewHolder) return ((app.feed.adapter.HomeListAdapter2.ItemViewHolder) holder).badge;
                return ((app.feed.adapter.ExploreListAdapter.ItemViewHolder) holder).badge;
            }
        }
        // Reached when no shown row has this title, so the failure names the missing title.
        throw new AssertionError("no card " + title);
    }

    /** The adapter position of the shown row whose view with this id has this text. */
    private static int position(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            // Returns the adapter position, not the child index, because the two can differ.
            if (view != null && view.getText().toString().equals(text)) return list.getChildAdapterPosition(list.getChildAt(i));
        }
        throw new AssertionError("no row " + text);
    }

    /** A new holder bound to the row showing the first text, then recycled for the row showing the second. */
    private static RecyclerView.ViewHolder recycled(RecyclerView list, int id, String first, String second) {
        // An unchecked cast, so holders can be created and bound through the adapter's generic
        // public calls.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // The holder takes the view type of the first row, so the second row is expected to use
        // the same type.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position(list, id, first)));
        adapter.bindViewHolder(holder, position(list, id, first));
        // The second bind reuses the holder as recycling would, so anything the first bind set and
        // the second did not reset stays for the assertions to see.
        adapter.bindViewHolder(holder, position(list, id, second));
        return holder;
    }

    private void addArticles(long feedId, int count) {
        for (int i = 0; i < count; i++) {
            // Bound arguments; each row gets only FeedId and Title, with titles numbered from 0.
            app.database.getWritableDatabase().execSQL("INSERT INTO FeedItem (FeedId, Title) VALUES (?, ?)",
                    new Object[]{feedId, "Article " + i});
        }
    }

    @Test
    public void homeShowsModuleCardsAndTheSearchBoxFiltersThem() {
        // Two articles go to feed 2, and four to feed 3 after Classics is unsubscribed; the
        // Classics badge asserted below reads 4, the number added to feed 3.
        addArticles(2, 2);
        app.database.getWritableDatabase().execSQL("UPDATE Module SET IsSubscribed = 0 WHERE Name = ?", new Object[]{"Classics"});
        addArticles(3, 4);
        // Only feed 1 gets an image link, giving the recycling check one card with an image and
        // one without.
        app.database.getWritableDatabase().execSQL("UPDATE Feed SET ImageLink = ? WHERE FeedId = ?",
                new Object[]{"file:///logo.png", 1});
        RecyclerView list = open("Home");
        List<String> cards = texts(list, R.id.home_item_title);
        // containsAll rather than equals, because other cards may also appear; the message prints
        // the actual list on failure.
        assertTrue(cards.toString(), cards.containsAll(Arrays.asList("Downloads", "Sci-Fi News", "Reviews")));
        // The Home module never appears as its own card.
        assertFalse(cards.contains("Home"));
        // a subscribed module's card shows the check mark, another its article count
        assertEquals("\u221a", badge(list, "Reviews").getBadgeText());
        assertEquals("4", badge(list, "Classics").getBadgeText());
        // a card recycled for a module without images drops the earlier module's image
        HomeListAdapter.ItemViewHolder card = (HomeListAdapter.ItemViewHolder) recycled(list, R.id.home_item_title, "Sci-Fi News", "Reviews");
        // A null controller on the image view means the earlier card's image request was not
        // carried into the new binding.
        assertNull(card.thumb.getController());

        ClearableEditText search = list.findViewById(R.id.search_edittext);
        search.setText("review");
        // The filter is applied through the keyboard's search action; settle then lets the rebuilt
        // list lay out.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // The lowercase query matches capitalized titles, and the matches are grouped under the
        // Feed and FeedGroup headers.
        assertEquals(Arrays.asList("Reviews", "News and Reviews"), texts(list, R.id.home_item_title));
        assertEquals(Arrays.asList("Feed", "FeedGroup"), texts(list, R.id.group_title));

        // a tap on the clear icon (at the right end) shows every card again
        long t = System.currentTimeMillis();
        // obtain takes down time, event time, action, x, y and meta state; x sits two pixels
        // inside the right edge, where the clear icon is drawn.
        search.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, search.getWidth() - 2, 5, 0));
        settle();
        assertEquals("", search.getText().toString());
        // After clearing, the list again holds every card seen before the search.
        assertTrue(texts(list, R.id.home_item_title).containsAll(cards));
    }

    @Test
    public void homeFeedShowsFeedCardsWithArticleCountBadges() {
        // Three articles for feed 1 give Sci-Fi News the badge 3; Reviews, with none, has no badge
        // text at all rather than 0.
        addArticles(1, 3);
        app.database.getWritableDatabase().execSQL("UPDATE Feed SET ImageLink = ? WHERE FeedId = ?",
                new Object[]{"file:///logo.png", 1});
        RecyclerView list = open("Home Feed");
        assertEquals(Arrays.asList("Sci-Fi News", "Reviews", "Classics", "Podcast"), texts(list, R.id.home_item_title));
        assertEquals("3", badge(list, "Sci-Fi News").getBadgeText());
        assertNull(badge(list, "Reviews").getBadgeText());
        // Checked by child index, so these assertions depend on the row order above; GONE rather
        // than INVISIBLE means a card without an image leaves no space for one.
        View thumb = list.getChildAt(1).findViewById(R.id.home_item_thumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.home_item_thumb).getVisibility());
    }

    @Test
    public void exploreShowsFeedCardsUnderModuleGroupsWithBadges() {
        addArticles(2, 2);
        app.database.getWritableDatabase().execSQL("UPDATE Feed SET ImageLink = ? WHERE FeedId = ?",
                new Object[]{"file:///logo.png", 1});
        RecyclerView list = open("Explore");
        // Explore carries its own search box inside the list.
        assertNotNull(list.findViewById(R.id.search_edittext));
        // Each feed has a group header with the same title as its card, so headers and cards list
        // the same names in the same order.
        assertEquals(Arrays.asList("Sci-Fi News", "Reviews", "Classics", "Podcast"), texts(list, R.id.group_title));
        assertEquals(Arrays.asList("Sci-Fi News", "Reviews", "Classics", "Podcast"), texts(list, R.id.home_item_title));
        // a card shows its feed's article count
        assertEquals("2", badge(list, "Reviews").getBadgeText());
        // a card recycled for a feed without images drops the earlier feed's image
        ExploreListAdapter.ItemViewHolder card = (ExploreListAdapter.ItemViewHolder) recycled(list, R.id.home_item_title, "Sci-Fi News", "Reviews");
        assertNull(card.thumb.getController());
    }

    @Test
    public void filesListsTheDownloadFolderAndTheMenuDeletesAFile() throws IOException {
        File file = new File(app.getDownloadFolder(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2048 zero bytes, shown below as 2 KB.
            out.write(new byte[2048]);
        }
        File audio = writeWav(new File(app.getDownloadFolder(), "episode.wav"));
        // The WAV file is 44 header bytes plus 8000 samples, 8044 bytes, shown as 7.9 KB because
        // 8044 / 1024 is about 7.86. Its time is set one minute earlier, so newest first puts
        // notes.txt on top.
        audio.setLastModified(file.lastModified() - 60000);
        RecyclerView list = open("Files");
        assertEquals(Arrays.asList("notes.txt", "episode.wav"), texts(list, com.just.agentweb.R.id.title));
        assertEquals(Arrays.asList("2 KB", "7.9 KB"), texts(list, R.id.size));
        // Only the first row's modified text is checked against the app's DateFormatter with a
        // null third argument.
        assertEquals(DateFormatter.format(app, new Date(file.lastModified()), null), texts(list, R.id.modified).get(0));
        // a row recycled from a tinted generic file shows the audio icon untinted
        FileListAdapter.FileViewHolder row = (FileListAdapter.FileViewHolder) recycled(list, com.just.agentweb.R.id.title, "notes.txt", "episode.wav");
        // A null color filter shows that binding the audio file reset the tint applied for the
        // generic file.
        assertNull(row.icon.getColorFilter());

        list.getChildAt(0).findViewById(R.id.context).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item, as a tap on that entry
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.file_delete));
        settle();
        assertFalse(file.exists());
        // The list updates without reopening the module.
        assertEquals(Arrays.asList("episode.wav"), texts(list, com.just.agentweb.R.id.title));
    }

    @Test
    public void localMediaListsSharedMediaUnderFolderHeadersWithDurations() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        File song = writeWav(new File(music, "song.wav"));
        File clip = writeWav(new File(movies, "clip.mp4"));
        File broken = writeWav(new File(music, "broken.mp3"));
        // readme.txt is not media and must not be listed.
        new FileOutputStream(new File(music, "readme.txt")).close();
        // Reading metadata throws for broken.mp3, while the other two files report 65000 and 3000
        // ms.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getAbsolutePath()), new IllegalArgumentException("bad file"));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        RecyclerView list = open("Local Media");
        // Waits up to 100 rounds, each sleeping 20 ms of real time and then idling the looper,
        // until rows appear, so work on other threads can finish.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Thread.sleep(20);
            settle();
        }
        // Folders sort by name, Movies before Music, and files within Music sort by name too.
        assertEquals(Arrays.asList("Movies", "Music"), texts(list, R.id.group_ba_title));
        // a file whose length cannot be read is listed without one
        assertEquals(Arrays.asList("clip.mp4", "broken.mp3", "song.wav"), texts(list, R.id.media_file_name));
        // 3000 ms shows as 0:03 and 65000 ms as 1:05; the unreadable file gets an empty duration.
        assertEquals(Arrays.asList("0:03", "", "1:05"), texts(list, R.id.media_folder_duration));
    }

    /** A valid one-second, 8 kHz, 8-bit mono WAV file. */
    private static File writeWav(File file) throws IOException {
        // Creates missing folders, so callers can write straight into Music or Movies.
        file.getParentFile().mkdirs();
        int samples = 8000;
        // 44 header bytes plus one byte per sample, little-endian as the RIFF format requires.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The header fields in order: chunk size 36 plus data size, fmt chunk size 16, format 1
        // for PCM, one channel, 8000 samples a second, 8000 bytes a second, 1-byte frames, 8 bits,
        // then the data size.
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        // 128 is the midpoint of unsigned 8-bit samples, so the whole second is silent.
        for (int i = 0; i < samples; i++) b.put((byte) 128);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
