/*
 * Gives the card lists a shared two-column grid and a way to gather a module's feed pictures from
 * the Feed table. grid asks the adapter for each position's view type at layout time, so a row's
 * width depends on its type alone.
 */
package app.feed;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

/** What the card lists (home, home feed, explore) share. */
public final class ListLayouts {
    private ListLayouts() {
    }

    /** Two columns of cards (view type 1); every other row spans both. */
    public static GridLayoutManager grid(Context context, RecyclerView.Adapter<?> adapter) {
        GridLayoutManager layout = new GridLayoutManager(context, 2);
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 1 is a card and takes one of the two spans; every other type takes
                // both, so headers and group rows fill a whole line.
                return adapter.getItemViewType(position) == 1 ? 1 : 2;
            }
        });
        return layout;
    }

    /** The image and icon links of the module's feeds. */
    public static List<String> moduleImages(ApplicationContext appContext, long moduleId) {
        List<String> urls = new ArrayList<>();
        // For each feed, ImageLink comes before FavIcon; the same link from several feeds is kept
        // each time.
        try (Cursor c = appContext.database.getReadableDatabase().rawQuery(
                "SELECT ImageLink, FavIcon FROM Feed WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)})) {
            while (c.moveToNext()) urls.addAll(images(c.getString(0), c.getString(1)));
        }
        return urls;
    }

    /** The links that are set, in order. */
    public static List<String> images(String... links) {
        List<String> urls = new ArrayList<>();
        for (String link : links) {
            // Null and empty links are dropped while the order is kept, so images(null, "a", "")
            // gives ["a"].
            if (link != null && !link.isEmpty()) urls.add(link);
        }
        return urls;
    }
}
