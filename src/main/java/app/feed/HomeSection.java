/*
 * Builds the Home grid from the Module table. loadCards reads every non-Home module once into
 * cards, ordered by type and sort order. rows turns that list into what is shown: a header, a
 * search row, then a group row before each run of one type. setSearchText rebuilds the rows with a
 * filter and hands them to the adapter, so it needs onCreateView to have run first.
 */
package app.feed;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.adapter.HomeListAdapter;

import com.appyet.context.ApplicationContext;
import com.scifi.movies.spedjsulyjcjupw.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Home module: a card for each other module, grouped by module type, with a search box that
 * filters the cards by name. A card is selected while its module is subscribed (in the drawer).
 */
public class HomeSection extends Fragment {
    /** A row: type "_HEADER", "_GROUP", "_SEARCH", or null for a module card. */
    public static class HomeItem {
        public String type;
        public String title;
        public String subtitle;
        public String badgeText;
        public boolean selected;
        public List<String> imageUrls;

        HomeItem(String type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    private HomeListAdapter adapter;
    private ApplicationContext appContext;
    /**
     * The header and search rows are the same objects in every rows() result, so a diff sees them
     * as unchanged while the search text changes.
     */
    private final HomeItem header = new HomeItem("_HEADER", null);
    private final HomeItem search = new HomeItem("_SEARCH", null);
    private final List<HomeItem> cards = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lists_fragment, container, false);
        appContext = (ApplicationContext) requireActivity().getApplicationContext();
        loadCards();
        adapter = new HomeListAdapter(appContext, this, rows(null), R.layout.home_list_item, false,
                appContext.themeManager.isDarkTheme());
        RecyclerView recyclerView = view.findViewById(R.id.lists_recycler);
        recyclerView.setLayoutManager(ListLayouts.grid(getContext(), adapter));
        recyclerView.setAdapter(adapter);
        return view;
    }

    /** Shows only the cards whose name contains the text (ignoring case); null or empty shows all. */
    public void setSearchText(String text) {
        adapter.setItems(rows(text));
    }

    private List<HomeItem> rows(String text) {
        // Lower-casing both sides with Locale.ROOT makes the match ignore case the same way on
        // every device; the empty query is contained in every title, so all cards stay.
        String query = text == null ? "" : text.toLowerCase(Locale.ROOT);
        List<HomeItem> rows = new ArrayList<>();
        rows.add(header);
        rows.add(search);
        String group = null;
        for (HomeItem card : cards) {
            if (!card.title.toLowerCase(Locale.ROOT).contains(query)) continue;
            // A group row is emitted whenever the type changes, which works because the query
            // orders by Type and each type forms one run. Example: cards News (Feed), Blog (Feed),
            // Shop (Web) with query "s" give header, search, Feed, News, Web, Shop; a group with
            // no matching card gets no row.
            if (!card.subtitle.equals(group)) {
                group = card.subtitle;
                rows.add(new HomeItem("_GROUP", group));
            }
            rows.add(card);
        }
        return rows;
    }

    private void loadCards() {
        cards.clear();
        // The subquery counts the module's feed items not marked deleted; the Home module itself
        // is left out so it has no card of its own.
        try (Cursor c = appContext.database.getReadableDatabase().rawQuery(
                "SELECT m.ModuleId, m.Name, m.Type, m.IsSubscribed, (SELECT COUNT(*) FROM FeedItem i JOIN Feed f"
                        + " ON i.FeedId = f.FeedId WHERE f.ModuleId = m.ModuleId AND i.IsDeleted = 0)"
                        + " FROM Module m WHERE m.Type <> ? ORDER BY m.Type, m.SortOrder", new String[]{"Home"})) {
            while (c.moveToNext()) {
                HomeItem card = new HomeItem(null, c.getString(1));
                card.subtitle = c.getString(2);
                // Only a stored 1 marks the card selected; any other value leaves it unselected.
                card.selected = c.getInt(3) == 1;
                // A count of zero gives no badge, so a number shows only when the module has
                // articles.
                card.badgeText = c.getInt(4) > 0 ? String.valueOf(c.getInt(4)) : null;
                // Runs a second query for each card to gather its feeds' pictures.
                card.imageUrls = ListLayouts.moduleImages(appContext, c.getLong(0));
                cards.add(card);
            }
        }
    }
}
