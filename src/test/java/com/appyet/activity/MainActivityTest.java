/*
 * Checks MainActivity's own frame under Robolectric: its startup state, the drawer that lists one
 * entry per metadata module, which fragment each entry puts in main_content_frame, Back after
 * openModule, and where the banner ad sits. Every test builds a fresh activity with setup(), and
 * shown reads the content frame only after idling the main looper so pending fragment transactions
 * have been committed.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.view.BottomSheetBehaviorEx;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.scifi.movies.spedjsulyjcjupw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    @Test
    public void startShowsTheFramesAndListsTheMetadataModulesInTheDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer is compared against the application's metadata modules, so its rows must
        // match them in count and order.
        List<MetadataModule> expected = ((ApplicationContext) activity.getApplication()).metadata.MetadataModules;
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        // The tab frame stays hidden on the home screen.
        assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        assertTrue(BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_frame)) instanceof BottomSheetBehaviorEx);
        ListView drawer = activity.findViewById(R.id.drawer_list);
        assertEquals(expected.size(), drawer.getAdapter().getCount());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).Name, drawer.getAdapter().getItem(i));
        }
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Module types with a screen of their own; every other type falls back to
        // FeedArticleListFragment.
        Map<String, Class<?>> screens = Map.of("Home", app.feed.HomeSection.class, "HomeFeed", app.main.feed.HomeFeed.class,
                "Explore", app.main.feed.ExploreHome.class, "Files", app.feed.FilesFragment.class,
                "LocalMedia", app.feed.LocalMediaFragment.class, "Forum", app.forum.account.ForumBrowseRootFragment.class);
        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            drawer.performItemClick(null, i, i);
            // activity.modules is indexed like the drawer, so position i gives the module that was
            // just opened.
            String type = activity.modules.get(i).getType();
            // The module type is the assertion message, naming the entry that opened the wrong
            // fragment.
            assertEquals(type, screens.getOrDefault(type, app.feeditem.ui.FeedArticleListFragment.class), shown(activity).getClass());
            assertEquals(drawer.getItemAtPosition(i), activity.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void backReturnsToTheScreenUnderneath() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens Files above the home screen, which Back must then pop.
        activity.openModule("Files", 12L, "mod-files", true, false);
        assertTrue(shown(activity) instanceof app.feed.FilesFragment);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof app.feed.HomeSection);
        // Back removes only the opened screen; the activity stays open.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void theBannerAdShowsBelowTheContentNotOverIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Position 1 opens a module whose screen shows the banner.
        drawer.performItemClick(null, 1, 1);
        shown(activity);
        View banner = activity.findViewById(R.id.banner_ad);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getHeight() > 0);
        // The banner's top edge lying exactly on the content frame's bottom edge means the two are
        // stacked with no overlap.
        assertEquals(banner.getTop(), activity.findViewById(R.id.main_content_frame).getBottom());
    }
}
