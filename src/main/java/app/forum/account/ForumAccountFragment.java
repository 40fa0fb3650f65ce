/*
 * Shows a forum module's account screen as two cards: an account card whose rows depend on sign-in
 * state and on the features the module enables, and a forum card with people and statistics rows.
 * When the activity is created, the fragment reads the module id from its arguments, resolves the
 * shared session, hides both cards and runs LoadAccountTask. That task loads config, signs in with
 * saved credentials when needed and loads user info, then builds fresh cards, shows them and fades
 * out the progress bar. Row clicks open screens chosen by a row key string and pass the module id
 * along. Sign-out clears the user and saved credentials before running SignOutTask.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.scifi.movies.app.R;

import app.data.forum.ForumModule;
import app.common.BackgroundTask;
import app.common.IconTinter;
import app.util.ColorUtils;
import app.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is also the query and close listener for its search view; setupSearchView registers
 * it, so a submitted query ends up in onQueryTextSubmit.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated and passed as the ARG_MODULE_ID
     * extra to every screen this fragment opens.
     */
    public long moduleId;
    /**
     * Holds the most recent load; the refresh menu item checks its status so that a second load is
     * not started while one is still running.
     */
    public ForumAccountFragment.LoadAccountTask loadTask;
    /**
     * Assigned in onCreate; every later callback, both inner cards and both tasks read the theme,
     * preferences and forum manager through it.
     */
    public ApplicationContext appContext;

    public CardViewNative accountCard;
    public CardViewNative forumCard;

    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    /**
     * Shared by the cards and the tasks: LoadAccountTask fills its config and user, the sign-out
     * dialog clears its user, and each card reads its flags when it is built.
     */
    public ForumModule session;

    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false leaves typing to the search view's default handling; nothing is filtered
        // as the user types.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting a query opens the search screen with the module id and the query text.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", s);
        appContext.startActivity(intent);
        // Collapses the expanded search field so it is not still open when the user comes back;
        // returning true marks the submission as handled.
        if ((searchMenuItem != null) && (searchMenuItem.isActionViewExpanded())) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the search view carry out its default close behaviour.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is missing, so the arguments are expected to carry
        // ARG_MODULE_ID. The session below is looked up with this id.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");

        // Must be resolved before the load task runs and before the options menu reads
        // guest-search and sign-in state from it.
        session = appContext.forumManager.getForumModule(moduleId);

        // Both cards are found in the activity's view hierarchy. They stay hidden until the first
        // load's post step fills and shows them, so empty cards never appear.
        accountCard = getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        loadTask = new ForumAccountFragment.LoadAccountTask();
        loadTask.execute();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 111 triggers a reload; the new task rebuilds both cards from the
        // current session state.
        if (requestCode == 111)
        {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is never invoked, and the refresh
        // and search items would not appear.
        this.setHasOptionsMenu(true);
        // The cast requires the app's Application class to be ApplicationContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        // Any exception raised while configuring the items is logged, and the rest of the menu
        // setup is skipped.
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search is shown only when guests may search or the user is signed in, and only when
            // the host is MainActivity. In every other case the item is hidden.
            if ((session.isGuestSearchAllowed() || session.isSignedIn())
                    && getActivity() instanceof MainActivity) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
                // White icons when the action bar calls for a white foreground
                if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    IconTinter.tint(appContext, refreshMenuItem, com.just.agentweb.R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    IconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen by theme. It is inflated without a parent and not attached, because
        // the fragment manager adds the returned view itself.
        if (appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null, false);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh)
        {
            // A new load starts only when none has run yet or the last one has finished, so a tap
            // during a running load is ignored. The call then falls through to super, so the item
            // is not reported as consumed here.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new ForumAccountFragment.LoadAccountTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment's menu items visible again on every resume.
        setMenuVisibility(true);
    }

    /**
     * Returns early when the fragment has no view. The listener sets the bar to GONE at the end,
     * because a view animation does not change visibility and the bar would reappear once the fade
     * ends.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() == null)
                return;
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            anim.setAnimationListener(new ForumAccountFragment.ProgressHideListener(progressBar));
            progressBar.startAnimation(anim);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Called only from onCreateOptionsMenu, right after searchView has been taken from the menu
     * item; any failure is logged.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // The view starts as an icon and expands into a text field when tapped.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            // When no search service is available, searchable info is skipped; submissions still
            // reach this fragment through the listener set below.
            if (searchManager != null) {
                SearchableInfo searchInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchInfo);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * If the fragment has no view yet, the null dereference is caught and logged instead of
     * crashing.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Keeps a reference to the bar so the fade animation can hide it for good once it ends.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Shows the progress bar before the work starts. It brings config, sign-in and user info up to
     * date in doInBackground, then rebuilds both cards in onPostExecute.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Config is fetched only while the session has none, so a refresh after the first
                // load skips this step.
                if (session.config == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }

                // User info is fetched only while the session has no user, for example on first
                // load or after the sign-out dialog has cleared it.
                if (session.user == null) {
                    // When the manager reports no signed-in user, it tries to sign in with the
                    // user name and password saved in preferences for this module before loading
                    // user info.
                    if (!appContext.forumManager.isSignedIn()) {
                        String userName = appContext.preferences.getForumUserName(session);
                        String password = appContext.preferences.getForumPassword(session);
                        appContext.forumManager.signIn(userName, password);
                    }

                    appContext.forumManager.loadUserInfo(moduleId);
                }
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }

        @Override
        public void onPostExecute(final Boolean success) {
            // Stops when the fragment is no longer attached, because building the cards calls
            // getString, and that needs an attached fragment.
            if (!isAdded()) return;
            // A new card is built on each load so that initChildren and initCardHeader read the
            // session again.
            AccountCard accountCard = new AccountCard(appContext);
            accountCard.init();
            // The first load installs the card in the view. Later loads use replaceCard to swap it
            // in place.
            if (ForumAccountFragment.this.accountCard.getCard() == null) {
                ForumAccountFragment.this.accountCard.setCard(accountCard);
            } else {
                ForumAccountFragment.this.accountCard.replaceCard(accountCard);
            }
            ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);

            // Same pattern for the forum card, whose rows depend only on the module's feature
            // flags.
            ForumCard forumCard = new ForumCard(appContext);
            forumCard.init();
            if (ForumAccountFragment.this.forumCard.getCard() == null) {
                ForumAccountFragment.this.forumCard.setCard(forumCard);
            } else {
                ForumAccountFragment.this.forumCard.replaceCard(forumCard);
            }
            ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);

            // The fade starts only after both cards are visible, so the bar hides once the content
            // is in place.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Lists account actions for the current sign-in state. The header shows the user's name and
     * avatar when signed in, and a generic title with a default avatar otherwise.
     */
    public class AccountCard extends CardWithList {

        /**
         * Keeps the list built by the last initChildren call.
         */
        public List<CardWithList.ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // Rows are added in a fixed order. When signed out: SIGNIN, then SIGNUP if sign-up is
            // enabled. When signed in: MESSAGE and CONVERSATION if enabled, then PROFILE and
            // SIGNOUT. For example, a signed-in user with messages on and conversations off gets
            // three rows: MESSAGE, PROFILE, SIGNOUT.
            List<CardWithList.ListObject> elements = new ArrayList<CardWithList.ListObject>();

            if (!session.isSignedIn()) {
                AccountRowItem rowItem = new AccountRowItem(this);
                rowItem.title = getString(R.string.sign_in);
                // The click listener matches on this key string, so a key changed here must also
                // be changed in setupClickListener.
                rowItem.key = "SIGNIN";
                rowItem.iconRes = R.drawable.account_outline;
                elements.add(rowItem);
            }

            if (!session.isSignedIn() && session.isSignUpEnabled()) {
                AccountRowItem rowItem = new AccountRowItem(this);
                rowItem.title = getString(R.string.sign_up);
                rowItem.key = "SIGNUP";
                rowItem.iconRes = R.drawable.account_outline;
                elements.add(rowItem);
            }

            if (session.isSignedIn() && session.isMessageEnabled()) {
                AccountRowItem rowItem = new AccountRowItem(this);
                rowItem.title = getString(R.string.messages);
                rowItem.key = "MESSAGE";
                rowItem.iconRes = R.drawable.message_text_outline;
                elements.add(rowItem);
            }

            if (session.isSignedIn() && session.isConversationEnabled()) {
                AccountRowItem rowItem = new AccountRowItem(this);
                rowItem.title = getString(R.string.conversations);
                rowItem.key = "CONVERSATION";
                rowItem.iconRes = R.drawable.message_text_outline;
                elements.add(rowItem);
            }

            if (session.isSignedIn()) {
                AccountRowItem rowItem = new AccountRowItem(this);
                rowItem.title = getString(R.string.profile);
                rowItem.key = "PROFILE";
                rowItem.iconRes = R.drawable.account_outline;
                elements.add(rowItem);
            }

            if (session.isSignedIn()) {
                AccountRowItem rowItem = new AccountRowItem(this);
                rowItem.title = getString(R.string.sign_out);
                rowItem.key = "SIGNOUT";
                rowItem.iconRes = R.drawable.logout_variant;
                elements.add(rowItem);
            }

            this.items = elements;

            return elements;
        }

        @Override
        public void initCard() {

        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject dObj, View convertView, ViewGroup parent) {
            TextView labelView = convertView.findViewById(R.id.row_label);
            TextView valueView = convertView.findViewById(R.id.row_value);
            ImageView iconView = convertView.findViewById(com.just.agentweb.R.id.icon);

            AccountRowItem rowItem = (AccountRowItem) dObj;

            labelView.setText(rowItem.title);
            valueView.setText(rowItem.value);
            iconView.setImageResource(rowItem.iconRes);
            // The icon takes the value text's colour, so it follows the theme's text colour in
            // both light and dark layouts.
            iconView.setColorFilter(valueView.getCurrentTextColor());
            return convertView;
        }

        @Override
        public CardHeader initCardHeader() {
            AccountCardHeader cardHeader;

            cardHeader = new AccountCardHeader(getContext());
            // The user name becomes the title only when signed in and the name is not empty.
            // Otherwise the header shows the generic account label, and avatarUrl stays null,
            // which selects the default avatar.
            if (session.isSignedIn() && !TextUtils.isEmpty(session.user.userName)) {
                cardHeader.setTitle(session.user.userName);
                cardHeader.avatarUrl = session.user.avatarUrl;
            } else {
                cardHeader.setTitle(getString(R.string.account));
            }

            return cardHeader;
        }

        /**
         * A header with an avatar image and a title, bound to the shared header layout.
         */
        public class AccountCardHeader extends CardHeader {

            public String avatarUrl;

            public AccountCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView avatarView = view.findViewById(R.id.card_header_ico);
                    if (avatarView != null) {
                        try {
                            if (TextUtils.isEmpty(avatarUrl))
                            {
                                // No avatar URL: show the theme's default avatar
                                if (appContext.themeManager.isDarkTheme()) {
                                    avatarView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setAutoPlayAnimations(false).setOldController(avatarView.getController()).build());
                                } else {
                                    avatarView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setAutoPlayAnimations(false).setOldController(avatarView.getController()).build());
                                }
                            }
                            else
                            {
                                // Loads the avatar from the given URL. Passing the old controller
                                // lets the view reuse it, and autoplay off keeps animated images
                                // still.
                                avatarView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(avatarView.getController()).build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                    TextView titleView = view.findViewById(R.id.card_header_title);
                    if (titleView != null) {
                        // mTitle is the inherited field that setTitle filled in initCardHeader.
                        titleView.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * One account row. Its key selects the action, and each row registers its own click
         * handler when it is constructed.
         */
        public class AccountRowItem extends CardWithList.DefaultListObject {

            public String key;
            public int iconRes;
            public String title;
            public String value;

            public AccountRowItem(Card parentCard) {
                super(parentCard);

                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject dObj) {
                        AccountRowItem rowItem = (AccountRowItem) dObj;

                        // MESSAGE is tested in its own if. A MESSAGE key matches none of the
                        // branches that follow, so only the message screen opens.
                        if (rowItem.key.equals("MESSAGE")) {

                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                        if (rowItem.key.equals("CONVERSATION")) {

                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (rowItem.key.equals("SETTINGS")) {

                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (rowItem.key.equals("PEOPLE")) {

                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (rowItem.key.equals("PROFILE")) {
                            // The profile screen needs the user's name and id from the session, so
                            // nothing opens when signed out.
                            if (!session.isSignedIn()) {
                                return;
                            }

                            Intent intent = new Intent(appContext, ForumProfileActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            intent.putExtra("ARG_USER_NAME", session.user.userName);
                            intent.putExtra("ARG_USER_ID", session.user.userId);
                            appContext.startActivity(intent);
                        } else if (rowItem.key.equals("SIGNIN")) {
                            // Sign-in and sign-up are started through the host activity with
                            // request codes 3 and 7, so their results are delivered to the
                            // activity's onActivityResult.
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (rowItem.key.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (rowItem.key.equals("SIGNOUT")) {

                            // Asks for confirmation first; the no button has no listener and only
                            // dismisses the dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The user and saved credentials are cleared before
                                                    // anything reloads, so the next load finds no saved
                                                    // credentials to sign in with. The server sign-out
                                                    // then runs as a task, and the module is reloaded at
                                                    // once without waiting for it; the cast requires
                                                    // MainActivity as host.
                                                    session.user = null;
                                                    appContext.preferences.setForumUserName(session, null);
                                                    appContext.preferences.setForumPassword(session, null);
                                                    new SignOutTask().execute();
                                                    ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                                }
                                            })
                                    .setNegativeButton(getString(R.string.no),
                                            null)
                                    .show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Lists forum-wide features that do not depend on sign-in: people and statistics, each shown
     * only when the module enables it.
     */
    public class ForumCard extends CardWithList {

        public ForumCard(Context context) {
            super(context);
        }

        public List<CardWithList.ListObject> items;

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // Replaces items on every call and adds PEOPLE, then STATISTICS. With both features
            // disabled the card has an empty list.
            items = new ArrayList<CardWithList.ListObject>();

            if (session.isPeopleEnabled()) {
                ForumCard.ForumRowItem rowItem = new ForumCard.ForumRowItem(this);
                rowItem.title = getString(R.string.people);
                rowItem.key = "PEOPLE";
                rowItem.iconRes = R.drawable.account_outline;
                items.add(rowItem);
            }

            if (session.isStatisticsEnabled()) {
                ForumCard.ForumRowItem rowItem = new ForumCard.ForumRowItem(this);
                rowItem.title = getString(R.string.statistics);
                rowItem.key = "STATISTICS";
                rowItem.iconRes = R.drawable.label_variant_outline;
                items.add(rowItem);
            }

            return items;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject dObj, View convertView, ViewGroup parent) {
            TextView labelView = convertView.findViewById(R.id.row_label);
            TextView valueView = convertView.findViewById(R.id.row_value);
            ImageView iconView = convertView.findViewById(com.just.agentweb.R.id.icon);

            ForumCard.ForumRowItem rowItem = (ForumCard.ForumRowItem) dObj;

            labelView.setText(rowItem.title);
            valueView.setText(rowItem.value);
            iconView.setImageResource(rowItem.iconRes);
            iconView.setColorFilter(valueView.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void initCard() {

        }

        @Override
        public CardHeader initCardHeader() {
            ForumCard.ForumCardHeader cardHeader;

            cardHeader = new ForumCard.ForumCardHeader(getContext());
            // The title is always the fixed forum label.
            cardHeader.setTitle(getString(R.string.forum));
            return cardHeader;
        }

        public class ForumCardHeader extends CardHeader {

            public String avatarUrl;

            public ForumCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * Unlike the account header, this one hides the image view when there is no avatar URL
             * instead of showing a default image.
             */
            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView avatarView = view.findViewById(R.id.card_header_ico);
                    if (avatarView != null) {
                        if (!TextUtils.isEmpty(avatarUrl))
                        {
                            try {
                                avatarView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(avatarView.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                        else
                        {
                            avatarView.setVisibility(View.GONE);
                        }
                    }
                    TextView titleView = view.findViewById(R.id.card_header_title);
                    if (titleView != null) {
                        titleView.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * One forum row, keyed like AccountRowItem, with its own click handler.
         */
        public class ForumRowItem extends CardWithList.DefaultListObject {

            public String key;
            public int iconRes;
            public String title;
            public String value;

            public ForumRowItem(Card parentCard) {
                super(parentCard);

                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject dObj) {
                        ForumCard.ForumRowItem rowItem = (ForumCard.ForumRowItem) dObj;
                        // STATISTICS and PEOPLE each open their screen with the module id; any
                        // other key does nothing.
                        if (rowItem.key.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (rowItem.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Carries out the server-side part of signing out after the dialog has cleared local state.
     */
    public class SignOutTask extends BackgroundTask<Void, Void, Void> {

        public boolean changed;

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {
            // The manager's return value is stored in changed, and resetSession runs afterwards
            // whatever that value is.
            changed = appContext.forumManager.signOut(moduleId);
            appContext.forumManager.resetSession();
            return null;
        }

        @Override
        public void onPostExecute(final Void param) {
            try {
                // The post step only checks that the fragment is still attached; it makes no UI
                // changes.
                if (!isAdded())
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }
}
