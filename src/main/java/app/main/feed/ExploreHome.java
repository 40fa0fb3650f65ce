/*
 * Builds the Explore list once per view from a single database query: a header row, a search row,
 * then for each module a group title followed by its feeds as cards with item-count badges. Only
 * feed cards get a click listener. A tap opens the article list in Preview mode over the main
 * content frame and adds it to the back stack. onResume restores the module title on return.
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
import app.feed.adapter.ExploreListAdapter;
import app.feeditem.ui.FeedArticleListFragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.scifi.movies.spedjsulyjcjupw.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Explore module: the feeds as cards, under a group title for each module, with a search box;
 * a tap on a card previews its feed.
 */
public class ExploreHome extends Fragment {
    /** A row: type "_HEADER", "_GROUP", "_SEARCH", or null for a feed card. */
    public static class ExploreItem {
        public String type;
        public String title;
        /**
         * The count of the feed's non-deleted items as text, or null when it has none.
         */
        public String badgeText;
        public boolean selected;
        /**
         * Card images from ListLayouts.images; preview copies them into the fragment arguments.
         */
        public List<String> thumbnails;
        /** A feed card's feed link, which a tap previews. */
        public String link;

        ExploreItem(String type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    private ExploreListAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lists_fragment, container, false);
        ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
        // The items are queried synchronously here, on the thread that creates the view.
        adapter = new ExploreListAdapter(appContext, this, loadItems(appContext), R.layout.home_list_item);
        RecyclerView recyclerView = view.findViewById(R.id.lists_recycler);
        recyclerView.setLayoutManager(ListLayouts.grid(getContext(), adapter));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View child) {
                // The position is read again at click time rather than captured here, so a tap
                // previews whatever card the row shows then.
                ExploreItem item = adapter.getItem(recyclerView.getChildAdapterPosition(child));
                if (item != null && item.type == null) {
                    child.setOnClickListener(v -> preview(adapter.getItem(recyclerView.getChildAdapterPosition(v))));
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View child) {
            }
        });
        return view;
    }

    /** Back from a preview: the module's title again. */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) requireActivity();
        // Requires MainActivity with a current module; it runs again when Back returns here from a
        // preview.
        activity.setToolbarTitle(activity.currentModule.getName());
    }

    /** Shows a feed card's feed in the article list's Preview, without subscribing. */
    private void preview(ExploreItem item) {
        Bundle args = new Bundle();
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", item.link);
        args.putString("PreviewTitle", item.title);
        // Copied into an ArrayList because putStringArrayList accepts only an ArrayList.
        args.putStringArrayList("PreviewImages", new ArrayList<>(item.thumbnails));
        FeedArticleListFragment fragment = new FeedArticleListFragment();
        fragment.setArguments(args);
        // Back undoes this replace and returns to Explore; the activity is also told that the
        // preview is now the current fragment.
        getParentFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, "ContentFrameFragment")
                .addToBackStack(null).commit();
        ((MainActivity) requireActivity()).setCurrentFragment(fragment);
    }

    private List<ExploreItem> loadItems(ApplicationContext appContext) {
        List<ExploreItem> items = new ArrayList<>();
        items.add(new ExploreItem("_HEADER", null));
        items.add(new ExploreItem("_SEARCH", null));
        String group = null;
        // Columns: 0 module name, 1 feed title, 2 image link, 3 favicon, 4 feed link, 5 count of
        // the feed's non-deleted items. Ordering by module SortOrder, then FeedId, keeps each
        // module's feeds together.
        try (Cursor c = appContext.database.getReadableDatabase().rawQuery(
                "SELECT m.Name, f.Title, f.ImageLink, f.FavIcon, f.Link, (SELECT COUNT(*) FROM FeedItem i"
                        + " WHERE i.FeedId = f.FeedId AND i.IsDeleted = 0) FROM Feed f JOIN Module m"
                        + " ON f.ModuleId = m.ModuleId ORDER BY m.SortOrder, f.FeedId", null)) {
            while (c.moveToNext()) {
                // A group title is added whenever the module name changes. Example: module A with
                // feeds 1 and 2, then B with feed 3, gives HEADER, SEARCH, GROUP A, 1, 2, GROUP B,
                // 3.
                if (!c.getString(0).equals(group)) {
                    group = c.getString(0);
                    items.add(new ExploreItem("_GROUP", group));
                }
                ExploreItem item = new ExploreItem(null, c.getString(1));
                item.thumbnails = ListLayouts.images(c.getString(2), c.getString(3));
                // A count of 0 leaves no badge rather than showing "0".
                item.badgeText = c.getInt(5) > 0 ? String.valueOf(c.getInt(5)) : null;
                item.link = c.getString(4);
                items.add(item);
            }
        }
        return items;
    }
}
