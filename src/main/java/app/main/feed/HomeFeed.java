/*
 * Builds the home screen's grid of feeds. onCreateView inflates the layout and calls loadItems,
 * which queries the app database directly. It passes the rows to a HomeListAdapter2 that is laid
 * out by ListLayouts.grid. loadItems always puts one header row first, then one row per Feed in
 * FeedId order, so the adapter gets at least one row even when the Feed table is empty.
 */
package app.main.feed;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.ListLayouts;
import app.feed.adapter.HomeListAdapter2;

import com.appyet.context.ApplicationContext;
import com.scifi.movies.spedjsulyjcjupw.R;

import java.util.ArrayList;
import java.util.List;

/** The HomeFeed module: a header and a card for each feed, with its article count as the badge. */
public class HomeFeed extends Fragment {
    /** A row: the header, or a feed card (id is the FeedId). */
    public static class FeedItem {
        /**
         * Null for the header row; set to the Feed's FeedId only for feed rows.
         */
        public Long id;
        public boolean header;
        public String title;
        public String badgeText;
        /**
         * Built by ListLayouts.images from the feed's ImageLink and FavIcon columns.
         */
        public List<String> thumbnails;
    }

    private HomeListAdapter2 adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lists_fragment, container, false);
        ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
        // The query runs synchronously while the view is created, so the list is complete before
        // the RecyclerView first lays out.
        adapter = new HomeListAdapter2(appContext, loadItems(appContext), R.layout.home_list_item, false);
        // Must come before setAdapter: RecyclerView refuses to change stable-id mode once the
        // adapter has registered observers.
        adapter.setHasStableIds(true);
        RecyclerView recyclerView = view.findViewById(R.id.lists_recycler);
        recyclerView.setLayoutManager(ListLayouts.grid(getContext(), adapter));
        recyclerView.setAdapter(adapter);
        return view;
    }

    private static List<FeedItem> loadItems(ApplicationContext appContext) {
        List<FeedItem> items = new ArrayList<>();
        FeedItem header = new FeedItem();
        header.header = true;
        items.add(header);
        // Try-with-resources closes the cursor even if reading a row throws. The subquery counts
        // only items with IsDeleted = 0, so deleted articles never raise a badge.
        try (Cursor c = appContext.database.getReadableDatabase().rawQuery(
                "SELECT f.FeedId, f.Title, f.ImageLink, f.FavIcon, (SELECT COUNT(*) FROM FeedItem i"
                        + " WHERE i.FeedId = f.FeedId AND i.IsDeleted = 0) FROM Feed f ORDER BY f.FeedId", null)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.id = c.getLong(0);
                item.title = c.getString(1);
                item.thumbnails = ListLayouts.images(c.getString(2), c.getString(3));
                // A zero count gives a null badge instead of "0". For example, 12 live items give
                // "12", and a feed with none shows no badge.
                item.badgeText = c.getInt(4) > 0 ? String.valueOf(c.getInt(4)) : null;
                items.add(item);
            }
        }
        return items;
    }
}
