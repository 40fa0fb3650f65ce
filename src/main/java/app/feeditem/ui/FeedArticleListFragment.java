/*
 * Shows a pageable list of feed items in one display mode: all items, a module, a feed group or
 * query, a search, downloads, media, or a fetched preview link. onCreate reads shared app state.
 * onActivityCreated decodes the arguments and calls reloadItems. ReloadItemsTask then queries the
 * first page, inserts null ad slots and a leading null header, and hands the list to setupLayout,
 * which picks row layouts and a GridLayoutManager span from the module layout name and screen
 * width. EndlessScrollListener's onLoadMore starts LoadMoreTask to append pages, while sync
 * broadcasts, bottom sheet changes and resumes trigger full reloads or in-place updates. Star,
 * read, played and delete actions each run as a BackgroundTask that writes the database and then
 * updates the adapter, with showRefreshing and scheduleStopRefreshing driving the swipe spinner.
 */
package app.feeditem.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.BackgroundTask;
import app.common.IconTinter;
import app.feeditem.common.TextResolver;
import app.config.Constants;
import app.feeditem.dialog.MenuBottomSheetDialog;
import app.feeditem.dialog.SheetCallback;
import app.feeditem.feed.fetcher.AtomFetcher;
import app.feeditem.feed.fetcher.FetchResult;
import app.feeditem.feed.fetcher.RdfFetcher;
import app.feeditem.feed.fetcher.RssFetcher;
import app.feeditem.helper.LocaleHelper;
import app.feeditem.model.FeedGroup;
import app.feeditem.receiver.SyncListener;
import app.feeditem.receiver.SyncReceiver;
import app.feed.adapter.FeedItemAdapter;
import app.util.ColorUtils;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.scifi.movies.app.R;

import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the listeners it registers on its own views: the SearchView callbacks, swipe refresh,
 * scroll callbacks from the ObservableRecyclerView, the SyncListener fed by the SyncReceiver made
 * in onResume, and the layout choice from the dialog opened by showLayoutDialog. Most fields are
 * public and are changed by the inner task classes. Each task's onPostExecute checks isAdded
 * before touching views, so a detached fragment is left alone.
 */
