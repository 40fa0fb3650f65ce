/*
 * The app's main screen. The drawer lists the modules read from the database, and a tap on one
 * calls openModule. openModule picks a fragment by the module's type string and puts it in
 * main_content_frame. Forum modules also fill the tab strip; each tab swaps the content screen,
 * and the chosen tab is remembered per module through forumTab and forumTabModuleId. Topic and
 * conversation picks from the child fragments go to ForumActivity's static helpers. Sign-in
 * results go to the account screen, and back presses go first to the drawer, then to the
 * registered callback.
 */
package com.appyet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.config.Constants;
import app.core.callback.MainActivityCallback;
import app.data.forum.ForumModule;
import app.feed.FilesFragment;
import app.feed.HomeSection;
import app.feed.LocalMediaFragment;
import app.feeditem.ui.FeedArticleListFragment;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseRootFragment;
import app.forum.account.ForumConversationBoxFragment;
import app.forum.account.ForumTopicFragment;
import app.forum.account.ForumTopicRootFragment;
import app.main.ads.AdUtil;
import app.main.feed.ExploreHome;
import app.main.feed.HomeFeed;

import com.appyet.activity.forum.ForumActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.scifi.movies.spedjsulyjcjupw.R;

import java.util.ArrayList;
import java.util.List;

