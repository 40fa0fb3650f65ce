/*
 * Shows a paged list of forum conversations for one module and hands a tapped conversation to the
 * host activity. Pages are fetched by LoadConversationsTask, which asks the forum manager for page
 * currentPage + 1. On success the task appends the rows to a single ConversationAdapter, advances
 * currentPage, and clears hasMore once a page comes back short. Scrolling to the last row starts
 * the next page when the previous task has finished. Refresh and a successful new-conversation
 * result both reset currentPage to -1 and hasMore to true before loading again.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.scifi.movies.spedjsulyjcjupw.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.common.BackgroundTask;
import app.common.IconTinter;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.data.forum.ForumModule;
import app.service.ForumService;
import app.util.ColorUtils;
import app.util.DateFormatter;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

public class ForumConversationBoxFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public ListView listView;
    public TextView emptyView;
    public ConversationAdapter adapter;
    public View footerView;
    public OnConversationSelectedListener listener;
    /**
     * Index of the last page loaded successfully; -1 means none yet, so the first request asks for
     * page 0.
     */
    public int currentPage = -1;
    /**
     * Rows requested per page; a page with fewer rows than this marks the end of the list.
     */
    public int pageSize = 20;
    /**
     * Cleared when a short page arrives, which removes the loading footer and stops
     * scroll-triggered loads.
     */
    public boolean hasMore = true;
    /**
     * Checked by the scroll listener before it starts a load, and reset after a successful load.
     */
    public boolean isLoading = false;
    public ForumModule forumModule = null;
    /**
     * The most recent load. The refresh path replaces it only when it is null or finished, and the
     * scroll path only when it is finished.
     */
    public LoadConversationsTask loadTask = null;

    /**
     * Implemented by the host activity, which receives the module id and the conversation id of a
     * tapped row.
     */
    public interface OnConversationSelectedListener {
        void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Leaves the progress bar GONE once its fade-out ends, so it stops taking layout space instead
     * of only being faded.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override // android.view.animation.Animation.AnimationListener
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override // android.view.animation.Animation.AnimationListener
        public void onAnimationRepeat(Animation animation) {
        }

        @Override // android.view.animation.Animation.AnimationListener
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Binds conversations to rows inflated from layoutResId, the dark or light card layout chosen
     * by the caller. getView does not use the resource passed to the superclass.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public ApplicationContext appContext;
        public List<Conversation> conversations;
        public LayoutInflater inflater;
        public int layoutResId;

        public ConversationAdapter(Context context, int resource, List<Conversation> list, int layoutResId) {
            super(context, resource, list);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            // This is the same list handed to the superclass, so rows appended through addAll are
            // the ones getView reads by position.
            this.conversations = list;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override // android.widget.ArrayAdapter, android.widget.Adapter
        public View getView(int position, View view, ViewGroup viewGroup) {
            DraweeController controller;
            try {
                ConversationViewHolder conversationViewHolder;
                // A recycled row already carries its holder in its tag, so the id lookups happen
                // only when a row is first inflated.
                if (view == null) {
                    view = this.inflater.inflate(this.layoutResId, null, false);
                    conversationViewHolder = new ConversationViewHolder();
                    conversationViewHolder.authorView = view.findViewById(R.id.conversationauthor);
                    conversationViewHolder.timeView = view.findViewById(R.id.conversationtime);
                    conversationViewHolder.titleView = view.findViewById(R.id.conversationtitle);
                    conversationViewHolder.contentView = view.findViewById(R.id.shortcontent);
                    conversationViewHolder.avatarView = view.findViewById(R.id.usericon);
                    view.setTag(conversationViewHolder);
                } else {
                    conversationViewHolder = (ConversationViewHolder) view.getTag();
                }
                Conversation conversation = this.conversations.get(position);
                String iconUrl = null;
                String userName = null;
                // userInfo is keyed by author name. Each entry maps "icon_url" to a string and
                // "username" to bytes, which are decoded with the platform default charset.
                if (conversation.userInfo != null) {
                    if (conversation.userInfo.containsKey(conversation.authorName)) {
                        HashMap hashMap = (HashMap) conversation.userInfo.get(conversation.authorName);
                        iconUrl = hashMap.containsKey("icon_url") ? (String) hashMap.get("icon_url") : null;
                        if (hashMap.containsKey("username")) {
                            userName = new String((byte[]) hashMap.get("username"));
                        }
                    }
                }
                    // An absent or empty icon URL falls back to the theme's bundled default
                    // avatar.
                    if (iconUrl == null || iconUrl.length() <= 0) {
                        if (this.appContext.themeManager.isDarkTheme()) {
                            conversationViewHolder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            conversationViewHolder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }
                    } else {
                        // Passing the old controller lets Fresco reuse it for the recycled view,
                        // and animated avatars play automatically.
                        controller = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(iconUrl)).setAutoPlayAnimations(true).setOldController(conversationViewHolder.avatarView.getController()).build();
                        conversationViewHolder.avatarView.setController(controller);
                    }
                // With no decoded username, the raw author name is shown.
                if (userName == null) {
                    userName = conversation.authorName;
                }
                conversationViewHolder.authorView.setText(userName);
                Date date = conversation.date;
                if (date != null) {
                    conversationViewHolder.timeView.setVisibility(View.VISIBLE);
                    Date now = new Date();
                    // Conversations from today show only a time and older ones a date, both in the
                    // device's default time zone.
                    if (DateFormatter.isSameDay(date, now)) {
                        conversationViewHolder.timeView.setText(DateFormatter.formatTime(this.appContext, date, TimeZone.getDefault()));
                    } else {
                        conversationViewHolder.timeView.setText(DateFormatter.formatDate(this.appContext, date, TimeZone.getDefault()));
                    }
                } else {
                    // A missing date leaves the time view visible but blank, so a recycled row
                    // does not keep an earlier row's time.
                    conversationViewHolder.timeView.setVisibility(View.VISIBLE);
                    conversationViewHolder.timeView.setText("");
                }
                if (this.appContext.themeManager.isDarkTheme()) {
                    conversationViewHolder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_title));
                    conversationViewHolder.timeView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                    conversationViewHolder.authorView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                    conversationViewHolder.contentView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    conversationViewHolder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_title));
                    conversationViewHolder.timeView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                    conversationViewHolder.authorView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                    conversationViewHolder.contentView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                }
                // Rows without a title collapse the title view instead of showing an empty line.
                if (conversation.title != null && conversation.title.length() > 0) {
                    conversationViewHolder.titleView.setVisibility(View.VISIBLE);
                    conversationViewHolder.titleView.setText(conversation.title);
                } else {
                    conversationViewHolder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Any binding error is logged, and the row is returned as far as it had been
                // filled.
                ErrorLogger.log(e);
            }
            return view;
        }
    }

    public class ConversationViewHolder {
        public TextView authorView;
        public SimpleDraweeView avatarView;
        public TextView contentView;
        public TextView timeView;
        public TextView titleView;
    }

    /**
     * Fetches one page off the main thread and applies it to the list on completion. The fragment
     * creates a new instance for each load.
     */
    public class LoadConversationsTask extends BackgroundTask<Void, Void, ForumService.AsyncResult<ConversationPage>> {
        public LoadConversationsTask() {
        }

        @Override // app.common.BackgroundTask
        public void onPreExecute() {
            // The empty message is hidden while loading so it does not show beside the progress
            // bar.
            ForumConversationBoxFragment.this.emptyView.setVisibility(View.GONE);
            ForumConversationBoxFragment.this.showProgressBar();
        }

        @Override // app.common.BackgroundTask
        public ForumService.AsyncResult<ConversationPage> doInBackground(Void... voidArr) {
            try {
                // Example: once page 0 has loaded, currentPage is 0, so this asks for page 1.
                // currentPage only moves forward in onPostExecute.
                int page = ForumConversationBoxFragment.this.currentPage + 1;
                return ForumConversationBoxFragment.this.appContext.forumManager.getConversations(ForumConversationBoxFragment.this.moduleId, page, ForumConversationBoxFragment.this.pageSize);
            } catch (Exception e) {
                ErrorLogger.log(e);
                // A thrown error becomes a null result, which onPostExecute treats as a failure.
                return null;
            }
        }

        @Override // app.common.BackgroundTask
        public void onProgressUpdate(Void... voidArr) {
        }

        @Override // app.common.BackgroundTask
        public void onPostExecute(ForumService.AsyncResult<ConversationPage> asyncResult) {
            // The result can arrive after the fragment is detached, when its views and getString
            // are unusable, so the result is dropped.
            if (!ForumConversationBoxFragment.this.isAdded()) {
                return;
            }
            // On failure the list is hidden, the empty message is shown and the server's message
            // is toasted, or the standard error text if the server sent none. currentPage is left
            // unchanged, so the next load asks for the same page.
            if (asyncResult == null || !asyncResult.success || asyncResult.data == null || asyncResult.data.conversations == null || asyncResult.data.conversations.size() < 0) {
                ForumConversationBoxFragment.this.listView.setVisibility(View.GONE);
                ForumConversationBoxFragment.this.emptyView.setVisibility(View.VISIBLE);
                String message = (asyncResult == null || asyncResult.message == null || asyncResult.message.length() <= 0) ? ForumConversationBoxFragment.this.getString(R.string.standard_error_message) : asyncResult.message;
                Toast.makeText(ForumConversationBoxFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                ForumConversationBoxFragment.this.fadeOutProgressBar();
                return;
            }
            // Example: the first success moves currentPage from -1 to 0.
            ForumConversationBoxFragment.this.currentPage++;
            // The first page builds the adapter from the returned list and picks the card layout
            // by theme; later pages are appended to that adapter.
            if (ForumConversationBoxFragment.this.adapter == null) {
                if (ForumConversationBoxFragment.this.appContext.themeManager.isDarkTheme()) {
                    ForumConversationBoxFragment.this.adapter = new ConversationAdapter(ForumConversationBoxFragment.this.appContext, R.layout.forum_conversation_box, asyncResult.data.conversations, R.layout.forum_conversation_box_card_dark);
                } else {
                    ForumConversationBoxFragment.this.adapter = new ConversationAdapter(ForumConversationBoxFragment.this.appContext, R.layout.forum_conversation_box, asyncResult.data.conversations, R.layout.forum_conversation_box_card_light);
                }
                ForumConversationBoxFragment.this.listView.setAdapter(ForumConversationBoxFragment.this.adapter);
            } else {
                ForumConversationBoxFragment.this.adapter.addAll(asyncResult.data.conversations);
                // The adapter can exist while the list has none, for example when the view was
                // rebuilt while a load was still running, so it is attached here.
                if (ForumConversationBoxFragment.this.listView.getAdapter() == null) {
                    ForumConversationBoxFragment.this.listView.setAdapter(ForumConversationBoxFragment.this.adapter);
                }
            }
            // Example: with pageSize 20, a page of 13 rows clears hasMore and removes the footer;
            // a full page of 20 leaves both in place.
            if (asyncResult.data.conversations.size() < ForumConversationBoxFragment.this.pageSize) {
                ForumConversationBoxFragment.this.hasMore = false;
            }
            if (!ForumConversationBoxFragment.this.hasMore) {
                ForumConversationBoxFragment.this.listView.removeFooterView(ForumConversationBoxFragment.this.footerView);
            }
            // Visibility follows the total rows across all loaded pages, not just this page.
            if (ForumConversationBoxFragment.this.adapter == null || ForumConversationBoxFragment.this.adapter.getCount() == 0) {
                ForumConversationBoxFragment.this.listView.setVisibility(View.GONE);
                ForumConversationBoxFragment.this.emptyView.setVisibility(View.VISIBLE);
            } else {
                ForumConversationBoxFragment.this.listView.setVisibility(View.VISIBLE);
                ForumConversationBoxFragment.this.emptyView.setVisibility(View.GONE);
            }
            // After the first page, the list is scrolled to the first row below the header.
            if (ForumConversationBoxFragment.this.currentPage == 0) {
                ForumConversationBoxFragment.this.listView.setSelectionAfterHeaderView();
            }
            ForumConversationBoxFragment.this.isLoading = false;
            ForumConversationBoxFragment.this.fadeOutProgressBar();
            ForumConversationBoxFragment.this.fadeOutProgressBar();
        }
    }

    /**
     * Reads the theme's actionBarSize in pixels, or -1 when the theme does not define it, and
     * recycles the typed array afterwards.
     */
    public int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        int[] iArr = {com.just.agentweb.R.attr.actionBarSize};
        TypedArray obtainStyledAttributes = getActivity().obtainStyledAttributes(typedValue.data, iArr);
        int height = obtainStyledAttributes.getDimensionPixelSize(0, -1);
        obtainStyledAttributes.recycle();
        return height;
    }

    /**
     * Fades the progress bar out and hides it when the animation ends; before the view exists
     * there is nothing to do.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // The list has a header view, so positions are shifted by one.
    public final void openConversation(int position) {
        // The chosen conversation is stored in the shared forum state before the host is notified
        // with the module and conversation ids.
        Conversation conversation = this.adapter.getItem(position - 1);
        this.appContext.forumState.selectedConversation = conversation;
        this.listener.onConversationSelected(Long.valueOf(this.moduleId), conversation.id);
    }

    public final void showProgressBar() {
        try {
            // If the view does not exist yet, the resulting failure is logged instead of thrown.
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        View view = getView();
        try {
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            // The module id comes from the "ARG_MODULE_ID" argument and selects the forum module
            // used for the sign-in check in the menu.
            this.moduleId = getArguments().getLong("ARG_MODULE_ID");
            this.forumModule = this.appContext.forumManager.getForumModule(this.moduleId);
            this.emptyView = view.findViewById(R.id.empty);
            this.emptyView.setVisibility(View.GONE);
            if (this.appContext.themeManager.isDarkTheme()) {
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            this.listView = view.findViewById(R.id.list);
            this.listView.setVisibility(View.GONE);
            // A blank, clickable header pushes the first row down by the action bar height plus
            // 2dp.
            View headerView = new View(getActivity());
            headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(this.appContext, 2.0f)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            this.listView.addHeaderView(headerView);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override // android.widget.AdapterView.OnItemClickListener
                public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                    // The loading footer row has no item, so a click on it does nothing.
                    if (adapterView.getItemAtPosition(position) == null) {
                        return;
                    }
                    ForumConversationBoxFragment.this.openConversation(position);
                }
            });
            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override // android.widget.AbsListView.OnScrollListener
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override // android.widget.AbsListView.OnScrollListener
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // A load is due when the last row, counting header and footer, is on screen,
                    // more pages remain and the list is not empty. Example: 22 rows, first visible
                    // 14 and 8 visible gives 14 + 8 = 22, so a load can start.
                    if (ForumConversationBoxFragment.this.hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !ForumConversationBoxFragment.this.isLoading) {
                        // Only a finished task is replaced, so scrolling during a load starts
                        // nothing; with no task at all, nothing starts here either.
                        if (ForumConversationBoxFragment.this.loadTask != null && ForumConversationBoxFragment.this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            ForumConversationBoxFragment.this.loadTask = new LoadConversationsTask();
                            ForumConversationBoxFragment.this.loadTask.execute();
                        }
                    }
                }
            });
            // The footer is added only while more pages remain, and onPostExecute removes it once
            // they run out.
            if (this.hasMore) {
                this.footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, this.listView, false);
                this.listView.addFooterView(this.footerView);
            }
            // On first creation this starts page 0. When the view is rebuilt after a finished
            // load, the kept adapter is reattached to the new list and visibility is set from its
            // row count. A load still running attaches the adapter itself in onPostExecute.
            if (this.loadTask == null) {
                this.loadTask = new LoadConversationsTask();
                this.loadTask.execute();
            } else if (this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                ConversationAdapter conversationAdapter = this.adapter;
                if (conversationAdapter == null) {
                    this.listView.setAdapter(conversationAdapter);
                    this.listView.setVisibility(View.GONE);
                    this.emptyView.setVisibility(View.VISIBLE);
                } else if (conversationAdapter.getCount() > 0) {
                    this.listView.setAdapter(conversationAdapter);
                    this.listView.setVisibility(View.VISIBLE);
                    this.emptyView.setVisibility(View.GONE);
                } else {
                    this.listView.setAdapter(conversationAdapter);
                    this.listView.setVisibility(View.GONE);
                    this.emptyView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 8 is the one used to open the new-conversation screen; a RESULT_FIRST_USER
        // reply reloads the list from page 0.
        if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
            if (this.adapter != null) {
                // Existing rows are cleared, and both the list and the empty view stay hidden
                // until the reload reports back.
                this.adapter.clear();
                this.adapter.notifyDataSetChanged();
                this.listView.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.GONE);
            }
            this.currentPage = -1;
            this.hasMore = true;
            this.loadTask = new LoadConversationsTask();
            this.loadTask.execute();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            this.listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Enables the refresh and new-conversation items built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);
            // An action bar colour that calls for a white foreground gets white icons. Any other
            // colour gets grey600.
            if (ColorUtils.getContrastColor(this.appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(this.appContext, refreshItem, com.just.agentweb.R.color.white);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(this.appContext, newConversationItem, com.just.agentweb.R.color.white);
                // Returning here skips the grey tinting below.
                return;
            }
            refreshItem.setIcon(R.drawable.refresh);
            IconTinter.tint(this.appContext, refreshItem, R.color.grey600);
            newConversationItem.setIcon(R.drawable.pencil_outline);
            IconTinter.tint(this.appContext, newConversationItem, R.color.grey600);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroy() {
        super.onDestroy();
    }

    @Override // androidx.fragment.app.Fragment
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_refresh) {
            // Refresh is ignored while a load is still running, so the page counter is not reset
            // under a task that will later increment it.
            if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                if (this.adapter != null) {
                    this.adapter.clear();
                    this.adapter.notifyDataSetChanged();
                    this.listView.setVisibility(View.GONE);
                    this.emptyView.setVisibility(View.GONE);
                }
                this.currentPage = -1;
                this.hasMore = true;
                this.loadTask = new LoadConversationsTask();
                this.loadTask.execute();
            }
        } else if (menuItem.getItemId() == R.id.menu_new_conversation) {
            // Sign-in is started without asking for a result, so returning from it does not reload
            // the list. Only the new-conversation screen uses request code 8, which
            // onActivityResult responds to.
            if (!this.forumModule.isSignedIn()) {
                Intent intent = new Intent(this.appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                this.appContext.startActivity(intent);
            } else {
                Intent newConversationIntent = new Intent(this.appContext, ForumNewConversationActivity.class);
                newConversationIntent.putExtra("ARG_MODULE_ID", moduleId);
                startActivityForResult(newConversationIntent, 8);
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override // androidx.fragment.app.Fragment
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh item is re-enabled every time the menu is prepared.
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
    }

    @Override // androidx.fragment.app.Fragment
    public void onStop() {
        super.onStop();
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
    }
}
