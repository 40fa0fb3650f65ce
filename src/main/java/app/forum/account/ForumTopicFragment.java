/*
 * Shows one forum module's topics as a paged, pull-to-refresh list. The source depends on the
 * display mode: one forum, subscribed topics and forums, participated, unread, timeline, started
 * or replied by a user, or search hits. onActivityCreated reads the arguments and starts
 * LoadTopicsTask, which fetches page pageIndex + 1 through appContext.forumManager in the
 * background and then appends ForumListItem rows to TopicAdapter. pageIndex, hasMore, loading and
 * loadTask are shared by that task, scroll paging, pull-to-refresh, the refresh menu and the
 * new-topic result. Each reload first sets pageIndex to -1 and hasMore to true.
 */
package app.forum.account;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.BackgroundTask;
import app.common.ColorAdjuster;
import app.common.IconTinter;
import app.config.Constants.ForumDisplayMode;
import app.config.Constants.ScreenType;
import app.data.forum.ForumInfo;
import app.data.forum.ForumListItem;
import app.data.forum.ForumListItem.ForumListItemType;
import app.data.forum.ForumModule;
import app.data.forum.TopicInfo;
import app.service.ForumService;
import app.service.ForumService.ActionResult;
import app.service.ForumService.AsyncResult;
import app.util.ColorUtils;
import app.util.DateFormatter;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.scifi.movies.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as its own search, close, refresh and scroll listener. onViewCreated, onActivityCreated and
 * most handlers read appContext, which onCreate sets, so the fragment relies on the framework
 * calling onCreate before them. The host activity must implement OnForumSelectedListener, and
 * onAttach enforces this.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Application object, set in onCreate. It gives access to forumManager, themeManager,
     * preferences, settings and the screen tracker used throughout the fragment.
     */
    public ApplicationContext appContext;
    /**
     * Created by the first successful load and kept across reloads. Reloads clear it and later
     * pages append to it, so a list position minus headerCount is an index into it.
     */
    public TopicAdapter adapter;
    /**
     * The current or last load. Pull-to-refresh, the refresh menu and scroll paging start a new
     * one only when this is null or FINISHED.
     */
    public LoadTopicsTask loadTask;
    /**
     * Loading row inflated in onActivityCreated while hasMore is true. LoadTopicsTask removes it
     * once hasMore turns false.
     */
    public View footerView;
    /**
     * Read from ARG_DISPLAY_MODE. It picks the forumManager query in LoadTopicsTask, and only
     * Browse shows the new-thread item and the floating button.
     */
    public ForumDisplayMode displayMode;
    /**
     * Used together with userId by the participated, started-by and replied-by queries.
     */
    public String userName;
    public String userId;
    /**
     * Set only when ARG_FORUM_ID is present. The Browse query and the new-topic screen take it.
     */
    public String forumId;
    /**
     * Query passed to searchTopics in Search mode.
     */
    public String searchQuery;

    /**
     * Cleared by a short page or by an unpaged mode, and set again when the list reloads from
     * page 0. It controls the footer and scroll paging.
     */
    public boolean hasMore = true;
    /**
     * True from a load's onPreExecute until its onPostExecute, so onScroll does not start another
     * page while one is in flight.
     */
    public boolean loading = false;

    /**
     * Index of the last page shown, with -1 meaning none yet. A load asks for pageIndex + 1, and
     * onPostExecute advances this only after a page with data arrives. So after pages 0 and 1 have
     * arrived, the next load asks for page 2.
     */
    public int pageIndex = -1;
    /**
     * 1 when a spacer header sits above the rows (under MainActivity or ForumSearchActivity), else
     * 0. Raw ListView positions minus this value give adapter positions.
     */
    public int headerCount;
    /**
     * Rows requested per page from each paged query. A load that returns fewer rows than this ends
     * scroll paging.
     */
    public int pageSize = 20;
    public int pageOffset = 0;

    /**
     * Pull-to-refresh container, found and configured in onViewCreated.
     */
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Main-thread handler that stops the refresh spinner one second after a pull.
     */
    public final Handler handler = new Handler();

    /**
     * Set in onCreateOptionsMenu and null until the options menu has been built, which is why
     * onQueryTextSubmit checks it.
     */
    public MenuItem searchMenuItem = null;

    /**
     * Found in onActivityCreated; its clicks open either sign-in or the new-topic screen.
     */
    public FloatingActionButton floatingActionButton;
    /**
     * Set by onCreateOptionsMenu to true only in Browse mode. Scroll events show or hide the
     * button only while this is true.
     */
    public boolean showFab = false;

    /**
     * Host activity cast in onCreate when it is a MainActivity, otherwise null. When null,
     * scrolling leaves the toolbar and the article loader alone.
     */
    public MainActivity mainActivity;
    /**
     * Blank header row that keeps the first list row below the toolbar.
     */
    public View headerSpacer;

    /**
     * Module state from forumManager, read for sign-in status, read-status support and guest
     * search permission.
     */
    public ForumModule forumModule;
    public Module module;

    /**
     * Module whose forums and topics are loaded. It is passed to every forumManager call and to
     * the screens this fragment opens.
     */
    public long moduleId;

    /**
     * Shown instead of listView when there are no rows. Each branch that shows one of the two
     * hides the other.
     */
    public TextView emptyView;
    public ObservableListView listView;

    /**
     * Action view of the search menu item, assigned only when the host is MainActivity.
     */
    public SearchView searchView;

    /**
     * Host activity cast in onAttach. It receives the ids of a tapped topic.
     */
    public OnForumSelectedListener listener;

    /**
     * Resolves actionBarSize from the host activity's theme in pixels, returning -1 when the theme
     * leaves it undefined. The TypedArray is recycled after the read. The header spacer and the
     * pull-to-refresh offset both build on this value.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = new int[] { com.just.agentweb.R.attr.actionBarSize };

        TypedArray a;
        a = getActivity().obtainStyledAttributes(tv.data, attrs);

        int ret = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return ret;
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Maps a ListView position, header included, to its on-screen child. Children are indexed from
     * the first visible position, so with first visible 5, position 7 is child 2. Rows scrolled
     * out of view give null, and errors are logged and also give null.
     */
    public final View getVisibleItemView(int position){
        View view = null;
        try {
            if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                view = listView.getChildAt(position - listView.getFirstVisiblePosition());
            }
        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
        return view;
    }

    /**
     * Makes the central spinner visible. Any error, such as the fragment having no view, is only
     * logged.
     */
    public final void showProgressBar(){
        try {

            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);

        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fades the spinner out, and HideProgressListener sets it GONE when the animation ends. The
     * getView null check matters because background tasks call this after finishing, when the view
     * may already be gone.
     */
    public final void fadeOutProgressBar(){
        try {

            if (getView() != null) {
                ProgressBar p = getView().findViewById(R.id.progress);
                Animation a = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                a.setAnimationListener(new HideProgressListener(p));
                p.startAnimation(a);
            }

        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }

    /**
     * UP hides the floating button and the toolbar, and DOWN shows them again. articleLoader is
     * paused or resumed only when the toolbar actually changes state, so each pause pairs with a
     * later resume.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (showFab) {
                if (!floatingActionButton.isHidden()) {
                    floatingActionButton.hide(true);
                }
            }
        }else if (scrollState == ScrollState.DOWN) {
            if (showFab) {
                if (floatingActionButton.isHidden()) {
                    floatingActionButton.show(true);
                }
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);

                    appContext.articleLoader.pause();
                }
            }else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);

                    appContext.articleLoader.resume();
                }

            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Renders two kinds of rows from one list. Subscribed-forum rows use a card layout picked by
     * theme at inflation, and topic rows use layoutResId. Each view keeps its subviews in a
     * ViewHolder stored as its tag.
     */
    public class TopicAdapter extends ArrayAdapter<ForumListItem>
    {
        public LayoutInflater inflater;
        public ApplicationContext appContext;
        public int layoutResId;

        /**
         * resource goes to ArrayAdapter, but getView inflates its own layouts, so only layoutResId
         * decides the topic row layout.
         */
        public TopicAdapter(Context context, int resource, List<ForumListItem> topics, int layoutResId) {
            super(context, resource, topics);
            this.appContext = (ApplicationContext)context.getApplicationContext();
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * One recycle pool per ForumListItemType, so ListView hands getView a convertView of the
         * same row kind and its tag holds the matching subviews. The ordinals returned by
         * getItemViewType must stay within 0 and 1.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ForumListItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Forum rows fill only forumIcon and forumNameText of the holder.
            if (getItemViewType(position) == ForumListItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder;

                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        }else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.forumIcon = convertView.findViewById(com.just.agentweb.R.id.icon);
                        holder.forumNameText = convertView.findViewById(com.just.agentweb.R.id.title);
                        convertView.setTag(holder);

                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);

                    holder.forumNameText.setText(item.forumName);

                    // Both colors are set on every bind because a recycled view keeps whatever the
                    // last row set. A forum is dimmed to the footer color only when read status is
                    // supported, the user is signed in and the forum has no new post. In every
                    // other case it uses the title color.
                    if (appContext.themeManager.isDarkTheme()) {
                        // dark mode
                        if ((forumModule.supportsReadStatus() && forumModule.isSignedIn())
                                && !item.newPost) {
                            holder.forumNameText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        }else {
                            holder.forumNameText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }


                    }else //light mode
                    {
                        if ((forumModule.supportsReadStatus() && forumModule.isSignedIn())
                                && !item.newPost) {
                            holder.forumNameText.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        }else {
                            holder.forumNameText.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }else {

                try {
                    final ViewHolder holder;

                    // The first bind of a new view looks up each subview once and keeps it in the
                    // holder, so later binds of that view skip findViewById.
                    if (convertView == null) {

                        convertView = inflater.inflate(this.layoutResId, null, false);

                        holder = new ViewHolder();

                        holder.titleText = convertView.findViewById(R.id.topictitle);
                        holder.replyCountText = convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = convertView.findViewById(R.id.reply_icon);
                        holder.breaker = convertView.findViewById(R.id.breaker);
                        holder.likeCountText = convertView.findViewById(R.id.like_num);
                        holder.likeIcon = convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = convertView.findViewById(R.id.breaker3);
                        holder.viewCountText = convertView.findViewById(R.id.view_num);
                        holder.viewIcon = convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);
                        holder.authorText = convertView.findViewById(R.id.topicauthor);
                        holder.shortContentText = convertView.findViewById(R.id.shortcontent);

                        holder.timeText = convertView.findViewById(R.id.topictime);
                        holder.avatarImage = convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = convertView.findViewById(R.id.topic_ann);
                        holder.closedIcon = convertView.findViewById(R.id.close);

                        holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleText = convertView.findViewById(R.id.forumtitle);

                        convertView.setTag(holder);
                    }else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);

                    // The title uses the same dimming rule as forum rows: footer color for a read
                    // topic when read status applies, otherwise title color.
                    if (appContext.themeManager.isDarkTheme()) {
                        // dark mode

                        if ((forumModule.supportsReadStatus() && forumModule.isSignedIn())
                                && !item.newPost) {
                            holder.titleText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        }else {
                            holder.titleText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }


                    }else //light mode
                    {
                        if ((forumModule.supportsReadStatus() && forumModule.isSignedIn())
                                && !item.newPost) {
                            holder.titleText.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        }else {
                            holder.titleText.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // Strike-through is added or cleared with a bit mask on every bind, because a
                    // recycled view may still carry the flag from a deleted topic.
                    if (item.deleted) {
                        holder.titleText.setPaintFlags(holder.titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }else {
                        holder.titleText.setPaintFlags(holder.titleText.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.titleText.setText(item.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        // dark mode
                        holder.authorText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCountText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCountText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCountText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.timeText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContentText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    }else //light mode
                    {
                        holder.authorText.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCountText.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCountText.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCountText.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.timeText.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContentText.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from authorName to authorDisplayName to
                    // authorUserName. When all three are null the text is emptied, so a recycled
                    // row never shows a previous author.
                    String name = item.authorName;
                    if (name == null) {
                        name = item.authorDisplayName;
                    }
                    if (name == null) {
                        name = item.authorUserName;
                    }
                    if (name == null) {
                        holder.authorText.setText("");
                    } else {
                        holder.authorText.setText(name);
                    }

                    // A counter of zero or less hides both its number and its icon. The like
                    // counter also hides its separator, breaker3.
                    if (item.viewCount > 0) {
                        holder.viewCountText.setText(String.valueOf(item.viewCount));
                        holder.viewCountText.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    }else {
                        holder.viewCountText.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCountText.setText(String.valueOf(item.replyCount));
                        holder.replyCountText.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    }else {
                        holder.replyCountText.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeCountText.setText(String.valueOf(item.likeCount));
                        holder.likeCountText.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    }else {
                        holder.likeCountText.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }


                    {
                        // The shown time is the last reply, else the post time. A time on today's
                        // date shows as a time of day and any other as a date, both in the
                        // device's default time zone.
                        Date replyDate = item.lastReplyTime;
                        if (replyDate == null) {
                            replyDate = item.postTime;
                        }
                        if (replyDate != null) {
                            holder.timeText.setVisibility(View.VISIBLE);
                            if (DateFormatter.isSameDay(replyDate, new Date())) {
                                holder.timeText.setText(DateFormatter.formatTime(appContext, replyDate, TimeZone.getDefault()));
                            }else {
                                holder.timeText.setText(DateFormatter.formatDate(appContext, replyDate, TimeZone.getDefault()));
                            }
                        }else {
                            holder.timeText.setVisibility(View.VISIBLE);
                            holder.timeText.setText("");
                        }

                        // A null or empty short content hides its text view entirely rather than
                        // leaving a blank line.
                        if (item.shortContent != null && item.shortContent.length() > 0) {
                            holder.shortContentText.setText(item.shortContent);
                            holder.shortContentText.setVisibility(View.VISIBLE);
                        }else {
                            holder.shortContentText.setVisibility(View.GONE);
                        }
                    }

                    // A non-empty avatarUrl is loaded by the drawee view from the parsed URI.
                    // Otherwise a default avatar matching the theme is set, so a recycled row
                    // drops the previous user's image.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl); // photo url
                        holder.avatarImage.setImageURI(uri);
                    }else if (appContext.themeManager.isDarkTheme()){
                        holder.avatarImage.setImageResource(R.drawable.default_avatar_dark);
                    }else{
                        holder.avatarImage.setImageResource(R.drawable.default_avatar_light);
                    }

                    // Closed, sticky and announcement markers each follow their own flag on every
                    // bind.
                    if (item.closed) {
                        holder.closedIcon.setVisibility(View.VISIBLE);
                    }else {
                        holder.closedIcon.setVisibility(View.GONE);
                    }

                    if (item.sticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    }else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.announcement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    }else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Both separators start hidden and come back from how many of the reply count,
                    // view count and time are visible. With all three visible both separators
                    // show, and with one or none both stay hidden.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);

                    int viewCount = 0;
                    if (holder.replyCountText.getVisibility() == View.VISIBLE) {
                        viewCount ++;
                    }

                    if (holder.viewCountText.getVisibility() == View.VISIBLE) {
                        viewCount ++;
                    }

                    if (holder.timeText.getVisibility() == View.VISIBLE) {
                        viewCount ++;
                    }

                    if (viewCount == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    }else if (viewCount == 2) {
                        if (holder.replyCountText.getVisibility() == View.VISIBLE && holder.viewCountText.getVisibility() == View.VISIBLE && holder.timeText.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        }else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // item.subscribed is flipped by SubscribeTask, so a notifyDataSetChanged after
                    // a failed subscription redraws this icon in its restored state.
                    if (item.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    }else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            return convertView;
        }
    }

    /**
     * Shared by both row kinds. Forum rows use forumIcon and forumNameText, and topic rows use the
     * other fields.
     */
    public class ViewHolder {
        public TextView titleText;
        public TextView authorText;
        public TextView replyCountText;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeCountText;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewCountText;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView avatarImage;
        public TextView shortContentText;
        public TextView timeText;

        public ImageView stickyIcon;
        public ImageView announcementIcon;

        public ImageView closedIcon;

        public RelativeLayout forumTitleLayout;
        public TextView forumTitleText;
        public TextView forumNameText;
        public ImageView forumIcon;
    }

    /**
     * Loads one page for the current display mode. doInBackground only fills the fields below.
     * onPostExecute reads them on the main thread, advances pageIndex and updates the adapter,
     * footer and view visibility. Every caller in this class creates a fresh task for each load.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {

        /**
         * The page's regular topics. On page 0 in Browse mode, stickies and announcements are
         * inserted at its front in onPostExecute.
         */
        public List<TopicInfo> topics;
        public List<TopicInfo> stickyTopics;
        public List<TopicInfo> announcementTopics;
        /**
         * Subscribed forums, fetched only on page 0 in Subscribed mode.
         */
        public List<ForumInfo> forums;
        /**
         * Changed only by the started-by and replied-by queries, whose result carries a success
         * flag and message. Every other mode leaves it true.
         */
        public boolean success = true;
        public String errorMessage;

        @Override
        public void onPreExecute() {
            loading = true;

            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {

            try {

                // Page to request. pageIndex itself is advanced only in onPostExecute, after the
                // page has arrived.
                int nextPageIndex = pageIndex + 1;


                // Load user info if not exists
                if (forumModule.config == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }
                // With no user loaded, the manager first signs in with the stored name and
                // password if it is not signed in, and then loads the user's info.
                if (forumModule.user == null) {
                    if (!appContext.forumManager.isSignedIn()) {
                        String name = appContext.preferences.getForumUserName(forumModule);
                        String password = appContext.preferences.getForumPassword(forumModule);

                        appContext.forumManager.signIn(name, password);
                    }
                    appContext.forumManager.loadUserInfo(moduleId);
                }

                // Browse page 0 also fetches the lists requested with the filters "TOP" and "ANN"
                // into stickyTopics and announcementTopics. Later pages request only the regular
                // list with an empty filter.
                if (displayMode == ForumDisplayMode.Browse) {

                    if (nextPageIndex == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, nextPageIndex, pageSize, "TOP");
                        announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, nextPageIndex, pageSize, "ANN");
                    }

                    topics = appContext.forumManager.getTopics(moduleId, forumId, nextPageIndex, pageSize, "");
                } else if (displayMode == ForumDisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, nextPageIndex, pageSize);

                    // Subscribed page 0 syncs the subscribed forums before reading them. They
                    // become forum rows above the topics.
                    if (nextPageIndex == 0) {
                        appContext.forumManager.syncSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                }else if (displayMode == ForumDisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, nextPageIndex, pageSize, userName, userId);
                }else if (displayMode == ForumDisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, nextPageIndex, pageSize);
                }else if (displayMode == ForumDisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, nextPageIndex, pageSize);
                }else if (displayMode == ForumDisplayMode.StartedBy) {
                    // Started-by and replied-by return one unpaged result, and a null result
                    // leaves topics null and success true. hasMore is cleared here, so scroll
                    // paging never asks for a second page in these modes.
                    AsyncResult result = appContext.forumManager.getStartedTopics(moduleId,  userName, userId);
                    if (result !=  null) {
                        topics = (List<TopicInfo>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                }else if (displayMode == ForumDisplayMode.RepliedBy) {
                    AsyncResult result = appContext.forumManager.getRepliedTopics(moduleId,  userName, userId);
                    if (result !=  null) {
                        topics = (List<TopicInfo>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                }else if (displayMode == ForumDisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, nextPageIndex, pageSize, searchQuery);
                }

            } catch (Exception ex) {
                // Any exception makes the result false, and onPostExecute then shows the standard
                // error message.
                ErrorLogger.log(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {

            try {
                // The load has ended, whatever its result, so scroll paging may start the next.
                loading = false;

                // Once detached the fragment has no views to update, so only loading is reset.
                if (!ForumTopicFragment.this.isAdded()) return;

                // A reported failure toasts the server's message when there is one. Existing rows
                // stay visible, and the empty view shows only when there are none.
                if (!success) {

                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    fadeOutProgressBar();
                }else if (result != null && result.booleanValue()) {

                    // No topics
                    if (topics == null && forums == null) {

                        // A load with neither topics nor forums counts as empty, and pageIndex is
                        // not advanced.
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgressBar();
                        return;
                    }

                    // Advanced only here, so stickies and announcements are inserted only with the
                    // first page that arrives.
                    pageIndex ++;

                    // Insert sticky and announcement topics
                    if (pageIndex == 0) {
                        // Each entry is inserted at index 0, which reverses its group, and
                        // announcements go in after stickies so they end up first. Example:
                        // stickies [A, B], announcements [C] and regular [D] give [C, B, A, D].
                        // Deleted entries are skipped.
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (TopicInfo info : stickyTopics) {
                                if (!info.deleted) {
                                    info.sticky = true;
                                    topics.add(0, info);
                                }
                            }
                        }

                        if (announcementTopics != null && announcementTopics.size() > 0) {
                            for (TopicInfo info : announcementTopics) {
                                if (!info.deleted) {
                                    info.announcement = true;
                                    topics.add(0, info);
                                }
                            }
                        }
                    }

                    // Forum rows are added before topic rows, so on page 0 of Subscribed mode the
                    // forums appear above the topics.
                    List<ForumListItem> items = new ArrayList<ForumListItem>();



                    // Handle subscribed forums
                    if (forums != null && forums.size() > 0) {
                        for (ForumInfo forum : forums) {
                            ForumListItem item = new ForumListItem();
                            item.type = ForumListItemType.Forum;
                            item.forumId = forum.id;
                            item.forumName = forum.name;
                            item.forumDescription = forum.description;
                            item.newPost = forum.newPost;
                            item.forumLogoUrl = forum.logoUrl;

                            items.add(item);
                        }

                    }

                    // Handle topics. Subscribed forums may come without topics, which then count
                    // as an empty page.
                    if (topics == null) {
                        topics = new ArrayList<TopicInfo>();
                    }
                    // Copies every field that the row views, context menu and share action read
                    // into a Topic-type ForumListItem.
                    for (TopicInfo topic : topics) {
                        ForumListItem item = new ForumListItem();
                        item.type = ForumListItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.sticky = topic.sticky;
                        item.announcement = topic.announcement;
                        item.closed = topic.closed;
                        item.deleted = topic.deleted;
                        item.replyCount = topic.replyCount;
                        item.newPost = topic.newPost;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.authorDisplayName = topic.authorDisplayName;
                        item.authorUserName = topic.authorUserName;
                        item.likeCount = topic.likeCount;
                        item.lastReplyTime = topic.lastReplyTime;
                        item.postTime = topic.postTime;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.subscribed = topic.subscribed;
                        item.topicForumName = topic.forumName;
                        item.authorId = topic.authorId;
                        item.approved = topic.approved;
                        item.canClose = topic.canClose;
                        item.canDelete = topic.canDelete;
                        item.canStick = topic.canStick;
                        item.canMove = topic.canMove;
                        item.prefix = topic.prefix;
                        items.add(item);
                    }

                    // The first page that arrives creates the adapter with the theme's topic card,
                    // and later pages append to it. After the view has been recreated the list may
                    // have no adapter yet, so the existing one is set again.
                    if (adapter == null) {

                        if (appContext.themeManager.isDarkTheme()) {
                            // dark mode
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                        }else {
                            // light
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // The size checked here includes any stickies and announcements inserted
                    // above. Example: with pageSize 20, a page of 12 topics clears hasMore and the
                    // footer is removed.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }

                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    // The adapter is checked rather than this page, so an empty later page keeps
                    // earlier rows on screen.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // On page 0 the list jumps to the first row below the header spacer.
                    if (pageIndex == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    fadeOutProgressBar();
                }else {
                    // Reached when doInBackground threw an exception.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    fadeOutProgressBar();
                }


            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * A view animation does not change the view's visibility by itself, so the bar is set GONE
     * when the fade ends to keep it hidden.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;
        public HideProgressListener(ProgressBar progressBar){
            this.progressBar = progressBar;
        }
        @Override
        public void onAnimationEnd(Animation p1) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation p1) {

        }

        @Override
        public void onAnimationStart(Animation p1) {

        }

    }
    /**
     * Opens a forum either as a topic list or as a browse screen. Both replace a frame in the
     * parent fragment's child manager and join the back stack, so Back returns to this list. A
     * forum that forumManager cannot find is ignored.
     */
    public void openForumScreen(Long moduleId , String forumId, String currentForumId) {
        try {

            ForumModule m = appContext.forumManager.getForumModule(moduleId);
            ForumInfo info = appContext.forumManager.getForum(moduleId, forumId);
            if (info == null) {
                return;
            }

            // Whether any forum of the module has this forum as its parent
            boolean hasSubForums = false;
            // The child search runs only for forums not marked subOnly, and any module forum whose
            // parentId equals forumId counts as a child.
            if (!info.subOnly) {
                for (ForumInfo fi : m.forums) {
                    if (fi.parentId.equals(forumId)) {
                        hasSubForums = true;
                        break;
                    }
                }
            }

            if ((!info.subOnly && !hasSubForums) || (currentForumId == forumId)) {
                // This branch builds a topic list in Browse mode with the argument keys that
                // onActivityCreated reads.
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
                fragment.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                ft.addToBackStack("ForumTopicFragment");

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }else {
                // ForumBrowseFragment takes its ids under ForumId and ModuleId, not under the ARG_
                // keys used above.
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);

                fragment.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        }catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    /**
     * position is an adapter index, already shifted by headerCount in the click handler.
     */
    public final void openForum(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            openForumScreen(moduleId, item.forumId, "-1");

        }catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes an adapter index. Missing and non-topic rows are ignored. The row is stored in
     * appContext.forumState.selectedItem before the host activity receives the module, forum and
     * topic ids.
     */
    public final void openTopic(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            if (item.type != ForumListItemType.Topic) {
                return;
            }
            appContext.forumState.selectedItem = item;
            listener.onForumSelected(moduleId, item.forumId, item.topicId);

        }catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes a raw list position. The visible row is found with it, while the adapter item and the
     * task use it minus headerCount. The icon is flipped at once, before the server call finishes.
     */
    public final void toggleSubscription(int position) {
        try {

            ForumListItem item = adapter.getItem(position - headerCount);
            if (item.subscribed) {
                ImageView subscribeIcon = getVisibleItemView(position).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            }else {
                ImageView subscribeIcon = getVisibleItemView(position).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }

            SubscribeTask task = new SubscribeTask(position - headerCount);
            task.execute();

        }catch (Exception ex) {
            ErrorLogger.log(ex);
        }catch (Error er){
            ErrorLogger.log(er);
        }
    }

    /**
     * Subscribes or unsubscribes one topic row on the server and undoes the local change when the
     * call fails.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ActionResult> {

        public int position;
        public ForumListItem topic;

        public SubscribeTask(int position) {
            this.position = position;
        }

        /**
         * A missing or non-topic row cancels the task before doInBackground runs.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showProgressBar();
            try {
                topic = adapter.getItem(position);
                if (topic == null) {
                    cancel(false);
                    return;
                }
                if (topic.type != ForumListItemType.Topic) {
                    cancel(false);
                    return;
                }
            }catch (Exception ex) {
                ErrorLogger.log(ex);
                return;
            }
        }

        @Override
        public ActionResult doInBackground(Void... params) {

            try {
                // The flag is flipped before the call, so the row already shows the new state. The
                // returned result reports the server's answer.
                if (topic.subscribed) {
                    topic.subscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);
                }else {
                    topic.subscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, topic.topicId);
                }
            }catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ActionResult result) {
            // The spinner fades out for success and failure alike. A failure toasts the server's
            // message when there is one, otherwise the standard error.
            fadeOutProgressBar();
            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
                // The flag and the icon were flipped before the call, so both go back.
                topic.subscribed = !topic.subscribed;
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * The refresh spinner stops after 1000 ms whether or not a load runs. A new load starts only
     * when none is running. In Subscribed mode the manager's subscribed data is reset first, and a
     * non-null adapter is cleared with both views hidden until the first page arrives.
     */
    @Override
    public void onRefresh() {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // stop refresh animation
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {

            if (displayMode == ForumDisplayMode.Subscribed) {
                appContext.forumManager.resetSubscribed(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // Back to "no page loaded", so the new task requests page 0 and again fetches
            // stickies, announcements or subscribed forums. Paging starts over with it.
            pageIndex = -1;
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Returning false keeps the SearchView's default close behavior.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Returning false leaves typing to the SearchView's default handling, so nothing happens here
     * until the query is submitted.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        return false;
    }

    /**
     * Hands the query to ForumSearchActivity and collapses the expanded search item. Returning
     * true marks the submit as handled, so the SearchView does not run its own search.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Takes an adapter index and ignores non-topic rows. The title is the subject, and the body is
     * the title, a blank line and the link built by ForumService, sent as plain text through a
     * chooser.
     */
    public final void shareTopic(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            if (item.type != ForumListItemType.Topic) {
                return;
            }

            String link = ForumService.buildShareLink(forumModule, item.topicId, item.title, item.forumId, item.announcement);
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_SUBJECT, item.title);
            i.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + link);
            i.setType("text/plain");
            startActivity(Intent.createChooser(i, getString(R.string.share)));
        }catch (Exception ex) {
            ErrorLogger.log(ex);
        }catch (Error er){
            ErrorLogger.log(er);
        }
    }

    /**
     * Attaches the host activity's searchable configuration when the search service is available,
     * and routes submit and close to this fragment. onCreateOptionsMenu calls it only under
     * MainActivity, right after assigning searchView.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());

                searchView.setSearchableInfo(searchableInfo);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        }catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Reads the arguments and builds the list's header, footer and listeners. It then starts the
     * first load, or, when loadTask already exists, puts the existing adapter back instead of
     * loading again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        try {
            Bundle args = getArguments();
            this.moduleId = args.getLong("ARG_MODULE_ID");
            this.userName = args.getString("ARG_USER_NAME");
            this.userId = args.getString("ARG_USER_ID");
            this.searchQuery = args.getString("ARG_SEARCH_QUERY");

            // The module record is read from the database and the forum state from forumManager,
            // both keyed by moduleId.
            module = appContext.database.getModule(moduleId);
            this.forumModule = appContext.forumManager.getForumModule(moduleId);

            displayMode = (ForumDisplayMode)args.getSerializable("ARG_DISPLAY_MODE");
            if (args.containsKey("ARG_FORUM_ID")) {
                this.forumId = args.getString("ARG_FORUM_ID");
            }

            View rootView = getView();
            this.emptyView = rootView.findViewById(R.id.empty);
            this.listView = rootView.findViewById(R.id.list);



            //Empty header for tool bar
            headerCount = 0;

            // The spacer's height is the action bar height plus padding + 4 dp, which is 54 dp
            // extra under MainActivity and 4 dp under the search activity. Its minimum height is
            // the action bar height alone.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity)
            {
                headerCount = 1;

                int padding = 0;

                if (getActivity() instanceof MainActivity) {
                    padding = 50;
                }

                headerSpacer = new View(getActivity());
                headerSpacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, padding + 4)));
                headerSpacer.setMinimumHeight(getActionBarHeight());
                headerSpacer.setClickable(true);
                listView.addHeaderView(headerSpacer);
            }


            listView.setScrollViewCallbacks(this);

            // floatingActionButton
            floatingActionButton = rootView.findViewById(R.id.float_action_button);

            // A theme color that fails to parse is only logged and the button keeps its default
            // colors. The pressed shade is the normal color adjusted by 0.2.
            try {
                floatingActionButton.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                floatingActionButton.setColorPressed(ColorAdjuster.adjust(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            }catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // onCreateOptionsMenu sets showFab from the display mode and then shows or hides the
            // button again.
            if (showFab) {
                floatingActionButton.setVisibility(View.VISIBLE);
                floatingActionButton.show(false);
            }else {
                floatingActionButton.setVisibility(View.GONE);
                floatingActionButton.hide(false);
            }
            // When not signed in, the button opens the sign-in screen. When signed in, it opens
            // the new-topic screen with request code 4, which onActivityResult matches to reload
            // the list.
            floatingActionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!forumModule.isSignedIn()) {
                        Intent intent = new Intent(appContext , ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    }else {
                        Intent intent = new Intent(appContext , ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both views stay hidden until a load decides which one to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Long presses on rows open the menu built in onCreateContextMenu.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                // dark mode
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            }else {// light mode
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // getItemAtPosition on the ListView counts the header, so it takes the raw
                    // position. The adapter lookups below take it minus headerCount. The loading
                    // footer row has no item, so a click on it does nothing.
                    if (parent.getItemAtPosition(position) == null) {
                        return;
                    }
                    if (((ForumListItem) parent.getItemAtPosition(position)).type == ForumListItemType.Forum) {
                        openForum(position - headerCount);
                    }else {
                        openTopic(position - headerCount);
                    }
                }
            });

            // Loads the next page when the last row, counting header and footer, comes into view.
            // Example: a header, 20 rows and a footer total 22, and first visible 15 with 7
            // visible reaches 22 and loads page 1. It needs hasMore, no load in flight and a
            // finished previous task.
            listView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    if (hasMore)
                    {
                        // what is the bottom item that is visible
                        int lastInScreen = firstVisibleItem + visibleItemCount;
                        // is the bottom item visible & not loading more already ? Load more !
                        if ((visibleItemCount > 0) && (totalItemCount > 0) && (lastInScreen == totalItemCount) && (!loading)) {
                            if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                loadTask = new LoadTopicsTask();
                                loadTask.execute();
                            }
                        }
                    }
                }
            });

            // The footer is added here, before the list gets its adapter. LoadTopicsTask removes
            // it once hasMore is false.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // An existing task means the fragment instance outlived its previous view, so a
            // finished task's adapter is put back instead of reloading. A task still running sets
            // the adapter itself in onPostExecute, because the list has none.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Request code 4 comes from the new-topic screen. RESULT_FIRST_USER reloads the list from page
     * 0 as a refresh does, but without checking for a running task.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4 && resultCode == Activity.RESULT_FIRST_USER) {

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            pageIndex = -1;
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Fails fast with a ClassCastException naming the activity when the host does not implement
     * OnForumSelectedListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnForumSelectedListener)activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
        }
    }

    /**
     * Returns false while this fragment is not visible to the user, leaving the selection to
     * another fragment. The subscribe toggle takes the raw menu position, while share takes it
     * minus headerCount.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (!getUserVisibleHint()) {
            return false;
        }

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                toggleSubscription(info.position);
                return true;
            }else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            }else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                return true;
            }else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            }else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            }
        }catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * setHasOptionsMenu lets this fragment add its own menu items. appContext is set here because
     * every later callback reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * The tapped row's title heads the menu. The subscribe toggle is hidden when the user is not
     * signed in.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {


        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            final ForumListItem item = adapter.getItem(info.position - headerCount);
            final String title = item.title;
            if (null != title) {
                menu.setHeaderTitle(title);
            }
            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);
            final MenuItem toggleSubscribeItem = menu.findItem(R.id.menu_toggle_subscribe);

            if (!forumModule.isSignedIn()) {
                toggleSubscribeItem.setVisible(false);
            }
        }catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Search shows only when the user is signed in or guest search is allowed, and then only under
     * MainActivity, where its SearchView is set up. The new-thread item and the floating button
     * appear only in Browse mode, and the subscribe toggle is always hidden in this menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);


        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {

            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.settings.getSearchMode() == 1) {

                searchMenuItem.setVisible(true);
            }

            if (!forumModule.isSignedIn() && !forumModule.isGuestSearchAllowed()) {
                searchMenuItem.setVisible(false);
            }else {
                searchMenuItem.setVisible(true);

                if (getActivity() instanceof MainActivity) {

                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();

                    searchMenuItem.setVisible(true);
                }else {
                    searchMenuItem.setVisible(false);
                }
            }

            final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            final MenuItem addThreadItem = menu.findItem(R.id.menu_new_thread);

            if (displayMode == ForumDisplayMode.Browse) {
                addThreadItem.setVisible(true);
                showFab = true;
            }else {
                addThreadItem.setVisible(false);
                showFab = false;
            }

            if (showFab) {
                floatingActionButton.show(false);
            }else {
                floatingActionButton.hide(false);
            }

            // Menu icons are tinted white when the contrast color of the action bar background is
            // white, and grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {

                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);
                addThreadItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, addThreadItem, com.just.agentweb.R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);

            }else {

                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshItem, R.color.grey600);

                addThreadItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, addThreadItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            final MenuItem toggleSubscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            toggleSubscribeItem.setVisible(false);

        }catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Inflates the card layout holding the list, the empty view, the spinner, the floating button
     * and the swipe container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.forum_topic_card, null);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * New-thread behaves like the floating button, with request code 4 for the result. Refresh
     * follows onRefresh's reload steps without the spinner timer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_new_thread)
        {
            if (!forumModule.isSignedIn()) {
                Intent intent = new Intent(appContext , ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            }else {
                Intent intent = new Intent(appContext , ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        }
        else if (id == R.id.menu_refresh)
        {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                if (displayMode == ForumDisplayMode.Subscribed) {
                    appContext.forumManager.resetSubscribed(moduleId);
                }

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                pageIndex = -1;
                hasMore = true;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Re-enables refresh each time the menu is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registers the screen with screenTracker. An app bar search field, when the host has one,
     * expands the search item on click and is shown only in search mode 2. The fragment's menu
     * items are made visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        appContext.screenTracker.setScreen(ScreenType.FeedArticleView);

        TextView searchLayout = getActivity().findViewById(R.id.app_bar_search);
        if (searchLayout != null) {
            searchLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.settings.getSearchMode() == 2) {
                searchLayout.setVisibility(View.VISIBLE);
            }else {
                searchLayout.setVisibility(View.GONE);
            }
        }
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets up pull-to-refresh with this fragment as the listener. The spinner's start and end
     * offsets are the dimension margins plus the action bar height plus 50 dp, so it appears below
     * the toolbar. Only the list and the empty view count as swipeable children.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // PullToRefresh view
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Pull to refresh color
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        // Pull to refresh progress offset
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int endTarget = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
        swipeRefreshLayout.setProgressViewOffset(false, progressBarStartMargin + endTarget, progressBarEndMargin + endTarget);

        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            // dark
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        }else {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }


    /**
     * Implemented by the host activity, which onAttach checks. It receives the module, forum and
     * topic ids of a tapped topic.
     */
    public interface OnForumSelectedListener {
        public void onForumSelected(Long moduleId, String forumId, String topicId);
    }

}