public class FeedArticleListFragment extends Fragment implements SyncListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, SheetCallback,
        PlaybackSpeedDialog.OnLayoutSelectedListener {

    public static final Uri PIXEL_IMAGE_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * Module row for moduleId, looked up from modulesById by ReloadItemsTask. It is null when no
     * module matches, and it becomes a new empty Module in Preview mode.
     */
    public Module module;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Host activity, cast in onAttach; it receives openArticles when a row is tapped.
     */
    public ArticleOpenListener listener;
    public SearchView searchView;
    /**
     * Holds the shown list, including the null header at index 0 and null ad slots. Setting it to
     * null makes the next reload build a new adapter through setupLayout instead of replacing
     * items.
     */
    public FeedItemAdapter adapter;
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    /**
     * Toolbar search text looked up in onResume; updateTitle changes nothing while it is still
     * null.
     */
    public TextView appBarSearch;

    /**
     * Created anew on every onResume and unregistered in onPause, so each resume has exactly one
     * registration to undo.
     */
    public SyncReceiver syncReceiver;

    public ApplicationContext appContext;
    /**
     * Chosen from the DisplayType argument in onActivityCreated; it selects the query in
     * ReloadItemsTask, LoadMoreTask and DeleteItemsTask.
     */
    public Constants.DisplayType displayType;
    /**
     * Id of the item to scroll back to after a relayout. onConfigurationChanged captures it, and
     * scrollToAnchor clears it whether or not the scroll succeeds.
     */
    public Long anchorFeedItemId;
    /**
     * Stays null only when no DisplayType argument was passed. Bundle.getLong returns 0 for a
     * missing key, so every other list has a non-null id, and the layout menu entry follows that.
     */
    public Long moduleId = null;
    public MainActivity mainActivity;
    public boolean hideTabStrip = true;
    /**
     * Preview inputs: the link fetched as RSS, Atom or RDF, the toolbar title, and the images
     * whose first entry becomes the fake feed's image.
     */
    public List<String> previewImages;
    public String previewLink;
    public String previewTitle;

    public MenuItem searchMenuItem = null;
    public ObservableRecyclerView recyclerView;
    public TextView emptyView;

    /**
     * Rebuilt by setupScrollListener whenever a new layout manager is installed, and reset by
     * ReloadItemsTask so paging starts over.
     */
    public EndlessScrollListener scrollListener;
    /**
     * These two flags are kept across recreation through the STATE_PAUSE_ON_SCROLL and
     * STATE_PAUSE_ON_FLING keys.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Lookup tables filled by ReloadItemsTask and handed to every new adapter; feedsById is also
     * published as appContext.feedCache.feedsById.
     */
    public Hashtable<Long, Module> modulesById;
    public Hashtable<Long, Feed> feedsById;
    public String searchTerm;
    /**
     * At most one reload and one update run at a time. reloadItems and updateItems start a task
     * only when the field is null or FINISHED, and each task clears its own field at the end of
     * onPostExecute.
     */
    public ReloadItemsTask reloadTask;
    public UpdateItemsTask updateTask;
    /**
     * Number of showRefreshing calls since the last scheduleStopRefreshing; the delayed spinner
     * only appears while it is above zero.
     */
    public int pendingRefreshCount = 0;

    /**
     * Load-more pages fetched since the last reload. LoadMoreTask increments it before computing
     * its offset.
     */
    public int pageIndex = 0;
    /**
     * Row count of the first page, which is also the database offset where load-more pages begin.
     */
    public long pageSize;
    /**
     * Set when a load-more returns nothing or fewer than 50 entries; LoadMoreTask then skips its
     * query.
     */
    public boolean endReached = true;
    /**
     * Real rows of the last reload, or adapter entries after a load-more.
     */
    public int loadedCount = 0;

    /**
     * Layout manager state saved on pause, on save, or before a rotation relayout. setupLayout
     * applies it once to the next layout manager it builds and then clears it.
     */
    public Parcelable listState;
    /**
     * Starts at -1, which matches no Configuration orientation, until onActivityCreated records
     * the current one.
     */
    public int orientation = -1;
    public int gridSpacing;
    /**
     * baseMargin enters the width thresholds in setupLayout and insertPlaceholders as baseMargin *
     * 2 + 640 + 20 and baseMargin * 2 + 960 + 20.
     */
    public int baseMargin;

    public int columnWidth;
    /**
     * Only one LoadMoreTask runs at a time; the scroll listener replaces it only when it is null,
     * PENDING or FINISHED.
     */
    public LoadMoreTask loadMoreTask = null;
    /**
     * Set in onPause. onResume runs updateItems only when it is true, so the first resume after
     * onActivityCreated does not repeat the load.
     */
    public boolean isPaused = false;
    /**
     * Posts the first refreshRunnable tick in onResume; onPause clears all of its callbacks.
     */
    public Handler reloadHandler = new Handler();

    /**
     * Binds the views from the layout and the activity, decodes the display arguments, then either
     * starts the first load or, when an adapter already exists, only rebuilds the layout around
     * it. An exception is logged, and whatever state was set before it stays.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            // Get View
            View rootView = this.getView();

            // Get Tab layout
            appBarLayout = this.getActivity().findViewById(R.id.appBarLayout);
            tabLayout = this.getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = this.getActivity().findViewById(R.id.home_tab_frame);

            // Get empty view
            emptyView = rootView.findViewById(R.id.empty);

            // Empty text colour follows the theme: the dark footer colour on dark themes, the
            // light one otherwise.
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = rootView.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The view pool comes from the application context rather than being owned by this
            // RecyclerView.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            // Setup swipe refresh
            swipeRefresh = rootView.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Lets the pull gesture start from the list, the empty container or the empty text, so
            // refresh still works while the list is hidden behind the empty view.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle extras = getArguments();
            // Decodes the display mode. "Feed" is treated as a Module list, "Search" also reads
            // SearchTerm, "Preview" reads its link, title and images, and any other text leaves
            // displayType as it was.
            if (extras != null && extras.containsKey("DisplayType")) {
                String displayTypeText = extras.getString("DisplayType");
                moduleId = extras.getLong("ModuleId");

                if (displayTypeText.equals("Module")) {
                    displayType = Constants.DisplayType.Module;
                } else if (displayTypeText.equals("Search")) {
                    displayType = Constants.DisplayType.Search;
                    searchTerm = extras.getString("SearchTerm");
                } else if (displayTypeText.equals("FeedQuery")) {
                    displayType = Constants.DisplayType.FeedQuery;
                } else if (displayTypeText.equals("Feed")) {
                    displayType = Constants.DisplayType.Module;
                } else if (displayTypeText.equals("FeedGroup")) {
                    displayType = Constants.DisplayType.FeedGroup;
                } else if (displayTypeText.equals("Preview")) {
                    displayType = Constants.DisplayType.Preview;
                    previewLink = extras.getString("PreviewLink");
                    previewTitle = extras.getString("PreviewTitle");
                    previewImages = extras.getStringArrayList("PreviewImages");
                } else if (displayTypeText.equals("Download")) {
                    displayType = Constants.DisplayType.Download;
                } else if (displayTypeText.equals("Media")) {
                    displayType = Constants.DisplayType.Media;
                }

            } else {
                displayType = Constants.DisplayType.All;
            }

            // Without a HideTabStrip argument the tab strip is hidden.
            if (extras != null && extras.containsKey("HideTabStrip")) {
                hideTabStrip = extras.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // A list not hosted as a tab of TabbedFeedFragment resets the activity's tabs.
            if (!(getParentFragment() instanceof TabbedFeedFragment)) {
                mainActivity.resetTabs();
            }

            // Pause Scroll Listeners
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                // Restores the pause flags saved by onSaveInstanceState, keeping the field
                // defaults when the keys are absent.
                this.pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }

            // Pause Fling Listener
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                this.pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.trackScreen("FeedArticleList");
            // Records the orientation that onConfigurationChanged and onResume compare against.
            orientation = this.getActivity().getResources().getConfiguration().orientation;

            // A null adapter means nothing has been loaded for this instance yet. Otherwise the
            // adapter is left from an earlier view, so setupLayout(false, ...) only builds a
            // layout manager for the new RecyclerView, and the count check below decides what is
            // shown.
            if (adapter == null) {
                // Setup and load page 1
                reloadItems();
            } else {

                setupLayout(false, null, false, false);
                // A count of 1 or less is just the null header, so the empty text is shown instead
                // of the list.
                if (adapter.getItemCount() <= 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

            }

            isPaused = false;

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Fails fast when the host activity does not implement ArticleOpenListener. The rethrown
     * ClassCastException names the context in its message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (ArticleOpenListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ArticleOpenListener");
        }
    }

    /**
     * Re-applies the locale and remembers the top item. On a real orientation change it also
     * re-spaces the ad slots for the new width before setupLayout builds a fresh layout manager.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        try {
            LocaleHelper.applyLocale(getActivity());

            int scrollPosition = 0;
            FeedItem topItem = null;

            if (recyclerView.getLayoutManager() != null && adapter != null) {
                // The cast holds because setupLayout only ever installs GridLayoutManager
                // instances. The first fully visible entry becomes the anchor; if it is a null
                // slot, the previous anchor is kept.
                scrollPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                topItem = adapter.getItem(scrollPosition);
                if (topItem != null) {
                    anchorFeedItemId = topItem.getFeedItemId();
                }
            }

            // Only an actual change of orientation relayouts. Other configuration changes, such as
            // locale, skip this block.
            if (newConfiguration.orientation != orientation) {
                orientation = newConfiguration.orientation;

                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                // Dropping the layout manager forces setupLayout to build a new one with the span
                // for the new width, and the state saved just above is restored into it.
                recyclerView.setLayoutManager(null);

                // With ads, all existing nulls are removed and re-spaced for the new width, then
                // the header null is put back at index 0. The list is changed in place on the
                // current adapter. An ad-free list keeps its single header and needs nothing here.
                if (adapter != null && adapter.getItems() != null && !appContext.isAdFree) {
                    insertPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }

            }

            // When the orientation did not change, the layout manager still exists, so this call
            // only reapplies the background colour.
            setupLayout(false, null, false, false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Maps the four classic context menu entries to the same actions the bottom sheet offers;
     * other ids go to the superclass, as does any failure.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {

            int position = resolvePosition(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);

                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);

                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);

                return true;
            } else {
                return super.onContextItemSelected(item);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Runs before onActivityCreated and sets appContext and mainActivity, which every later
     * callback dereferences. It also resets paging, enables the options menu and loads settings
     * before any menu or query reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        pageIndex = 0;
        endReached = false;
        anchorFeedItemId = null;

        setHasOptionsMenu(true);
        appContext.settings.load();

        // Get the column width
        columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                appContext.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet) ? 150 : 130,
                appContext.getResources().getDisplayMetrics());

        // Get base margin
        baseMargin = DimensionUtils.dpToPx(appContext, 0);

        // Get grid spacing
        gridSpacing = DimensionUtils.dpToPx(appContext, 2);
    }

    /**
     * Titles the menu with the item and hides Delete only when the item's feed has metadata that
     * forbids deletion; a feed with no metadata entry keeps it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            FeedItem item = getFeedItem(resolvePosition(info.position));

            // Check if null
            if (item == null) {
                // Header and ad slots have no item and get no menu entries.
                return;
            }

            if (item.getTitle() != null)
                menu.setHeaderTitle(item.getTitle());

            // Check if allow delete
            MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById
                    .get(item.getFeed().getFeedId());

            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataFeed != null) {
                deleteItem.setVisible(metadataFeed.IsAllowDelete);
            } else {
                deleteItem.setVisible(true);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Search mode 1 makes the search action visible in the menu; in other modes it keeps the
     * visibility the menu resource gives it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            // Get search view
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.settings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();

            // Configure SearchView
            configureSearchView();

            // The icon is the same in both branches, and the tint is white when the action bar
            // needs a white foreground.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Inflating with a null parent means the root view takes no layout parameters from the
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.feeditem, null);

        return rootView;
    }

    /**
     * Detaching the adapter stops this RecyclerView from observing it, since the adapter field can
     * outlive the view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {

            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onLowMemory() {
        // Clears the app's memory cache before passing the event on.
        appContext.clearMemoryCache();
        super.onLowMemory();
    }

    /**
     * Dispatches menu actions; every branch then returns the base Fragment result, even for
     * handled items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // check selected menu item
        switch (item.getItemId()) {
            case R.id.menu_mark_all_read: {
                confirmMarkAllRead();
                break;
            }
            case R.id.menu_show_read: {
                // Stores the new hide-read setting and reloads, so the list is queried again with
                // it.
                appContext.settings.setHideRead(false);
                reloadItems();
                break;
            }
            case R.id.menu_hide_read: {
                appContext.settings.setHideRead(true);
                reloadItems();
                break;
            }
            case R.id.menu_unsubscribe: {
                confirmUnsubscribe();
                break;
            }
            // The layout dialog reports back through onLayoutSelected.
            case R.id.menu_layout: {
                showLayoutDialog();
                break;
            }
            case R.id.menu_sortby: {
                showSortDialog();
                break;
            }
            case R.id.menu_search: {
                getActivity().onSearchRequested();
                break;
            }
            case R.id.menu_delete_all: {
                confirmDeleteAll(false);
                break;
            }
            case R.id.menu_deleteallread: {
                confirmDeleteAll(true);
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Deactivates the adapter, unregisters the sync receiver from onResume, saves the scroll
     * state, and removes the timer and bottom sheet callback that would otherwise update this list
     * while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.setActive(false);
        }

        // Unregister receivers
        unregisterSyncReceiver();

        // Dismiss searchview
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            // Collapses an open search action so it is not left expanded on return.
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                // Saved here so a layout manager built after resume can restore the position.
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
        }

        // Tells onResume to refresh the items it kept.
        isPaused = true;
        // Stops the refreshRunnable loop: its first post is on reloadHandler, later ones on the view.
        reloadHandler.removeCallbacksAndMessages(null);
        if (getView() != null) getView().removeCallbacks(refreshRunnable);
        // Removes the bottom sheet callback added in onResume, pairing the two.
        View bottomSheetLayout = getActivity().findViewById(R.id.bottom_sheet_frame);
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(bottomSheetLayout);
        behavior.removeBottomSheetCallback(bottomSheetCallback);

    }

    /**
     * Preview lists hide every action except layout. Other lists show whichever of show-read and
     * hide-read flips the current setting, then apply the app-wide IsAllow flags, and always hide
     * unsubscribe.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem showreadMenuItem = menu.findItem(R.id.menu_show_read);
        MenuItem hidereadMenuItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeMenuItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadMenuItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteMenuItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteReadMenuItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByMenuItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutMenuItem = menu.findItem(R.id.menu_layout);

        if (displayType == Constants.DisplayType.Preview) {
            showreadMenuItem.setVisible(false);
            hidereadMenuItem.setVisible(false);
            searchMenuItem.setVisible(false);
            markAllReadMenuItem.setVisible(false);
            deleteMenuItem.setVisible(false);
            deleteReadMenuItem.setVisible(false);
            sortByMenuItem.setVisible(false);
            unsubscribeMenuItem.setVisible(false);
        } else {

            showreadMenuItem.setEnabled(true);
            hidereadMenuItem.setEnabled(true);

            // Example: with hide-read on, only "show read" is offered; with it off, only "hide
            // read".
            if (appContext.settings.isHideRead()) {
                showreadMenuItem.setVisible(true);
                hidereadMenuItem.setVisible(false);
            } else {
                showreadMenuItem.setVisible(false);
                hidereadMenuItem.setVisible(true);
            }

            // The app-wide flags can remove entries the steps above made visible.
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showreadMenuItem.setVisible(false);
                hidereadMenuItem.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteMenuItem.setVisible(false);
                deleteReadMenuItem.setVisible(false);
            }

            unsubscribeMenuItem.setVisible(false);
            // Visible for any list opened with a DisplayType argument, because moduleId is then
            // non-null even when it is 0.
            layoutMenuItem.setVisible(moduleId != null);

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutMenuItem.setVisible(false);
            }

        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Re-attaches this list to the activity and refreshes what may have changed while it was away:
     * the receiver, the bottom sheet callback, the periodic state refresh, a relayout after
     * rotation, and, after a real pause, an in-place item update.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setCurrentFragment(this);
        if (adapter != null) {
            adapter.setActive(true);
        }

        if (appContext.settings.isHideRead()) {
            // Reminds the user on every resume that read items are hidden.
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        // Expands the app bar and collapses an expanded player, so the list starts with the
        // toolbar in view.
        appBarLayout.setExpanded(true);
        if (mainActivity.isPlayerExpanded()) {
            mainActivity.collapsePlayer(null, false);

        }

        // Find app bar search view
        appBarSearch = getActivity().findViewById(R.id.app_bar_search);
        // Search result lists and previews never show the toolbar search text. For other lists,
        // search mode 2 shows it, and a tap on it expands the menu search action.
        if (getParentFragment() instanceof SearchResultsFragment || displayType == Constants.DisplayType.Preview) {
            appBarSearch.setVisibility(View.GONE);
        } else {
            if (appBarSearch != null) {
                appBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();

                    }
                });

                // Check if need to display
                if (appContext.settings.getSearchMode() == 2) {
                    appBarSearch.setVisibility(View.VISIBLE);
                } else {
                    appBarSearch.setVisibility(View.GONE);
                }

            }
        }

        // Register receivers
        registerSyncReceiver();

        // Report screen view
        appContext.screenTracker.setScreen(Constants.ScreenType.FeedArticleView);

        // If the orientation differs from the one recorded, the list state is saved and
        // setupLayout runs, and then the new orientation is stored.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {

            if (recyclerView != null) {
                if (recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
            }

            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;

        }

        // Update title
        updateTitle();

        // Only after a real onPause: the items kept in the adapter are refreshed in place rather
        // than reloaded.
        if (isPaused) {
            updateItems();
            isPaused = false;
        }

        // Register bottom sheet
        View bottomSheetLayout = getActivity().findViewById(R.id.bottom_sheet_frame);
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(bottomSheetLayout);
        // The callback reloads the list when the activity's bottom sheet hides or collapses.
        behavior.addBottomSheetCallback(bottomSheetCallback);

        // First tick of updateVisibleItemStates, one second after resume; later ticks re-post
        // themselves on the view.
        reloadHandler.postDelayed(refreshRunnable, 1000);

        int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeDistance = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int barItemHeight = getToolbarOffset();
        // Shifts both the start and the resting position of the swipe spinner down by the toolbar
        // offset, on top of the resource margins.
        swipeRefresh.setProgressViewOffset(false, barItemHeight + swipeStart, barItemHeight + swipeDistance);

        // Refreshes the banner ad on each resume unless the app is ad-free.
        if (!appContext.isAdFree) {
            mainActivity.refreshBannerAd();
        }

    }

    /**
     * LIST_STATE_KEY is read back in onViewStateRestored, and setupLayout applies it to the next
     * layout manager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save listview states
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
                outState.putParcelable("LIST_STATE_KEY", listState);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * When a gesture ends, UP hides the toolbar and media bar and DOWN shows them. Each call is
     * skipped when the toolbar is already in that state, and other scroll states change nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.hideBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.showBar();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Restored state is held until setupLayout builds a layout manager and consumes it.
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }

    }

    /**
     * Hands the reader the adapter's full list, nulls included, with the tapped adapter position,
     * the query inputs and the current paging state (pageIndex, endReached).
     */
    public final void notifyArticleSelected(int position) {
        List<FeedItem> items = adapter.getItems();

        // Notify listeners
        listener.openArticles(items, module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    /**
     * Returns the adapter entry, which is null for the header and ad slots; callers check for
     * null.
     */
    public final FeedItem getFeedItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Returns its input unchanged; menu and action paths route positions through it before looking
     * up items.
     */
    public final int resolvePosition(int position) {
        return position;
    }

    /**
     * Asks first only when the confirm setting is on. Either path runs MarkAllReadTask, and the
     * negative button does nothing.
     */
    public void confirmMarkAllRead() {
        try {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // MarkAllReadTask marks items read. It does not delete them.
                            new MarkAllReadTask().execute(new Void[]{});
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                    }
                }
            };

            if (appContext.settings.isConfirmMarkAllRead()) {

                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(com.just.agentweb.filechooser.R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(com.just.agentweb.filechooser.R.string.cancel), dialogClickListener)
                        .show();

            } else {
                new MarkAllReadTask().execute(new Void[]{});
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The adapter is discarded and detached so the reload builds a new one instead of calling
     * replaceItems on the old one.
     */
    public final void showSortDialog() {
        try {

            // The entries are indexed by the stored sort setting, so the saved value checks the
            // matching choice.
            CharSequence[] entries = getResources().getTextArray(
                    R.array.sortarticleby_entries);

            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(entries, appContext.settings.getSortArticleBy(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            appContext.settings.setSortArticleBy(item);
                            adapter = null;
                            recyclerView.setAdapter(null);
                            reloadItems();
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Syncs only this list's module.
     */
    public final void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);

    }

    /**
     * Resolves the item's owning module in a task and opens it.
     */
    public final void openChannel(int position) {
        new GoToChannelTask(position).execute(new Void[]{});
    }

    /**
     * The toggle helpers start a task per request. A task that fails to start is logged, and the
     * list is left unchanged.
     */
    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute(new Void[]{});
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void togglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute(new Void[]{});
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute(new Void[]{});
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * readOnly is true for the delete-read entry. Passing null items makes DeleteItemsTask query
     * the list itself and offer undo.
     */
    public void confirmDeleteAll(boolean readOnly) {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(com.just.agentweb.filechooser.R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);

            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {

                    new DeleteItemsTask(null, true, readOnly).execute(new Void[]{});
                    sDialog.dismiss();
                }
            });

            pDialog.setCancelButton(getResources().getString(com.just.agentweb.filechooser.R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            pDialog.show();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Confirmation before UnsubscribeTask, which leaves this screen when done; cancel only closes
     * the dialog.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(com.just.agentweb.filechooser.R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);

            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {

                    new UnsubscribeTask().execute(new Void[]{});
                    sDialog.dismiss();
                }
            });

            pDialog.setCancelButton(getResources().getString(com.just.agentweb.filechooser.R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            pDialog.show();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Re-posted every second by updateVisibleItemStates itself, so one post from onResume keeps it
     * running until onPause removes it.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItemStates();
        }
    };

    /**
     * Polls the download tracker and the app's playing state and notifies only the visible rows
     * whose shown state is stale. The item is passed as the change payload.
     */
    public final void updateVisibleItemStates() {
        try {
            // getSingle() is dereferenced here, so a missing download manager ends this tick in
            // the catch, and the re-post below still runs.
            DownloadTracker dt = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            // Set state
            LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            // Without a layout manager the return also skips the re-post, so ticks stop until the
            // next onResume posts one again.
            if (layoutManager == null) {
                return;
            }

            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                FeedItem feedItem = adapter.getItem(i);
                // Skips null slots and entries without a non-negative id. Preview items, numbered
                // from 0, pass.
                if (feedItem != null && feedItem.getFeedItemId() != null && feedItem.getFeedItemId() >= 0) {

                    if (feedItem.getEnclosureLink() != null) {
                        if (dt != null) {
                            Download d = dt.getDownload(feedItem.getMediaUrl());
                            if (d != null) {
                                // Example: a download at 40% that reaches 41% updates
                                // PercentDownloaded and rebinds that row; a row whose state and
                                // percent are unchanged is not touched.
                                if (feedItem.DownloadState != d.state
                                        || feedItem.PercentDownloaded != d.getPercentDownloaded()) {
                                    feedItem.DownloadState = d.state;
                                    feedItem.PercentDownloaded = d.getPercentDownloaded();
                                    adapter.notifyItemChanged(i, feedItem);
                                    ErrorLogger.logMessage("mAdapter: " + i);
                                }
                            } else {
                                // For an item the tracker does not know, any state other than -2
                                // or -1 is set to -1 and the row rebound; rows already at -2 or -1
                                // are left alone.
                                if (feedItem.DownloadState != -2
                                        && feedItem.DownloadState != -1) {
                                    feedItem.DownloadState = -1;
                                    adapter.notifyItemChanged(i, feedItem);
                                    ErrorLogger.logMessage("mAdapter: " + i);
                                }
                            }
                        }
                    }

                    // play state
                    if ((!feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId))
                            || (feedItem.isPlaying && !feedItem.getFeedItemId().equals(appContext.playingFeedItemId))) {
                        // Rebinds when the row's isPlaying flag disagrees with whether its id is
                        // the app's playing id, in either direction.
                        adapter.notifyItemChanged(i, feedItem);
                        ErrorLogger.logMessage("mAdapter: " + i);

                    }

                    // For the row that is playing, also rebinds when its stored playState differs
                    // from the app's current play state.
                    if (feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) {
                        if (feedItem.playState != appContext.playState) {
                            adapter.notifyItemChanged(i, feedItem);
                            ErrorLogger.logMessage("mAdapter: " + i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // The loop re-posts on the view; onPause removes it there.
        if (getView() != null) {
            getView().postDelayed(refreshRunnable, 1000);
        }
    }

    /**
     * Sets IsDeleted on the entry at once, so a second request for the same item is ignored while
     * DeleteItemTask runs with undo.
     */
    public void deleteItem(int position) {

        final FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) {
            return;
        }

        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteItemTask(feedItem, true).execute(new Void[]{});
        }

    }

    /**
     * Starts a download only for an item the tracker does not know yet. The feed item id string
     * becomes the request id, which getDownloadIds later parses back into a number.
     */
    public void downloadItem(int position) {
        // Check if null
        final FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) {
            return;
        }

        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }

        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        Download download = downloadTracker.getDownload(feedItem.getMediaUrl());

        // Start the download if it is not tracked yet
        if (download == null) {
            // The download is registered with the item's title, media URL and the "mp4" type.
            downloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            // The snackbar names the item and stays for 6000 ms; the banner ad is refreshed
            // afterwards.
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                    getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.refreshBannerAd();
        }
    }

    /**
     * Used by onRefresh to stop the spinner after one second.
     */
    public final Handler handler = new Handler();

    /**
     * Uses the first available title in this order: search term, preview title, module name
     * resolved through TextResolver. Nothing changes while appBarSearch is null, as it is before
     * the first onResume.
     */
    public void updateTitle() {
        try {
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String title = TextResolver.resolve(appContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }

        } catch (Exception ex) {
            // Exceptions without a message are not logged.
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Each submit replaces this list in the main content frame with a new search list on the back
     * stack, then collapses the search action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The authority is the package name plus ".suggestion.provider". DATABASE_MODE_QUERIES
        // stores one line per query.
        new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES)
                .saveRecentQuery(query, null);

        // Open the search results
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FeedArticleListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DisplayType", "Search");
        // A list without a module passes no module id, which the search list reads as 0: no module.
        if (moduleId != null) {
            bundle.putLong("ModuleId", moduleId);
        }
        bundle.putString("SearchTerm", query);
        bundle.putBoolean("HideTabStrip", true);
        fragment.setArguments(bundle);
        // The search list is retained across activity recreation, so its adapter survives and its
        // onActivityCreated takes the relayout path.
        fragment.setRetainInstance(true);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        transaction.commit();

        // Dismiss searchview
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves typing and suggestions to the SearchView's own handling.
        return false;
    }

    @Override
    public void onSheetClosed() {
        mainActivity.onSheetClosed();
    }

    /**
     * Setting the query with submit true goes through onQueryTextSubmit, so tapping a suggestion
     * opens results the same way as typing it.
     */
    @Override
    public boolean onSuggestionClick(int index) {
        // Display search text
        String query = getSuggestionText(index);
        searchView.setQuery(query, true);
        return true;
    }

    /**
     * Reads SUGGEST_COLUMN_TEXT_1 from the suggestion adapter's cursor at that position.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
        return query;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView clear and iconify itself as usual.
        return false;
    }

    public boolean k() {
        return false;
    }

    /**
     * Stops the spinner after one second whatever the sync does, reloads from the database, then
     * asks for a network sync. A Feed module syncs only itself; other lists run syncAll unless a
     * sync is already running. Preview lists only reload, which fetches the link again.
     */
    @Override
    public void onRefresh() {
        // Stop animating refresh
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // Reload
        reloadItems();

        if (displayType == Constants.DisplayType.Preview) {
            return;
        }

        if (module != null && module.getType().equals("Feed")) {

            syncModule();

        } else {

            // Both branches show the same toast; only an idle sync manager is asked to start
            // syncAll.
            if (appContext.getRunningSyncCount() == 0) {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.syncManager.syncAll(true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Broadcasts that arrive while the fragment is not visible are dropped without a reload.
     */
    @Override
    public void onSyncBroadcast(Intent data) {
        try {
            if (!isVisible()) {
                return;
            }
            reloadItems();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds the long-press bottom sheet and disables entries that do not apply: delete by feed
     * and app settings, go-to-channel outside query and group modules, and download actions by
     * tracker state. Lists without a module, and previews, get no sheet.
     */
    public final void showItemMenu(final int position) {
        if (module == null) {
            return;
        }
        // Check if is feed item
        if (displayType == Constants.DisplayType.Preview) {
            return;
        }

        // Get selected feeditem
        int resolvedPosition = resolvePosition(position);
        final FeedItem feedItem = getFeedItem(resolvedPosition);

        // Check if null
        if (feedItem == null) {
            return;
        }

        // Check if allow delete
        MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById
                .get(feedItem.getFeed().getFeedId());

        int style = R.style.BottomSheetDialogLight;
        if (appContext.themeManager.isDarkTheme()) {
            style = R.style.BottomSheetDialogDark;
        }

        final MenuBottomSheetDialog sheet = new MenuBottomSheetDialog(getActivity(), style);
        // Each click closes the sheet first. The actions use the original position; the download
        // delete, resume and pause entries act on the captured feedItem and rebind it.
        MenuSheetView menuView = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (sheet.isShowing()) {
                    sheet.dismiss();
                }

                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);

                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);

                    return true;
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);

                    return true;
                } else if (item.getItemId() == R.id.menu_delete) {
                    appContext.mediaManager.deleteDownload(feedItem);
                    adapter.updateItem(feedItem);

                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(feedItem);
                    adapter.updateItem(feedItem);

                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(feedItem);
                    adapter.updateItem(feedItem);

                }

                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        List<Integer> disableIds = new ArrayList<Integer>();

        if (metadataFeed != null) {
            // Delete is disabled only when a metadata entry exists for the feed. A feed with no
            // entry keeps delete even when the app-wide flag forbids it.
            if (metadataFeed.IsAllowDelete == false || appContext.metadata.MetadataSetting.IsAllowDelete == false) {
                disableIds.add(R.id.feeditem_context_menu_delete);
            }
        }

        // Go to channel is only offered for FeedQuery and FeedGroup modules
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            disableIds.add(R.id.feeditem_context_menu_goto_channel);
        }

        // Example: a tracked download in STATE_DOWNLOADING disables download and resume, leaving
        // pause and delete. STATE_COMPLETED disables download, resume and pause, leaving delete.
        // An untracked item offers only download.
        if (feedItem.getEnclosureLink() != null) {
            // Without a download manager the method returns before the sheet is built, so an item
            // with an enclosure then gets no menu at all.
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            DownloadTracker dt = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = dt.getDownload(feedItem.getMediaUrl());

            if (download == null) {
                disableIds.add(R.id.menu_resume);
                disableIds.add(R.id.menu_pause);
                disableIds.add(R.id.menu_delete);
            } else {
                disableIds.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    disableIds.add(R.id.menu_resume);
                }

                if (download.state == Download.STATE_FAILED
                        || download.state == Download.STATE_STOPPED
                        || download.state == Download.STATE_QUEUED) {
                    disableIds.add(R.id.menu_pause);
                }

                if (download.state == Download.STATE_COMPLETED) {
                    disableIds.add(R.id.menu_resume);
                    disableIds.add(R.id.menu_pause);
                }

            }
        } else {
            // Items with no enclosure lose every download action and the played toggle.
            disableIds.add(R.id.menu_resume);
            disableIds.add(R.id.menu_pause);
            disableIds.add(R.id.menu_delete);
            disableIds.add(R.id.menu_media_download);
            disableIds.add(R.id.feeditem_context_menu_toggle_played);
        }

        boolean isDownloadable = true;

        // Download stays enabled only for an enclosure the tracker does not know yet.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            DownloadTracker dt = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = dt.getDownload(feedItem.getMediaUrl());

            if (download == null) {
                isDownloadable = true;
            } else {
                isDownloadable = false;
            }

        } else {
            isDownloadable = false;
        }

        if (!isDownloadable) {
            disableIds.add(R.id.menu_media_download);
        }

        // Check if is allow podcast download
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            // With podcast downloads switched off, every download action is removed, whatever the
            // tracker says.
            disableIds.add(R.id.menu_resume);
            disableIds.add(R.id.menu_pause);
            disableIds.add(R.id.menu_delete);
            disableIds.add(R.id.menu_media_download);

        }

        menuView.inflateMenu(R.menu.feeditem_context_menu, disableIds);
        // Show menu
        if (appContext.themeManager.isDarkTheme()) {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // On show, the sheet skips its collapsed state and opens fully expanded, so dragging it
        // down hides it rather than stopping half way.
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(com.just.agentweb.R.id.design_bottom_sheet);
                BottomSheetBehavior bsb = BottomSheetBehavior.from(bottomSheet);
                bsb.setSkipCollapsed(true);
                // Open fully expanded
                bsb.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        sheet.setContentView(menuView);
        sheet.setCanceledOnTouchOutside(true);
        sheet.setCancelable(true);
        sheet.show();

    }

    /**
     * Opens PlaybackSpeedDialog with this list's module and id and registers this fragment as its
     * listener, so the choice comes back through onLayoutSelected.
     */
    public final void showLayoutDialog() {
        PlaybackSpeedDialog fragment = PlaybackSpeedDialog.newInstance();
        fragment.moduleId = moduleId;
        fragment.module = module;
        fragment.listener = this;
        fragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");

        fragment.setDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * Stores the new layout name on the module object, re-spaces the ad slots for it, and rebuilds
     * both the adapter and the layout manager over the same list.
     */
    @Override
    public void onLayoutSelected(String layout) {
        // Change the layout
        module.setLayout(layout);

        List<FeedItem> items = adapter.getItems();

        if (!appContext.isAdFree) {
            insertPlaceholders(items, true, false);
            items.add(0, null);
        }
        // With both detached, setupLayout(true, items, false, true) builds a new adapter with the
        // new row layout and a manager with the new span; the adapter is attached below only if
        // the list is not empty.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        setupLayout(true, items, false, true);

        if (adapter.getItemCount() <= 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Scans the adapter for the anchor id and scrolls so the match sits offset positions earlier.
     * With no break, a repeated id scrolls to its last occurrence. Example: an anchor at index 10
     * with offset 3 scrolls to position 7.
     */
    public final void scrollToAnchor(int offset) {
        try {
            if (anchorFeedItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem feedItem = adapter.getItem(i);
                    if (feedItem != null && feedItem.getFeedItemId().equals(anchorFeedItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - offset);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            // Clearing in finally means an anchor is used at most once, even when scrolling
            // throws.
            anchorFeedItemId = null;
        }
    }

    /**
     * Puts null ad slots into a list, using the same width thresholds and layout names as
     * setupLayout. span is where the first slot goes and placeHolder how many entries lie between
     * slots, so slots recur every placeHolder + 1 positions. With isPlaceHolderAdded set, all
     * existing nulls, header included, are removed first so the list can be re-spaced.
     */
    public final void insertPlaceholders(List<FeedItem> pnewItems, boolean isPlaceHolderAdded, boolean isLoadMore) {
        // Remove the placeholders added before
        if (isPlaceHolderAdded) {
            Iterator<FeedItem> iterator = pnewItems.iterator();
            while (iterator.hasNext()) {
                FeedItem fi = iterator.next();
                if (fi == null) {
                    iterator.remove();
                }
            }
        }

        // Defaults for list layouts: a slot after every 10 entries.
        int placeHolder = 10;
        int column = 1;
        int span;

        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        FragmentActivity context = getActivity();

        if (context != null) {

            // Example: a 700 dp wide screen with baseMargin 0 passes 660 and gets column 2 and
            // span 2; a 400 dp phone stays at span 1. The 980 dp test sets the same values, so
            // every width from 660 dp up gives 2.
            if (dpWidth >= baseMargin * 2 + 640 + 20) {
                column = 2;
                span = 2;
            } else {
                span = 1;
            }

            if (dpWidth >= baseMargin * 2 + 960 + 20) {
                column = 2;
                span = 2;
            }

        } else {
            span = 1;
        }

        Module module = this.module;
        if (module != null) {
            // An empty layout is filled with the default from settings and written back to the
            // module, as setupLayout also does.
            if (TextUtils.isEmpty(module.getLayout())) {

                module.setLayout(appContext.settings.getDefaultLayout());
            }

            // Grids span three cells per column with placeHolder five times the span: on a phone
            // GRID gives span 3 and placeHolder 15. TILE doubles the column instead: span 2 and
            // placeHolder 10 on a phone, 4 and 20 from 660 dp.
            if (module.getLayout().equals("GRID")
                    || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {
                span = 3 * column;
                placeHolder = 5 * span;

                if (module.getLayout().equals("TILE")) {
                    column = column * 2;
                    placeHolder = 5 * column;
                    span = column;
                }

            } else if (module.getLayout().equals("CARD_MAGAZINE")
                    || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                // X2 and X3 magazine layouts multiply the column and use placeHolder 5 * column:
                // CARD_MAGAZINE_X3 on a phone gives column 3, placeHolder 15 and span 3. Plain
                // CARD_MAGAZINE and CARD_MAGAZINE_FLAT keep placeHolder 10 and a span equal to the
                // width column.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        column = column * 2;
                        placeHolder = 5 * column;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        column = column * 3;
                        placeHolder = 5 * column;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        column = column * 2;
                        placeHolder = 5 * column;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        column = column * 3;
                        placeHolder = 5 * column;
                    }
                }

                span = column;
            }
        }

        // append empty records
        if (isLoadMore && !isPlaceHolderAdded) {
            // An appended batch continues the spacing of what the adapter already holds. Example
            // for a phone list (span 1, placeHolder 10) with 45 adapter entries: count 42, mod 9,
            // so slots go at batch indexes 1, 12, 23 and so on.
            int count = adapter.getItems().size() - span - 2;
            int mod = count % (placeHolder + 1);
            if (pnewItems != null) {
                for (int i = placeHolder - mod; i <= pnewItems.size(); i += (placeHolder + 1)) {
                    pnewItems.add(i, null);
                }
            }
        } else if (pnewItems != null) {
            // A fresh list starts at index span and steps by placeHolder + 1. The bound uses the
            // growing size, so a slot can land at the very end. Example: 30 list entries on a
            // phone get nulls at 1, 12 and 23, leaving 33 entries.
            for (int i = span; i <= pnewItems.size(); i += (placeHolder + 1)) {
                pnewItems.add(i, null);
            }
        }

    }

    /**
     * Starts a ReloadItemsTask unless one is already running. A request made while one runs is
     * dropped, not queued.
     */
    public void reloadItems() {
        try {
            if (reloadTask == null
                    || reloadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                reloadTask = new ReloadItemsTask();
                reloadTask.execute(new Void[]{});
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Same single-task rule as reloadItems, for the in-place UpdateItemsTask.
     */
    public void updateItems() {
        try {
            if (updateTask == null
                    || updateTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                updateTask = new UpdateItemsTask();
                updateTask.execute(new Void[]{});
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Rebuilds the list from scratch. onPreExecute resets paging and sizes the first page.
     * doInBackground refreshes the module and feed lookups, queries by displayType, and adds slots
     * and the header null. onPostExecute swaps the list into the adapter or builds a new one.
     */
    public class ReloadItemsTask extends BackgroundTask<Void, Void, Void> {

        /**
         * Result of doInBackground, read by onPostExecute.
         */
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Hides the empty text while loading and queues the delayed spinner.
            emptyView.setVisibility(View.GONE);
            showRefreshing();

            pageIndex = 0;
            endReached = false;

            // Resets the endless listener along with pageIndex and endReached, so load-more counts
            // again from the first page.
            if (scrollListener != null) {
                scrollListener.reset();
            }

            // Keeps a reload from shrinking what is already shown. An adapter with 112 entries, of
            // which 101 are rows (header and ad placeholders are not rows), makes pageSize 101, and
            // the first query then asks for 101 rows (pageSize * (0 + 1)). Below that, the page
            // size is 50.
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
            } else {
                pageSize = 50;
            }

        }

        @Override
        public Void doInBackground(Void... params) {

            try {

                // Get updated modules
                List<Module> updatedModules = appContext.database.getModules();
                // Entries are overwritten by id, so modules missing from the new list keep their
                // old entry unless the query returns null, which clears the table.
                if (modulesById == null)
                    modulesById = new Hashtable<Long, Module>();
                if (updatedModules != null) {
                    for (Module m : updatedModules) {
                        modulesById.put(m.getModuleId(), m);
                    }
                } else {
                    modulesById.clear();
                }
                // A module id with no matching module leaves module null, and setupLayout then
                // falls back to the default list layout.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                // Get updated feeds
                List<Feed> updatedFeeds = appContext.database.getFeeds();
                // The new feed list is published to the shared feed cache before the per-id tables
                // are rebuilt.
                appContext.feedCache.feeds = updatedFeeds;
                if (feedsById == null)
                    feedsById = new Hashtable<Long, Feed>();
                Hashtable<Long, MetadataModuleFeed> metadataFeeds = appContext.feedCache.metadataFeedsById;
                // metadataFeedsById is rebuilt: each feed is matched to the first
                // MetadataModuleFeed with the same Guid. Feeds without a match get no entry, which
                // the delete checks elsewhere treat as deletion allowed.
                if (metadataFeeds == null) {
                    appContext.feedCache.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    metadataFeeds.clear();
                }

                if (updatedFeeds != null) {
                    for (Feed f : updatedFeeds) {
                        feedsById.put(f.getFeedId(), f);

                        for (MetadataModuleFeed mmf : appContext.metadata.MetadataModuleFeeds)
                            if (mmf.Guid.equals(f.getGuid())) {
                                appContext.feedCache.metadataFeedsById.put(f.getFeedId(), mmf);
                                break;
                            }

                    }
                } else {
                    feedsById.clear();
                }
                appContext.feedCache.feedsById = feedsById;

                // Get items
                switch (displayType) {
                    // The first page limit is pageSize * (pageIndex + 1). pageIndex was just reset
                    // to 0, so the limit equals pageSize, at offset 0.
                    case All:
                        items = appContext.database.getFeedItems(pageSize * (pageIndex + 1), 0L);
                        break;
                    case Download:
                        // Download lists are limited to items that have an enclosure and are not
                        // deleted, among the ids the download tracker reports.
                        items = appContext.database.getFeedItemsByDownloads("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), pageSize * (pageIndex + 1), 0L);
                        break;
                    case Module:
                        items = appContext.database.getFeedItemsByModule(moduleId, pageSize * (pageIndex + 1), 0L);
                        break;
                    case Media:
                        // Media lists use the same module query as Module lists.
                        items = appContext.database.getFeedItemsByModule(moduleId, pageSize * (pageIndex + 1), 0L);
                        break;
                    case Search:
                        items = appContext.database.searchFeedItems(searchTerm, pageSize * (pageIndex + 1), 0L);
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.getFeedQueryItems(module, pageSize * (pageIndex + 1), 0L);
                        break;
                    case FeedGroup:
                        // A FeedGroup module keeps its feed ids as JSON. A missing or empty group
                        // leaves items null, which becomes an empty list below.
                        FeedGroup g = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                        if (g != null) {
                            if (g.feedIds != null && g.feedIds.size() > 0) {
                                items = appContext.database.getFeedItemsByFeedGroup(g, pageSize * (pageIndex + 1), 0L);
                            }
                        }
                        break;
                    case Preview:

                        // Fetches the preview link as RSS, falling back to Atom and then RDF
                        // whenever the previous attempt returned null or Failed. A successful
                        // fetch tags the feed with the format that worked.
                        Feed feed = new Feed();
                        feed.setLink(previewLink);

                        try {
                            FetchResult fetchResult = null;

                            // Try RSS
                            RssFetcher rssFetcher = new RssFetcher(appContext);
                            fetchResult = rssFetcher.fetch(feed);
                            if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            // Try Atom
                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed) {
                                AtomFetcher atomFetcher = new AtomFetcher(appContext);
                                fetchResult = atomFetcher.fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            // Try RDF
                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed) {
                                RdfFetcher rdfFetcher = new RdfFetcher(appContext);
                                fetchResult = rdfFetcher.fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            // A failed fetch, a missing feed or item list, or NoChange leaves the
                            // switch with no items, so the empty view shows.
                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed || fetchResult.getFeed() == null || fetchResult.getFeed().getFeedItems() == null) {
                                break;
                            }
                            if (fetchResult.getStatus() == FetchResult.Status.NoChange) {
                                break;
                            }
                            items = fetchResult.getFeed().getFeedItems();

                            // Get fake module and feed
                            module = new Module();
                            Feed fakeFeed = new Feed();
                            fakeFeed.setFeedId(-1L);
                            fakeFeed.setLink(previewLink);
                            fakeFeed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                fakeFeed.setImageLink(previewImages.get(0));
                            }

                            appContext.feedCache.feedsById.put(fakeFeed.getFeedId(), fakeFeed);

                            long feedItemId = 0;
                            for (FeedItem feeditem : items) {
                                feeditem.setFeed(fakeFeed);
                                feeditem.setFeedItemId(feedItemId);
                                appContext.syncManager.processFeedItem(fakeFeed, feeditem);
                                feedItemId++;
                            }
                            appContext.syncManager.processFeedItems(items, false);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }

                        break;
                    default:
                        break;
                }

                // Any mode that found nothing gets an empty list, which ends up as just the
                // header.
                if (items == null) items = new ArrayList<FeedItem>();

                // loadedCount counts real rows, taken before slots and header are added.
                loadedCount = items.size();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every loaded item starts with FlagEnum.None.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.isAdFree) {
                    // Fresh spacing, not load-more: slots start at index span.
                    insertPlaceholders(items, false, false);
                }

                // Add placeholder to the first row
                if (items != null) {
                    // The leading null is the header. An adapter that holds only it has item count
                    // 1, which onPostExecute shows as empty.
                    items.add(0, null);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Skips every view update if the fragment was detached while the query ran.
                if (!isAdded())
                    return;

                scheduleStopRefreshing();

                // Update title
                if (!(getParentFragment() instanceof TabbedFeedFragment)) {
                    // Lists that are tabs of TabbedFeedFragment leave the toolbar title alone.
                    updateTitle();
                }

                // An attached adapter keeps its layout and only receives the new list. Otherwise
                // setupLayout builds an adapter, plus a layout manager if none is set.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.replaceItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }

                // Display empty view
                if (adapter.getItemCount() == 1) {
                    // Item count 1 is the header alone, so the empty text replaces the list.
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            // Clearing the field lets the next reloadItems start a new task.
            reloadTask = null;
        }

    }

    /**
     * Refreshes the items already shown without changing their order or count. It reloads them
     * from the database, copies changed fields into the existing objects by id, and rebinds only
     * if something differed.
     */
    public class UpdateItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        /**
         * Set when at least one shown item received changes; it decides whether onPostExecute
         * rebinds.
         */
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshing();

        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Reads current database rows for the entries the adapter holds, then indexes them
                // by id.
                items = appContext.database.reloadFeedItems(adapter.getItems());
                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem feedItem : items) {
                    itemsById.put(feedItem.getFeedItemId(), feedItem);
                }

                // Apply changes to the items in the adapter
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    // Null slots and entries without an id or with a negative id are skipped.
                    FeedItem feedItem = adapter.getItem(i);
                    if (feedItem == null) {
                        continue;
                    }
                    if (feedItem.getFeedItemId() == null) {
                        continue;
                    }
                    if (feedItem.getFeedItemId() < 0) {
                        continue;
                    }

                    FeedItem newFeedItem = itemsById.get(feedItem.getFeedItemId());
                    // compare returning false means some shown field differs. applyChange copies
                    // the new values into the object the adapter already holds, so the list itself
                    // is not replaced.
                    if (newFeedItem != null && (!newFeedItem.compare(feedItem, appContext))) {
                        feedItem.applyChange(newFeedItem);
                        changed = true;
                    }

                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded())
                    return;

                scheduleStopRefreshing();

                // Update title
                if (!(getParentFragment() instanceof TabbedFeedFragment)) {
                    updateTitle();
                }

                if (adapter != null && recyclerView.getAdapter() != null) {

                    // One notifyDataSetChanged covers every changed row.
                    if (changed)
                        adapter.notifyDataSetChanged();
                }

                // Display empty view
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Builds a layout manager only if the RecyclerView has none; with one set, this
                // only reapplies the background.
                setupLayout(false, null, false, false);

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            updateTask = null;
        }

    }

    /**
     * Creates the endless-scroll listener for the current GridLayoutManager and makes it the only
     * scroll listener. The first call leaves paging state alone. Later calls replace the listener
     * and restart paging after the rows already shown.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // Starts a LoadMoreTask unless one is running; a PENDING one is replaced.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute(new Void[]{});
                        }
                    }
                };

            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute(new Void[]{});
                        }
                    }
                };

                // When a listener is replaced, paging restarts after the real rows shown (header
                // and ad placeholders are not rows), so load-more offsets start after what is shown.
                if (adapter != null && adapter.getItemCount() > 50) {
                    // Example: 120 entries of which 11 are null give pageSize 109 and pageIndex 0,
                    // so the next load-more asks for 50 rows at offset 109.
                    this.pageSize = 0;
                    for (FeedItem shown : adapter.getItems()) {
                        if (shown != null) this.pageSize++;
                    }
                } else {
                    // At 50 entries or fewer, paging assumes the standard 50-row first page.
                    this.pageSize = 50;
                }
                this.pageIndex = 0;

            }

        }

        // Remove all scroll listeners and assign new scroll listener
        recyclerView.clearOnScrollListeners();
        // Listeners were cleared just before, so each list has one load-more trigger.
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Removes from index 0 until none remain, so decorations added by any earlier layout are all
     * gone.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Chooses row layouts, span and background from the module layout name and screen width. It
     * builds the adapter when isNew is set, and a GridLayoutManager when none exists or
     * layoutChanged is set. A new manager also gets the saved list state, a fresh scroll listener,
     * cleared decorations, click handlers and an optional anchor scroll; without one, only the
     * adapter and background change.
     */
    public final void setupLayout(boolean isNew, List<FeedItem> items, boolean restoreAnchor, boolean layoutChanged) {

        int span = 1;
        int column = 1;
        int layoutColumn = 1;

        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;

        float dpWidth = outMetrics.widthPixels / density;

        FragmentActivity context = getActivity();

        if (context != null) {
            // span, column and layoutColumn all become 2 from 660 dp wide (with baseMargin 0), and
            // stay 1 below.
            if (dpWidth >= baseMargin * 2 + 640 + 20) {
                span = 2;
                column = 2;
                layoutColumn = 2;
            }

            if (dpWidth >= baseMargin * 2 + 960 + 20) {
                span = 2;
                column = 2;
                layoutColumn = 2;
            }
        }

        Module module = this.module;

        if (module != null) {
            // A module without a layout gets the default from settings, stored on the module.
            if (TextUtils.isEmpty(module.getLayout())) {

                module.setLayout(appContext.settings.getDefaultLayout());
            }

            // Grid layouts use three cells per column and TILE two: on a phone GRID spans 3 and
            // TILE 2, from 660 dp they span 6 and 4. The adapter receives span + 1 as its last
            // argument.
            if (module.getLayout().equals("GRID")
                    || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                final int column3 = column * 3;
                final int column2 = column * 2;

                int layout;
                span = column3;

                if (module.getLayout().equals("GRID_COMPACT")) {

                    layout = R.layout.feeditem_grid_item_classic_simple_compact;

                } else if (module.getLayout().equals("TILE")) {

                    span = column2;
                    layout = R.layout.feeditem_tile_item_classic_simple;

                } else {

                    layout = R.layout.feeditem_grid_item_classic_simple;
                }

                // Only a new adapter takes the row layout chosen here.
                if (isNew) {
                    adapter = new FeedItemAdapter(appContext, items, module,
                            feedsById, modulesById,
                            layout, -1,
                            DimensionUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getAdapterCallback(), span + 1);
                    adapter.setHasStableIds(false);

                }

                // The manager is rebuilt only when missing or when layoutChanged is set; the
                // rotation and layout-change paths remove it first so this runs.
                if (recyclerView.getLayoutManager() == null || layoutChanged) {

                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, span);
                    final int finalSpan = span;
                    // View types -2, -1 and 0 take a full row, and every other type takes one
                    // cell. The lookup reads the adapter field at call time, so it follows an
                    // adapter replaced later.
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            if (adapter == null) {
                                return 1;
                            }

                            switch (adapter.getItemViewType(i)) {
                                case -2: {
                                    return finalSpan;
                                }
                                case -1: {
                                    return finalSpan;
                                }
                                case 0: {
                                    return finalSpan;
                                }
                                default: {
                                    return 1;
                                }
                            }

                        }
                    });

                    // listState is applied once and cleared, so later managers start fresh unless
                    // new state is saved.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    // setupScrollListener reads the manager from the RecyclerView, so it must run
                    // after setLayoutManager.
                    setupScrollListener();
                    clearItemDecorations();

                    setupItemClicks();

                    if (restoreAnchor) {
                        // Grids scroll back by span positions from the anchor.
                        scrollToAnchor(span);
                    }

                }

                // Each recognised layout returns here. Only unknown layout names and lists without
                // a module reach the default list layout at the end.
                return;
            }

            // LIST uses the rich list row and LIST_RICH its extended version, both with the
            // three-thumbnail row as the selected layout; one column on phones, two from 660 dp.
            if (module.getLayout().equals("LIST")
                    || module.getLayout().equals("LIST_RICH")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                if (isNew) {

                    int layout = R.layout.feeditem_list_item_classic_rich;
                    if (module.getLayout().equals("LIST_RICH")) {
                        layout = R.layout.feeditem_list_item_classic_rich_ex;
                    }

                    int layoutSelected = R.layout.feeditem_list_item_classic_rich_3thumb;
                    adapter = new FeedItemAdapter(appContext, items, module,
                            feedsById, modulesById,
                            layout, layoutSelected,
                            DimensionUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getAdapterCallback(), layoutColumn + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || layoutChanged) {

                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, layoutColumn);
                    final int finalLayoutColumn = layoutColumn;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            if (adapter == null) {
                                return 1;
                            }

                            switch (adapter.getItemViewType(i)) {
                                case -2: {
                                    return finalLayoutColumn;
                                }
                                case -1: {
                                    return finalLayoutColumn;
                                }
                                case 0: {
                                    return finalLayoutColumn;
                                }
                                default: {
                                    return 1;
                                }
                            }

                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();
                    clearItemDecorations();

                    setupItemClicks();

                    if (restoreAnchor) {
                        // List layouts scroll straight to the anchor item.
                        scrollToAnchor(0);
                    }

                }

                return;
            }

            // Example: CARD_MAGAZINE_X3 on a phone spans 3 with the x3 card row; on a 700 dp
            // screen the column is 2, so it spans 6. Plain CARD_MAGAZINE spans the width column, 1
            // or 2.
            if (module.getLayout().equals("CARD_MAGAZINE")
                    || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int layout = R.layout.feeditem_list_item_classic_mg_card_light;
                int layoutSelected = R.layout.feeditem_list_item_classic_mg_card_light;

                final int column3 = column * 3;
                final int column2 = column * 2;

                span = column;

                if (module.getLayout().contains("FLAT")) {

                    layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    layoutSelected = R.layout.feeditem_list_item_classic_mg_card_flat_light;

                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {

                        span = column2;

                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutSelected = R.layout.feeditem_list_item_classic_mg_card_flat_light;

                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                        span = column3;

                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layoutSelected = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;

                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {

                        span = column2;

                        layout = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutSelected = R.layout.feeditem_list_item_classic_mg_card_light;

                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {

                        span = column3;

                        layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        layoutSelected = R.layout.feeditem_list_item_classic_mg_card_x3_light;

                    }
                }

                if (isNew) {
                    adapter = new FeedItemAdapter(appContext, items, module,
                            feedsById, modulesById,
                            layout, layoutSelected,
                            DimensionUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdapterCallback(), span + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || layoutChanged) {

                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, span);
                    final int finalSpan = span;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            if (adapter == null) {
                                return 1;
                            }

                            switch (adapter.getItemViewType(i)) {
                                case -2: {
                                    return finalSpan;
                                }
                                case -1: {
                                    return finalSpan;
                                }
                                case 0: {
                                    return finalSpan;
                                }
                                default: {
                                    return 1;
                                }
                            }

                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();
                    clearItemDecorations();

                    setupItemClicks();

                    if (restoreAnchor) {
                        scrollToAnchor(1);
                    }

                }

                return;
            }

            // CARD_FLAT uses the stroked flat card rows, with the width column as the span.
            if (module.getLayout().equals("CARD_FLAT")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (isNew) {

                    int layout = R.layout.feeditem_list_item_classic_nice_flat_stroke;
                    int layoutSelected = R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb;

                    adapter = new FeedItemAdapter(appContext, items, module,
                            feedsById, modulesById,
                            layout, layoutSelected,
                            DimensionUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdapterCallback(), layoutColumn + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || layoutChanged) {

                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, layoutColumn);
                    final int finalLayoutColumn = layoutColumn;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            if (adapter == null) {
                                return 1;
                            }

                            switch (adapter.getItemViewType(i)) {
                                case -2: {
                                    return finalLayoutColumn;
                                }
                                case -1: {
                                    return finalLayoutColumn;
                                }
                                case 0: {
                                    return finalLayoutColumn;
                                }
                                default: {
                                    return 1;
                                }
                            }

                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();
                    clearItemDecorations();

                    setupItemClicks();

                    if (restoreAnchor) {
                        scrollToAnchor(1);
                    }

                }

                return;
            }
        }

        // Default layout
        if (appContext.themeManager.isDarkTheme()) {
            // Default layout for lists without a module and for unrecognised layout names.
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        if (isNew) {

            int layout = R.layout.feeditem_list_item_classic_nice;
            int layoutSelected = R.layout.feeditem_list_item_classic_nice_3thumb;
            // With no module the adapter is told the layout is "LIST".
            adapter = new FeedItemAdapter(appContext, items, this.module,
                    feedsById, modulesById,
                    layout, layoutSelected,
                    DimensionUtils.dpToPx(appContext, 4), false, true, this.module != null ? this.module.getLayout() : "LIST", mainActivity.getAdapterCallback(), layoutColumn + 1);
            adapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || layoutChanged) {

            GridLayoutManager layoutManager = new GridLayoutManager(appContext, layoutColumn);
            final int finalLayoutColumn = layoutColumn;
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    if (adapter == null) {
                        return 1;
                    }

                    switch (adapter.getItemViewType(i)) {
                        case -2: {
                            return finalLayoutColumn;
                        }
                        case -1: {
                            return finalLayoutColumn;
                        }
                        case 0: {
                            return finalLayoutColumn;
                        }
                        default: {
                            return 1;
                        }
                    }

                }
            });

            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
                listState = null;
            }

            recyclerView.setLayoutManager(layoutManager);

            setupScrollListener();
            clearItemDecorations();

            setupItemClicks();

            if (restoreAnchor) {
                // The default layout scrolls to one position before the anchor.
                scrollToAnchor(1);
            }

        }

    }

    /**
     * Reloads when the activity's bottom sheet is hidden or collapsed; other states and sliding
     * change nothing. It is added in onResume and removed in onPause.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {

                    reloadItems();

                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {

                    reloadItems();
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Landscape gives 48 dp, or 94 dp with a parent fragment. Portrait gives 56 dp, or 102 dp with a
     * parent fragment.
     */
    public int getToolbarOffset() {

        int offset = 0;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                offset = DimensionUtils.dpToPx(appContext, 94);
            } else {
                offset = DimensionUtils.dpToPx(appContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                offset = DimensionUtils.dpToPx(appContext, 102);
            } else {
                offset = DimensionUtils.dpToPx(appContext, 56);
            }
        }

        return offset;
    }

    /**
     * Hides the spinner only if it is showing.
     */
    private void endRefreshing() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * A tap opens the reader at the tapped adapter position.
     */
    private void onItemClick(RecyclerView recyclerView, int position, View v) {
        notifyArticleSelected(position);
    }

    /**
     * A long press is consumed and opens the item sheet.
     */
    private boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
        showItemMenu(position);
        return true;
    }

    /**
     * Connects the SearchView to the activity's searchable configuration when the search service
     * is available, and routes query, close and suggestion events back to this fragment.
     */
    public final void configureSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Runs whenever setupLayout installs a new layout manager.
     */
    public final void setupItemClicks() {
        ItemClickHelper.addTo(recyclerView).setOnItemClickListener(this::onItemClick);
        ItemClickHelper.addTo(recyclerView).setOnItemLongClickListener(this::onItemLongClick);
    }

    /**
     * Listens for appContext.syncAction. From API 33 the receiver is registered as not exported,
     * so other apps' broadcasts do not reach it.
     */
    public final void registerSyncReceiver() {
        syncReceiver = new SyncReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.syncAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(syncReceiver, filter);
        }
    }

    /**
     * Pairs with registerSyncReceiver; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public final void unregisterSyncReceiver() {
        getActivity().unregisterReceiver(syncReceiver);
    }

    /**
     * Implemented by the host activity; it receives the list, the query inputs and the paging
     * state needed to open items in a reader.
     */
    public interface ArticleOpenListener {
        void openArticles(List<FeedItem> items, Module module, Constants.DisplayType type, String searchTerm,
                          int pageIndex, boolean endReached, int position, Long moduleId);
    }

    /**
     * Raises the pending count and shows the spinner only if, 500 ms later, no
     * scheduleStopRefreshing has reset it, so quick tasks never show it.
     */
    public final void showRefreshing() {
        pendingRefreshCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * Sets the count to zero instead of decrementing it, so one finishing task cancels any spinner
     * still waiting for other tasks. Example: two tasks start and the first finishes after 100 ms;
     * neither delayed runnable shows the spinner. The spinner itself is hidden 500 ms later.
     */
    public final void scheduleStopRefreshing() {
        pendingRefreshCount = 0;
        swipeRefresh.postDelayed(() -> endRefreshing(), 500);
    }

    /**
     * Appends the next 50-row page after the first page, started by the endless scroll listener.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Incremented before the query, even when the query is skipped, so page n reads at
                // offset pageSize + (n - 1) * 50. Example: pageSize 50 gives offsets 50, 100, 150.
                pageIndex++;

                // A null adapter or a reached end leaves items null, and onPostExecute then marks
                // the end.
                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case All:
                            items = appContext.database.getFeedItems(50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Download:
                            items = appContext.database.getFeedItemsByDownloads("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Module:
                            items = appContext.database.getFeedItemsByModule(moduleId, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Media:
                            items = appContext.database.getFeedItemsByModule(moduleId, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Search:
                            items = appContext.database.searchFeedItems(searchTerm, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.getFeedQueryItems(module, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedGroup:
                            FeedGroup g = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                            if (g != null) {
                                if (g.feedIds != null && g.feedIds.size() > 0) {
                                    items = appContext.database.getFeedItemsByFeedGroup(g, 50L, pageSize + (pageIndex - 1) * 50L);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (!appContext.isAdFree) {
                    // Load-more spacing continues from the adapter's current count; a null batch
                    // passes through untouched.
                    insertPlaceholders(items, false, true);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded())
                    return;

                // No batch, or an empty one, ends paging.
                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {

                    adapter.appendItems(items);
                    loadedCount = adapter.getItemCount();
                    // A batch below 50 entries ends paging; the size counted includes any slots
                    // just inserted into it.
                    if (items.size() < 50) {
                        endReached = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }
    }

    /**
     * Collects the request id of each tracked download as a Long. downloadItem uses the feed item
     * id string as the request id, so these are feed item ids. A non-numeric id makes Long.valueOf
     * throw NumberFormatException to the caller.
     */
    public final List<Long> getDownloadIds() {
        List<Long> ids = new ArrayList<Long>();
        Map<Uri, Download> trackedDownloads = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
        for (Iterator<Map.Entry<Uri, Download>> i = trackedDownloads.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Uri, Download> entry = i.next();
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    ids.add(Long.valueOf(request.id));
                }
            }
        }

        return ids;
    }

    /**
     * Flips the star of the entry at position, fetched in onPreExecute, in both the object and the
     * database, then rebinds that item.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
            try {
                // Get feeditem;
                this.item = getFeedItem(position);
                if (this.item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A null entry (header or ad slot) does nothing.
                if (this.item == null) {
                    return null;
                }
                // Toggle IsStar
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.setFeedItemStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.setFeedItemStar(item.getFeedItemId(), true);

                    // Mark feeditem as unread if needed
                    if (appContext.settings.isMarkUnreadOnStar()) {
                        // Starring also marks the item unread when that setting is on; unstarring
                        // leaves read state alone.
                        item.setIsRead(false);
                        appContext.database.setFeedItemRead(item, false);
                    }
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded())
                return;

            scheduleStopRefreshing();

            // Rebinds only the toggled item rather than the whole list.
            adapter.updateItem(this.item);
        }

    }

    /**
     * Flips read state in the object and the database. After rebinding it refreshes the drawer
     * counts, since unread totals change.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
            try {
                // Get feeditem;
                this.item = getFeedItem(position);
                if (this.item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Toggle IsRead
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.setFeedItemRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.database.setFeedItemRead(item, true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (!isAdded())
                return;

            scheduleStopRefreshing();

            adapter.updateItem(this.item);

            // Update drawer badge
            mainActivity.updateDrawerCounts();

        }

    }

    /**
     * Toggles between played and not played using the enclosure position, and keeps read state in
     * step: played items are marked read and unplayed ones unread.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
            try {
                // Get feeditem;
                this.item = getFeedItem(position);
                if (this.item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Toggle played state
                if (this.item.getEnclosureCurrentPosition() != null && this.item.getEnclosureDuration() != null
                        && this.item.getEnclosureDuration() > 0 && this.item.getEnclosureDuration().equals(this.item.getEnclosureCurrentPosition())) {

                    // Mark as unread
                    if (this.item.getIsRead()) {
                        this.item.setIsRead(false);
                        appContext.database.setFeedItemRead(item, false);
                    }

                    // mark as not played if it is fully played
                    this.item.setEnclosureCurrentPosition(0);
                    // A fully played item (position equal to a positive duration, say both 300)
                    // goes back to 0, is saved right here, and is marked unread above.
                    appContext.database.setEnclosureCurrentPosition(this.item.getFeedItemId(), 0);

                } else {
                    // Not fully played with a known duration, say 300 with position 120: the
                    // position jumps to 300 and the item is marked read.
                    if (this.item.getEnclosureDuration() != null && this.item.getEnclosureDuration() != 0) {
                        // mark as played if duration exists

                        this.item.setEnclosureCurrentPosition(this.item.getEnclosureDuration());

                        // Mark as read
                        if (!this.item.getIsRead()) {
                            this.item.setIsRead(true);
                            appContext.database.setFeedItemRead(item, true);
                        }

                    } else if (this.item.getEnclosureCurrentPosition() != null && this.item.getEnclosureCurrentPosition() > 0) {
                        // mark as not played
                        this.item.setEnclosureCurrentPosition(0);

                        // Mark as unread
                        if (this.item.getIsRead()) {
                            // No duration but a position above 0, say 45: the position becomes 0
                            // and the item is marked unread.
                            this.item.setIsRead(false);
                            appContext.database.setFeedItemRead(item, false);
                        }
                    } else {
                        // mark as played if duration does not exist
                        this.item.setEnclosureCurrentPosition(1);

                        // No duration and no progress: position 1 marks it played, and the item is
                        // marked read.
                        if (!this.item.getIsRead()) {
                            this.item.setIsRead(true);
                            appContext.database.setFeedItemRead(item, true);
                        }
                    }

                    // Saves the position for the three branches that are not a full play.
                    appContext.database.setEnclosureCurrentPosition(this.item.getFeedItemId(), this.item.getEnclosureCurrentPosition());
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (!isAdded())
                return;

            scheduleStopRefreshing();

            adapter.updateItem(this.item);

            // Update drawer badge
            mainActivity.updateDrawerCounts();

        }

    }

    /**
     * Marks one item deleted (showUndo true) or restores it (showUndo false, from the undo
     * action); setFeedItemDeleted receives that same flag. Feeds whose metadata forbids deletion
     * are left untouched both ways.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem feedItem, boolean showUndo) {
            this.item = feedItem;
            this.showUndo = showUndo;
        }

        /**
         * Undo runs the same task with showUndo false, so the second run passes false to
         * setFeedItemDeleted and reloads instead of offering undo again.
         */
        private void onUndoClicked(View v) {
            new DeleteItemTask(item, false).execute(new Void[]{});
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Check if allow delete
                MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());

                // Do not mark as deleted if this feed is not allow to delete
                if (metadataFeed != null && metadataFeed.IsAllowDelete == false) {
                    // Feeds whose metadata forbids deletion skip the database write; the UI steps
                    // in onPostExecute still run.
                    return null;
                }

                appContext.database.setFeedItemDeleted(item, showUndo);

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded())
                return;

            // Do not reload item when using SHOW UNDO
            if (showUndo) {
                // Remove item from current adapter
                adapter.removeItem(item);
                // The item is also removed from the list that getItems returns.
                List<FeedItem> items = adapter.getItems();

                if (appContext.feedCache != null) {
                    if (items != null) {
                        items.remove(item);
                    }
                }

                // The snackbar reports one deletion for 6000 ms and offers undo through
                // onUndoClicked.
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                        "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, this::onUndoClicked);

                snackbar.show();

                mainActivity.refreshBannerAd();
            } else {

                // Reload items
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The undo path reloads after 500 ms so the restored item shows again.
                        reloadItems();
                    }
                }, 500);
            }

            // Both paths end the spinner and refresh the drawer counts.
            scheduleStopRefreshing();

            mainActivity.updateDrawerCounts();
        }
    }

    /**
     * Deletes many items at once. Given null, it queries up to 50,000 entries of the current list
     * and keeps those that may go: not starred, read when readOnly is set, and in a feed whose
     * metadata allows deletion. Given a list (from undo), it skips the query and passes that list
     * to setFeedItemsDeleted with showUndo.
     */
    public class DeleteItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> loadedItems;
        public int deletedCount = 0;
        public final boolean showUndo;
        public List<FeedItem> items;
        public boolean readOnly;
        public boolean hasItems;

        public DeleteItemsTask(List<FeedItem> items, boolean showUndo, boolean readOnly) {
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.readOnly = readOnly;
                this.hasItems = false;
            } else {
                this.items = items;
                this.readOnly = readOnly;
                this.hasItems = true;
            }
        }

        /**
         * Undo reuses the collected list with showUndo false and hasItems true, so the same items
         * are restored without a new query.
         */
        private void onUndoClicked(View v) {
            new DeleteItemsTask(items, false, this.readOnly).execute(new Void[]{});
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshing();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                if (!hasItems) {
                    // Get items
                    switch (displayType) {
                        case All:
                            // 50 * 1000 caps the query at 50,000 rows, so deletion covers far more
                            // than the loaded pages.
                            loadedItems = appContext.database.getFeedItems(50 * 1000, 0);
                            break;
                        case Download:
                            loadedItems = appContext.database.getFeedItemsByDownloads("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50 * 1000, 0);
                            break;
                        case Module:
                            loadedItems = appContext.database.getFeedItemsByModule(moduleId, 50 * 1000, 0);
                            break;
                        case Media:
                            loadedItems = appContext.database.getFeedItemsByModule(moduleId, 50 * 1000, 0);
                            break;
                        case Search:
                            loadedItems = appContext.database.searchFeedItems(searchTerm, 50 * 1000, 0);
                            break;
                        case FeedQuery:
                            loadedItems = appContext.feedCache.getFeedQueryItems(module, 50 * 1000, 0);
                            break;
                        case FeedGroup:
                            FeedGroup g = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                            if (g != null) {
                                if (g.feedIds != null && g.feedIds.size() > 0) {
                                    loadedItems = appContext.database.getFeedItemsByFeedGroup(g, 50 * 1000, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    for (FeedItem feedItem : loadedItems) {
                        // The readOnly flag is true for the delete-read menu entry. Items that
                        // are not yet read are skipped, so only read items are deleted.
                        if (readOnly && !feedItem.getIsRead()) {
                            continue;
                        }

                        // Starred items are never bulk-deleted.
                        if (feedItem.getIsStar()) {
                            continue;
                        }

                        // Check if allow delete
                        MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
                        // Do not mark as deleted if this feed is not allow to delete
                        if (metadataFeed != null && metadataFeed.IsAllowDelete == false) {
                            continue;
                        }

                        this.items.add(feedItem);
                    }
                }

                if (this.items != null) {
                    // deletedCount is whatever setFeedItemsDeleted reports, and it is shown in the
                    // snackbar.
                    deletedCount = appContext.database.setFeedItemsDeleted(this.items, showUndo);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded())
                    return;

                // With undo, the list reloads and a 6000 ms snackbar reports the count; the undo
                // run only reloads.
                if (showUndo) {
                    // Reload items
                    reloadItems();

                    scheduleStopRefreshing();

                    mainActivity.updateDrawerCounts();

                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                            deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, this::onUndoClicked);

                    snackbar.show();
                    mainActivity.refreshBannerAd();
                } else {

                    // Reload items
                    reloadItems();
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Marks items read by a rule that depends on the module type, then reloads and refreshes the
     * drawer counts.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {

                // A list without a module marks what it lists: the list of all articles every
                // article its query shows, a search the entries the adapter holds. Feed, Media and
                // FeedGroup modules are marked read as a whole by module id.
                if (module == null) {
                    appContext.database.markFeedItemsRead(displayType == Constants.DisplayType.All
                            ? appContext.database.getFeedItems(50 * 1000, 0) : adapter.getItems());
                } else if (module.getType().equals("Feed")
                        || module.getType().equals("Media")
                        || module.getType().equals("FeedGroup")) {
                    appContext.database.markModuleRead(moduleId);
                } else if (module.getType().equals("FeedQuery")) {
                    // A FeedQuery module is matched to its metadata module by Guid, then to the
                    // SQL entry with that module id. The first match's query is marked read and
                    // the task returns; with no match nothing is marked.
                    for (MetadataModuleFeedSql moduleFeedSql : appContext.metadata.MetadataModuleFeedSqls)
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == moduleFeedSql.ModuleId
                                    && metadataModule.Guid.equals(module.getGuid())) {

                                appContext.database.markReadByQuery(moduleFeedSql.Query);
                                return null;
                            }
                        }

                } else {
                    // Other module types mark only the entries the adapter holds, so items beyond
                    // the loaded pages stay unread.
                    List<FeedItem> items = adapter.getItems();
                    appContext.database.markFeedItemsRead(items);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded())
                return;

            // Reload items
            reloadItems();

            scheduleStopRefreshing();

            mainActivity.updateDrawerCounts();
        }
    }

    /**
     * Unsubscribes the module, runs the database clean-up, and pops the back stack to leave this
     * list. No spinner is shown.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        public UnsubscribeTask() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // Runs with the fragment's moduleId as it was when the task started.
            appContext.database.setModuleSubscribed(moduleId, false);
            appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded())
                return;

            // Return to the previous screen
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Finds the module that owns the tapped item's feed and opens it in the activity. Nothing
     * opens when the entry, its feed or the module cannot be found.
     */
    public class GoToChannelTask extends BackgroundTask<Void, Void, Void> {

        /**
         * Holds the looked-up module and shadows the fragment's module field inside this task.
         */
        public Module module;
        public final int position;

        public GoToChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshing();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                FeedItem feedItem = adapter.getItem(position);
                if (feedItem != null) {
                    if (feedItem.getFeed() != null) {

                        // The feed is taken from this fragment's feedsById, so the feed's module
                        // id comes from the last reload.
                        Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
                        if (feed != null) {
                            module = appContext.database.getModule(feed.getModuleId());
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded())
                    return;

                scheduleStopRefreshing();

                if (module != null) {
                    // Opens the owning module in the activity, passing its type, id and Guid.
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

}
