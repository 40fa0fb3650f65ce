/*
 * Drives the forum screens end to end under Robolectric: each test opens MainActivity on a forum
 * tab, taps card rows, list items and menus, starts the activity each tap requested, and polls
 * until server-backed content appears. A single StandInServer is kept in a static field, started
 * once for the class, replaced before every test on the same port so each test sees the data under
 * SEED unchanged, and stopped after the class. waitFor is the one synchronisation point: it runs
 * queued main-looper work between checks of a condition. Helpers read screen state from view trees
 * (texts, rows) or adapters (titles, conversationTitles), and app.forumManager is called directly
 * to add server data or check it.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.scifi.movies.spedjsulyjcjupw.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.common.BackgroundTask;
import app.core.data.forum.Conversation;
import app.data.forum.ForumListItem;
import app.data.forum.ForumModule;
import stubs.server.StandInServer;

/** The forum screens (jobs C1-C6), driven from MainActivity against the stand-in forum server. */
@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {
    /**
     * Module id passed both to openModule and to getForumModule, so credentials stored by
     * storeCredentials land on the module the screens open.
     */
    private static final long FORUM = 9;
    /**
     * Relative path, so java.io.File resolves it against the test process's working directory.
     */
    private static final File SEED = new File("stubs/server/data");
    /**
     * Shared by all tests; restartServer swaps in a new instance before each one.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once per class; the port chosen here is reused by every later restart.
        server = StandInServer.startForApp(SEED);
    }

    /** Restarts the server on the app's port, so that each test starts from the seed (forum.json). */
    @Before
    public void restartServer() throws Exception {
        // The port is read before stop() and reused, because the app under test keeps talking to
        // that port.
        int port = server.getPort();
        // Stopping first frees the port for the new instance built on the next line.
        server.stop();
        server = new StandInServer(port, SEED);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // Stops whichever instance the last restartServer left running.
        server.stop();
    }

    /**
     * Polls a condition for at most 1000 rounds of looper idle plus a 10 ms sleep, so roughly ten
     * seconds plus idle time before giving up.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check after the loop, so a condition that became true on the final
        // round still passes, and a timeout fails here with an assertion instead of silently
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Writes the user name and password into the app preferences for the forum module before a
     * screen is opened, so the account screens start out signed in without going through the
     * sign-in activity.
     */
    private static void storeCredentials(String user, String password) {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        ForumModule module = app.forumManager.getForumModule(FORUM);
        app.preferences.setForumUserName(module, user);
        app.preferences.setForumPassword(module, password);
    }

    /** Starts the app and opens the Forum module on the given tab (0 browse ... 5 account). */
    private static MainActivity openForum(int tab) {
        // setup() takes the activity through create, start and resume, so its views and home
        // fragment exist before openModule.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openModule("Forum", FORUM, "mod-forum", false, false);
        // Runs the queued fragment transaction from openModule so the tab layout can be found on
        // the next line.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // getTabAt returns null for an index past the last tab, which would fail here with a
        // NullPointerException.
        tabs.getTabAt(tab).select();
        // Lets the selected tab's fragment attach and start its first load.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Builds the activity a tap asked for, after checking that the captured intent targets exactly
     * that class.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails early when a tap opened a different screen; an intent without a component would
        // throw here instead.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of the TextViews with the given id under a view. */
    private static List<String> texts(View view, int id) {
        List<String> out = new ArrayList<>();
        // Walks the tree depth first, parent before children, so the returned texts follow the
        // views' child order; a matching id on a view that is not a TextView adds nothing.
        if (view.getId() == id && view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return out;
    }

    private static List<String> rows(Activity activity, int card) {
        // Labels of a card's rows in child order, e.g. ["Sign in", "Sign up"] on the signed-out
        // account card.
        return texts(activity.findViewById(card), R.id.row_label);
    }

    /** Taps the card row whose label is the given text. */
    private static void tapRow(Activity activity, int card, String label) {
        View row = activity.findViewById(card);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects every view under the card whose text contains the label,
        // ignoring case; the first match is used.
        row.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        // Runs what the click posted, such as a started activity or a shown dialog, before the
        // caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ForumTopicFragment topics(Fragment root) {
        // The topic list is a child fragment of the content frame's root fragment; null until that
        // root has added it, and null again after Back pops it.
        return (ForumTopicFragment) root.getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
    }

    private static List<String> titles(ForumTopicFragment f) {
        List<String> out = new ArrayList<>();
        // Yields an empty list while the adapter is still null, so waitFor can poll before the
        // first page arrives.
        for (int i = 0; f.adapter != null && i < f.adapter.getCount(); i++) out.add(f.adapter.getItem(i).title);
        return out;
    }

    private static List<String> conversationTitles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only Conversation items count, so a loading row at the end of the list is left out
            // of sizes such as 20 and 21.
            if (list.getAdapter().getItem(i) instanceof Conversation) out.add(((Conversation) list.getAdapter().getItem(i)).title);
        }
        return out;
    }

    /**
     * Signs in through stored credentials and the account tab; returns once the card shows "Sign
     * out", meaning the sign-in with the server completed.
     */
    private static MainActivity signedInAccount() throws InterruptedException {
        storeCredentials("alice", "secret1");
        MainActivity activity = openForum(5);
        waitFor(() -> rows(activity, R.id.card_account).contains("Sign out"));
        return activity;
    }

    @Test
    public void signInShowsTheSignedInAccountRowsAndSignOutAsksThenShowsSignInAgain() throws Exception {
        // Tab 5 is the account tab.
        MainActivity activity = openForum(5);
        waitFor(() -> rows(activity, R.id.card_account).contains("Sign in"));
        // Signed out, the account card offers only sign-in and sign-up, while the forum card shows
        // the same two rows either way.
        assertEquals(List.of("Sign in", "Sign up"), rows(activity, R.id.card_account));
        assertEquals(List.of("People", "Statistics"), rows(activity, R.id.card_forum));

        tapRow(activity, R.id.card_account, "Sign in");
        // The tap starts sign-in for a result; the captured intent is needed again below to
        // deliver that result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumSignInActivity signIn = start(ForumSignInActivity.class, request);
        signIn.userNameField.setText("alice");
        signIn.passwordField.setText("secret1");
        signIn.signInButton.performClick();
        // The sign-in activity finishes itself only after the server accepted the credentials.
        waitFor(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

        // Robolectric does not carry the result from the separately built sign-in activity back to
        // MainActivity, so the test delivers it by hand with the same request intent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> rows(activity, R.id.card_account).contains("Sign out"));
        // Signed in, the card swaps to the member rows and its header shows the user name.
        assertEquals(List.of("Messages", "Conversations", "Profile", "Sign out"), rows(activity, R.id.card_account));
        assertEquals(List.of("alice"), texts(activity.findViewById(R.id.card_account), R.id.card_header_title));

        tapRow(activity, R.id.card_account, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-out happens only after the confirmation dialog's positive button; the card then
        // returns to the two signed-out rows.
        waitFor(() -> rows(activity, R.id.card_account).contains("Sign in"));
        assertEquals(List.of("Sign in", "Sign up"), rows(activity, R.id.card_account));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        MainActivity activity = openForum(5);
        waitFor(() -> rows(activity, R.id.card_account).contains("Sign in"));
        tapRow(activity, R.id.card_account, "Sign in");
        ForumSignInActivity signIn = start(ForumSignInActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent);
        signIn.userNameField.setText("alice");
        signIn.passwordField.setText("wrong");
        signIn.signInButton.performClick();
        // Rejected credentials surface as a toast; the test waits for any toast, then checks its
        // text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        // The activity must stay open so the user can retry.
        assertTrue(!signIn.isFinishing());
    }

    @Test
    public void theTimelineLoadsItsNextPageAtTheEndOfTheListAlsoAfterARefresh() throws Exception {
        // Tab 4 is the timeline tab.
        MainActivity activity = openForum(4);
        // The tab's root fragment is looked up by tag; the topic list lives inside it.
        Fragment root = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        waitFor(() -> topics(root) != null && !titles(topics(root)).isEmpty());
        // The first page holds 20 topics.
        assertEquals(20, titles(topics(root)).size());
        ListView list = topics(root).listView;
        // The footer sits at the last adapter position, count minus one.
        list.performItemClick(topics(root).footerView, list.getCount() - 1, 0); // the loading row opens nothing
        // Selecting the last row scrolls to the end, which is what triggers loading the next page.
        list.setSelection(list.getCount() - 1);
        // Waits also for the load task to finish, so the refresh below does not overlap a page
        // load still running.
        waitFor(() -> titles(topics(root)).size() == 21 && topics(root).loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);

        // the seed's 21 topics end on the second page; a refresh starts paging over
        topics(root).onRefresh();
        // After the refresh only the first page of 20 is shown again.
        waitFor(() -> titles(topics(root)).size() == 20 && topics(root).loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // Scrolling to the end once more must fetch page two again, giving 21.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> titles(topics(root)).size() == 21);
    }

    @Test
    public void browseReachesAForumsTopicsWithStickyOnesFirst() throws Exception {
        // Tab 0 is the browse tab.
        MainActivity activity = openForum(0);
        Fragment root = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        ListView forums = activity.findViewById(R.id.list);
        // The top level lists two forums.
        waitFor(() -> forums.getAdapter() != null && forums.getAdapter().getCount() == 2);
        assertEquals("Movies", forums.getAdapter().getItem(0));
        // A null view is passed; the item-click listener is expected to work from the position
        // alone.
        forums.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Opening a forum shows its subforums in the root's ForumBrowseFragment, whose own list is
        // read here.
        ListView subForums = root.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment").getView().findViewById(R.id.list);
        waitFor(() -> subForums.getAdapter() != null && subForums.getAdapter().getCount() == 3);
        assertEquals("Sci-Fi Classics", subForums.getAdapter().getItem(0));
        subForums.performItemClick(null, 0, 0);
        // More than three topics are awaited so that the four rows read below exist.
        waitFor(() -> topics(root) != null && titles(topics(root)).size() > 3);

        List<ForumListItem> items = new ArrayList<>();
        // The first four adapter rows are read in order to check the ordering rule.
        for (int i = 0; i < 4; i++) items.add(topics(root).adapter.getItem(i));
        assertTrue(items.get(0).announcement);
        assertTrue(items.get(1).sticky && items.get(2).sticky);
        // Expected order: one announcement, two sticky topics, then ordinary topics.
        assertTrue(!items.get(3).sticky && !items.get(3).announcement);
        // The whole subforum holds 11 topics.
        assertEquals(11, titles(topics(root)).size());

        // each status and count icon of a row has its own drawable
        View row = topics(root).listView.getChildAt(topics(root).headerCount);
        Set<Drawable.ConstantState> icons = new HashSet<>();
        for (int id : new int[] {R.id.topic_ann, R.id.topic_sticky, R.id.close, R.id.subscribe_icon, R.id.reply_icon, R.id.view_icon, R.id.like_icon}) {
            // Drawables are compared by ConstantState, so two icons sharing one resource would
            // collapse into one set entry.
            icons.add(((ImageView) row.findViewById(id)).getDrawable().getConstantState());
        }
        // Seven distinct states mean none of the seven icons reuses another's drawable.
        assertEquals(7, icons.size());

        // Back pops the topic list and leaves the subforum list showing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(topics(root) == null);
        assertEquals("Sci-Fi Classics", ((ListView) root.getChildFragmentManager()
                .findFragmentByTag("ForumBrowseFragment").getView().findViewById(R.id.list)).getAdapter().getItem(0));
    }

    @Test
    public void subscribeFromTheLongPressMenuAddsTheTopicToSubscribed() throws Exception {
        // Signs in through stored credentials, since subscribing needs a member account.
        storeCredentials("dave", "orbit77");
        MainActivity activity = openForum(4);
        Fragment root = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        waitFor(() -> topics(root) != null && !titles(topics(root)).isEmpty());
        ForumTopicFragment timeline = topics(root);
        // The title is kept to find the same topic later in the subscribed tab and on the server.
        String title = timeline.adapter.getItem(0).title;
        toggleSubscription(timeline, 0);
        // The local flag on the row's item flips first; the server check follows separately.
        waitFor(() -> timeline.adapter.getItem(0).subscribed);
        waitFor(() -> subscribedOnServer(title)); // the server has recorded it

        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The root fragment is looked up again, because after the tab switch the tag names the
        // subscribed tab's root.
        Fragment subscribedRoot = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        waitFor(() -> topics(subscribedRoot) != null && titles(topics(subscribedRoot)).contains(title));
        ForumTopicFragment subscribed = topics(subscribedRoot);
        // The topic's position in this list is found by title, since its index here need not be 0.
        toggleSubscription(subscribed, titles(subscribed).indexOf(title));
        // Toggling again from the subscribed tab must remove the subscription on the server.
        waitFor(() -> !subscribedOnServer(title));
    }

    /** Long-presses the topic's row and picks "Subscribe / unsubscribe" from the context menu the app creates. */
    private static void toggleSubscription(ForumTopicFragment list, int index) {
        // getChildAt counts only rows on screen, so the adapter index is shifted by the headers
        // and the first visible position, e.g. 1 header, index 0, first visible 0 gives child 1;
        // performLongClick must report the press handled.
        assertTrue(list.listView.getChildAt(list.headerCount + index - list.listView.getFirstVisiblePosition()).performLongClick());
        // The context menu is shown as an alert dialog; its list holds the menu entries.
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Subscribe / unsubscribe".equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Asks the server directly, through forumManager, whether the title is among the first 20
     * subscribed topics.
     */
    private static boolean subscribedOnServer(String title) {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        try {
            return app.forumManager.getSubscribedTopics(FORUM, 0, 20).stream().anyMatch(t -> t.title.equals(title));
        } catch (java.io.IOException e) {
            // Wraps the checked IOException so the method can be called from a BooleanSupplier
            // lambda in waitFor.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void statisticsShowsTheCounts() throws Exception {
        MainActivity activity = openForum(5);
        waitFor(() -> rows(activity, R.id.card_forum).contains("Statistics"));
        tapRow(activity, R.id.card_forum, "Statistics");
        // Statistics is started without a result, so its intent is taken from the application's
        // started activities.
        ForumStatisticsActivity stats = start(ForumStatisticsActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The statistics card stays empty until the server's counts have been loaded.
        waitFor(() -> !rows(stats, R.id.card_statistics_stats).isEmpty());
        // Six rows in a fixed order.
        assertEquals(List.of("Topics", "Posts", "Members", "Active members", "Online", "Guests online"), rows(stats, R.id.card_statistics_stats));
        // the seed's 21 topics, 35 posts, 4 members, 3 of whom posted
        assertEquals(List.of("21", "35", "4", "3"), texts(stats.findViewById(R.id.card_statistics_stats), R.id.row_value).subList(0, 4));
        // Tapping a row toasts its value, so the toast must match the Posts value at index 1.
        tapRow(stats, R.id.card_statistics_stats, "Posts");
        assertEquals(texts(stats.findViewById(R.id.card_statistics_stats), R.id.row_value).get(1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conversationsListAndANewConversationAppearsAfterSending() throws Exception {
        MainActivity activity = signedInAccount();
        tapRow(activity, R.id.card_account, "Conversations");
        // The conversation list opens without a result, so its intent is taken from the
        // application.
        ForumConversationActivity box = start(ForumConversationActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView list = box.findViewById(R.id.list);
        // The list is awaited both attached and visible, as it is revealed once loading completes.
        waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        // A conversation alice has in the seed data.
        assertTrue(conversationTitles(list).contains("Movie night plans"));

        shadowOf(box).clickMenuItem(R.id.menu_new_conversation);
        // The new-conversation screen is started for a result, which the list screen uses to
        // reload.
        Intent request = shadowOf(box).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity compose = start(ForumNewConversationActivity.class, request);
        compose.recipientsField.setText("bob");
        compose.titleField.setText("Sequel marathon");
        compose.messageField.setText("Who is in?");
        ((ViewGroup) compose.content).getChildAt(3).performClick();
        waitFor(compose::isFinishing);
        // The compose screen's actual result code is passed back, so the list reloads only as the
        // app would.
        shadowOf(box).receiveResult(request, shadowOf(compose).getResultCode(), null);
        waitFor(() -> conversationTitles(list).contains("Sequel marathon"));
        shadowOf(box).clickMenuItem(android.R.id.home);
        // The home button in the action bar closes the conversation list.
        assertTrue(box.isFinishing());
    }

    @Test
    public void conversationsIgnoreATapOnTheLoadingRowAndPageOnAfterARefresh() throws Exception {
        MainActivity activity = signedInAccount();
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // alice's 2 conversations in the seed and 19 more: a full first page and one on the second
        for (int i = 0; i < 19; i++) {
            // Created straight through forumManager before the list screen opens, so the first
            // load already sees all 21.
            app.forumManager.newConversation(FORUM, List.of("bob"), "Watch party " + i, "Who is in?");
        }
        tapRow(activity, R.id.card_account, "Conversations");
        ForumConversationActivity box = start(ForumConversationActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView list = box.findViewById(R.id.list);
        // Only 20 show at first: one full page.
        waitFor(() -> list.getAdapter() != null && conversationTitles(list).size() == 20);
        list.performItemClick(null, list.getCount() - 1, 0); // the loading row opens nothing
        // Scrolling to the end loads the second page, adding the 21st.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> conversationTitles(list).size() == 21);

        // The refresh menu item reloads from page one, dropping back to 20 before paging on again.
        shadowOf(box).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> conversationTitles(list).size() == 20);
        list.setSelection(list.getCount() - 1);
        waitFor(() -> conversationTitles(list).size() == 21);
    }

    @Test
    public void searchFromTheAccountMenuListsTheMatchingTopics() throws Exception {
        MainActivity activity = openForum(5);
        waitFor(() -> rows(activity, R.id.card_account).contains("Sign in"));
        ((ForumAccountFragment) activity.getCurrentFragment()).onQueryTextSubmit("Alien");
        ForumSearchActivity search = start(ForumSearchActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The search screen hosts its results in a ForumTopicFragment in its frame.
        ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(R.id.forum_activity_frame);
        waitFor(() -> !titles(results).isEmpty());
        // Exactly one seed topic matches "Alien".
        assertEquals(List.of("Alien: horror or sci-fi?"), titles(results));
    }

    @Test
    public void theAccountRowsOpenMessagesProfileAndPeople() throws Exception {
        MainActivity activity = signedInAccount();
        tapRow(activity, R.id.card_account, "Messages");
        ForumMessageActivity messages = start(ForumMessageActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The messages screen must fill its list from the server.
        waitFor(() -> messages.listView.getAdapter() != null && messages.listView.getAdapter().getCount() > 0);

        tapRow(activity, R.id.card_account, "Profile");
        ForumProfileActivity profile = start(ForumProfileActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The profile text begins with the user's display name once the profile has loaded.
        waitFor(() -> profile.profileText.getText().toString().startsWith("Alice Walker"));
        List<List<String>> lists = new ArrayList<>();
        // Each profile button is found by its text among the content's direct children and opens a
        // search screen listing that user's topics.
        for (String button : new String[]{"Topics started", "Replies"}) {
            for (int i = 0; i < ((ViewGroup) profile.content).getChildCount(); i++) {
                View child = ((ViewGroup) profile.content).getChildAt(i);
                if (child instanceof android.widget.Button && button.equals(((android.widget.Button) child).getText().toString())) child.performClick();
            }
            // The search screen is started from the profile activity, so its intent is read from
            // the profile's shadow.
            ForumSearchActivity userTopics = start(ForumSearchActivity.class, shadowOf(profile).getNextStartedActivity());
            ForumTopicFragment list = (ForumTopicFragment) userTopics.getSupportFragmentManager().findFragmentById(R.id.forum_activity_frame);
            waitFor(() -> !titles(list).isEmpty());
            lists.add(titles(list));
        }
        // in the seed alice started 8 topics and replied in 4 others
        assertEquals(8, lists.get(0).size());
        assertTrue(lists.get(0).contains("Forum rules"));
        // Replies are listed in this order.
        assertEquals(List.of("Was 2001 too slow?", "Alien: horror or sci-fi?", "Dune sequel first impressions", "Coffee or tea?"), lists.get(1));

        tapRow(activity, R.id.card_forum, "People");
        ForumPeopleActivity people = start(ForumPeopleActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // At least four members, matching the seed's member count.
        waitFor(() -> people.listView.getAdapter() != null && people.listView.getAdapter().getCount() >= 4);
        // The second entry is the expected member's display name.
        assertEquals("Bob Stone", people.listView.getAdapter().getItem(1));
    }

    @Test
    public void signUpRegistersStoresTheCredentialsAndReturnsOk() throws Exception {
        MainActivity activity = openForum(5);
        waitFor(() -> rows(activity, R.id.card_account).contains("Sign up"));
        tapRow(activity, R.id.card_account, "Sign up");
        ForumSignUpActivity signUp = start(ForumSignUpActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent);
        signUp.userNameField.setText("erin");
        signUp.passwordField.setText("stars42");
        signUp.emailField.setText("erin@example.org");
        ((ViewGroup) signUp.content).getChildAt(3).performClick();
        waitFor(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Registration must leave the new user stored in the preferences and set on the forum
        // module itself.
        assertEquals("erin", app.preferences.getForumUserName(app.forumManager.getForumModule(FORUM)));
        assertEquals("erin", app.forumManager.getForumModule(FORUM).user.userName);
    }

    @Test
    public void aNewTopicFromTheButtonAppearsInTheForum() throws Exception {
        // Signs in through stored credentials, since posting a topic needs a member account.
        storeCredentials("bob", "hunter22");
        MainActivity activity = openForum(0);
        Fragment root = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        ListView forums = activity.findViewById(R.id.list);
        waitFor(() -> forums.getAdapter() != null && forums.getAdapter().getCount() == 2);
        // The second top-level forum is opened.
        assertEquals("Off Topic", forums.getAdapter().getItem(1));
        forums.performItemClick(null, 1, 0);
        // Waits also for the module to report signed in, so the new-topic button acts for bob
        // rather than a guest.
        waitFor(() -> topics(root) != null && titles(topics(root)).contains("Coffee or tea?") && topics(root).forumModule.isSignedIn());

        topics(root).floatingActionButton.performClick();
        // The new-topic screen is started for a result, which the topic list needs in order to
        // reload.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewTopicActivity compose = start(ForumNewTopicActivity.class, request);
        compose.titleField.setText("Pizza or popcorn?");
        compose.messageField.setText("For movie night.");
        ((ViewGroup) compose.content).getChildAt(2).performClick();
        waitFor(compose::isFinishing);
        // Passing the result back makes the topic list reload and show the new topic.
        shadowOf(activity).receiveResult(request, shadowOf(compose).getResultCode(), null);
        waitFor(() -> titles(topics(root)).contains("Pizza or popcorn?"));
    }
}