/** The app's one screen: toolbar, tab strip, player sheet, and a drawer that lists the modules. */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.ArticleOpenListener,
        ForumTopicFragment.OnForumSelectedListener,
        ForumConversationBoxFragment.OnConversationSelectedListener {
    /** The tabs of a forum module: browse, the topic lists by display mode, the account. */
    private static final Constants.ForumDisplayMode[] FORUM_TAB_MODES = {null,
            Constants.ForumDisplayMode.Subscribed, Constants.ForumDisplayMode.Participated,
            Constants.ForumDisplayMode.Unread, Constants.ForumDisplayMode.Timeline, null};
    /**
     * Parallel to FORUM_TAB_MODES by index, and both must keep six entries in the same order. Tab
     * 0 and tab 5 both have a null mode; forumScreen tells them apart by index.
     */
    private static final int[] FORUM_TAB_TITLES = {R.string.forum_browse, R.string.forum_subscribed,
            R.string.forum_participated, R.string.forum_unread, R.string.forum_timeline, R.string.account};
    public ApplicationContext appContext;
    /**
     * Replaced by each updateDrawerCounts call; drawer positions index into this list.
     */
    public List<Module> modules = new ArrayList<>();
    public Module currentModule;
    /**
     * The fragment last put into the content frame by openModule, by a forum tab, or by
     * setCurrentFragment; onActivityResult forwards results to it.
     */
    private Fragment currentFragment;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private Toolbar toolbar;
    /**
     * Set before the animation starts, so isToolbarVisible reports the target state while the bar
     * is still moving.
     */
    private boolean toolbarVisible = true;
    private MainActivityCallback mainActivityCallback;
    /**
     * Index of the selected forum tab; it is kept only while the same forum module is reopened.
     */
    private int forumTab;
    /**
     * -1 means no forum has been opened yet, so the first forum always starts on tab 0.
     */
    private long forumTabModuleId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        drawerList = findViewById(R.id.drawer_list);
        // The position is valid for modules because the adapter is built from that same list in
        // the same order.
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            Module module = modules.get(position);
            drawerLayout.closeDrawer(GravityCompat.START);
            openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false);
        });
        // Must run before the check below, or modules is still the empty initial list and nothing
        // opens.
        updateDrawerCounts();
        // A non-null state means the activity was recreated, and the fragment manager restores the
        // shown content; opening the first module again would replace it.
        if (savedInstanceState == null && !modules.isEmpty()) {
            Module first = modules.get(0);
            openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
        }
    }

    /** Lists the subscribed modules by name in the drawer. */
    public void updateDrawerCounts() {
        // Re-reads the list on every call, so the drawer and the click positions always match the
        // latest database state.
        modules = appContext.database.getModules();
        List<String> names = new ArrayList<>();
        for (Module m : modules) {
            names.add(m.getName());
        }
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    /** Opens a module's screen in main_content_frame. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean force) {
        // The module is looked up by id, but the fragment is chosen by the type argument the
        // caller passes.
        currentModule = appContext.database.getModule(moduleId);
        // An unknown id leaves the screen, title and tabs unchanged.
        if (currentModule == null) return;
        setToolbarTitle(currentModule.getName());
        // Hidden for every type first; only the forum branch, which runs after this, shows the
        // strip again.
        setTabStripVisibility(View.GONE);
        Fragment fragment = null;
        switch (type) {
            case "Home":
                fragment = new HomeSection();
                break;
            case "HomeFeed":
                fragment = new HomeFeed();
                break;
            case "Explore":
                fragment = new ExploreHome();
                break;
            case "Files":
                fragment = new FilesFragment();
                break;
            case "LocalMedia":
                fragment = new LocalMediaFragment();
                break;
            case "Feed":
            case "FeedQuery":
            case "FeedGroup":
            case "Media":
            // Five types share one list fragment, told apart by the DisplayType string.
            case "Download": {
                Bundle args = new Bundle();
                args.putString("DisplayType", type);
                // putLong unboxes moduleId, so it must be non-null on these paths.
                args.putLong("ModuleId", moduleId);
                args.putBoolean("HideTabStrip", true);
                fragment = new FeedArticleListFragment();
                fragment.setArguments(args);
                break;
            }
            case "Forum":
                fragment = openForum(moduleId);
                break;
            // An unknown type still leaves the new title set and the tab strip hidden, because the
            // method returns only after those steps.
            default:
                break;
        }
        if (fragment == null) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses the same tag as the forum tab listener, so the content screen always carries one
        // tag whichever path placed it.
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        // The drawer and the first open pass false, so switching modules adds no back-stack entry.
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
        currentFragment = fragment;
    }

    /** Opens the module again, for example after signing in or out. */
    public void reloadModule(boolean force, boolean addToBackStack, long moduleId) {
        // The type is read again from the database rather than taken from the current screen.
        Module module = appContext.database.getModule(moduleId);
        if (module != null) openModule(module.getType(), moduleId, module.getGuid(), addToBackStack, force);
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public void resetTabs() {
        TabLayout tabs = findViewById(R.id.home_tab_pager_tab);
        tabs.removeAllTabs();
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    /** Slides the bar up out of the screen, over the list that scrolls under it. */
    public void hideToolbar(Runnable onDone) {
        toolbarVisible = false;
        AppBarLayout bar = findViewById(R.id.appBarLayout);
        // Moving by minus the bar's height puts it fully above the screen. onDone runs only when
        // the animation ends.
        bar.animate().translationY(-bar.getHeight()).withEndAction(onDone);
    }

    public void showToolbar(Runnable onDone) {
        toolbarVisible = true;
        findViewById(R.id.appBarLayout).animate().translationY(0).withEndAction(onDone);
    }

    /** Opens the tapped article's link in a browser. */
    @Override
    public void openArticles(List<FeedItem> items, Module module, Constants.DisplayType type,
                             String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId) {
        // A position outside the list, or an item with no link, does nothing.
        FeedItem item = position >= 0 && position < items.size() ? items.get(position) : null;
        if (item == null || item.getLink() == null) return;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
    }

    private BottomSheetBehavior<View> playerBehavior() {
        // Looked up again on each call, so the player methods never hold a view of their own.
        return BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame));
    }

    public boolean isPlayerExpanded() {
        return playerBehavior().getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void collapsePlayer(Runnable onDone, boolean animate) {
        // onDone runs right after the state is requested, not after the sheet finishes moving.
        playerBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (onDone != null) onDone.run();
    }

    /** Loads a fresh ad into the banner at the bottom of the screen while the app is not ad-free. */
    public void refreshBannerAd() {
        appContext.listAd.loadInto(findViewById(R.id.banner_ad), AdUtil.AdSize.LARGE_BANNER);
    }

    /** The article sheet closed: show the toolbar again. */
    public void onSheetClosed() {
        showToolbar(null);
    }

    /** Whether article lists need extra top padding: the tab strip shows under the toolbar. */
    public boolean getAdapterCallback() {
        // Reads the tab frame's current visibility, so it follows whatever openModule or openForum
        // last set.
        return findViewById(R.id.home_tab_frame).getVisibility() == View.VISIBLE;
    }

    public void setMainActivityCallback(MainActivityCallback callback) {
        mainActivityCallback = callback;
    }

    /** Shows the forum's tabs and returns the screen of the selected one (kept when the module reloads). */
    private Fragment openForum(final long moduleId) {
        TabLayout tabs = findViewById(R.id.home_tab_pager_tab);
        // Removes the previous listener, which captured an older moduleId, so listeners do not
        // pile up when forums are reopened.
        tabs.clearOnTabSelectedListeners();
        tabs.removeAllTabs();
        for (int title : FORUM_TAB_TITLES) {
            // Tabs are added unselected and before any listener exists, so building the strip
            // opens no screen.
            tabs.addTab(tabs.newTab().setText(title), false);
        }
        // Example: on forum 5 the user picks tab 3, and a reload of forum 5 opens tab 3 again;
        // opening forum 8 then starts at tab 0.
        if (forumTabModuleId != moduleId) forumTab = 0;
        forumTabModuleId = moduleId;
        // Selected before the listener is attached, so it does not commit a screen; openModule
        // commits the one returned below.
        tabs.selectTab(tabs.getTabAt(forumTab));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Ignores selections made while the current module is not a forum.
                if (currentModule == null || !"Forum".equals(currentModule.getType())) return;
                forumTab = tab.getPosition();
                // The old screen goes first, synchronously, before the new one is created.
                removeForumScreen();
                Fragment screen = forumScreen(moduleId, forumTab);
                // Tab switches are not added to the back stack.
                getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, screen, "ContentFrameFragment").commit();
                currentFragment = screen;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        setTabStripVisibility(View.VISIBLE);
        // Clears the frame now, so the screen openModule commits next is added after the old one
        // is gone.
        removeForumScreen();
        return forumScreen(moduleId, forumTab);
    }

    /** The account and statistics screens look their cards up on the activity: the old screen goes first. */
    private void removeForumScreen() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // commitNow removes the fragment immediately instead of queuing the removal.
        if (shown != null) getSupportFragmentManager().beginTransaction().remove(shown).commitNow();
    }

    private Fragment forumScreen(long moduleId, int tab) {
        Bundle args = new Bundle();
        Fragment screen;
        // Browse takes its id under "ModuleId"; the other tabs use "ARG_MODULE_ID".
        if (tab == 0) {
            screen = new ForumBrowseRootFragment();
            args.putLong("ModuleId", moduleId);
        } else if (FORUM_TAB_MODES[tab] == null) {
            screen = new ForumAccountFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        } else {
            // Indexes 1 to 4 show topic lists filtered by the tab's display mode.
            screen = new ForumTopicRootFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", FORUM_TAB_MODES[tab]);
            ForumModule forum = appContext.forumManager.getForumModule(moduleId);
            // User name and id are passed only while a member is signed in.
            if (forum.user != null) {
                args.putString("ARG_USER_NAME", forum.user.userName);
                args.putString("ARG_USER_ID", forum.user.userId);
            }
        }
        screen.setArguments(args);
        return screen;
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ForumActivity.openTopic(this, moduleId, forumId, topicId);
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        ForumActivity.openConversation(this, moduleId, conversationId);
    }

    /** Sign-in (3) and sign-up (7) return here: the account screen reloads (its request 111). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded only while the account screen is shown and attached; any other
        // screen drops it.
        if ((requestCode == 3 || requestCode == 7) && currentFragment instanceof ForumAccountFragment
                && currentFragment.isAdded()) {
            currentFragment.onActivityResult(111, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open drawer closes first, then the callback may consume the press, and
        // only then does the activity go back.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if (mainActivityCallback != null && mainActivityCallback.onBackPressed()) return;

        super.onBackPressed();
    }
}
