package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.StatisticsResponse;
import app.data.forum.TopicInfo;

import com.appyet.context.ApplicationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.server.StandInServer;

/** ForumService against the stand-in forum server (the Forum module is module 9). */
@RunWith(RobolectricTestRunner.class)
public class ForumServiceTest {
    private static final long FORUM = 9;
    private static final File DATA = new File("stubs/server/data");
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(0, DATA);
        server.start();
        System.setProperty(ApplicationContext.SERVER_PROPERTY, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static ForumService forum() {
        ForumService f = ((ApplicationContext) RuntimeEnvironment.getApplication()).forumManager;
        f.getForumModule(FORUM);
        return f;
    }

    @Test
    public void aWrongPasswordFailsAndTheRightOneSignsIn() throws Exception {
        ForumService f = forum();
        ForumService.ActionResult wrong = f.signIn("alice", "nope");
        assertFalse(wrong.success);
        assertFalse(wrong.message.isEmpty());
        assertFalse(f.isSignedIn());
        assertEquals(null, f.loadUserInfo(FORUM));

        assertTrue(f.signIn("alice", "secret1").success);
        assertTrue(f.isSignedIn());
        assertEquals("Alice Walker", f.loadUserInfo(FORUM).displayName);
        assertTrue(f.signOut(FORUM));
        assertFalse(f.getForumModule(FORUM).isSignedIn());
    }

    @Test
    public void topicsComeAPageAtATimeWithStickyAndAnnouncementTopicsApart() throws Exception {
        ForumService f = forum();
        List<TopicInfo> all = new ArrayList<>();
        for (int page = 0; ; page++) {
            List<TopicInfo> topics = f.getTopics(FORUM, "2", page, 3, "");
            assertTrue(topics.size() <= 3);
            all.addAll(topics);
            if (topics.size() < 3) break;
        }
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < all.size(); i++) {
            TopicInfo t = all.get(i);
            assertTrue(ids.add(t.topicId));
            assertFalse(t.sticky || t.announcement);
            if (i > 0) assertFalse(t.lastReplyTime.after(all.get(i - 1).lastReplyTime));
        }
        assertEquals(8, all.size());
        List<TopicInfo> sticky = f.getTopics(FORUM, "2", 0, 20, "TOP");
        assertEquals(2, sticky.size());
        assertTrue(sticky.get(0).sticky && sticky.get(1).sticky);
        List<TopicInfo> ann = f.getTopics(FORUM, "2", 0, 20, "ANN");
        assertEquals(1, ann.size());
        assertTrue(ann.get(0).announcement);
    }

    @Test
    public void subscribeThenUnsubscribeChangesTheSubscribedList() throws Exception {
        ForumService f = forum();
        assertFalse(f.subscribeTopic(FORUM, "5").success); // guest
        assertTrue(f.signIn("bob", "hunter22").success);
        assertFalse(ids(f.getSubscribedTopics(FORUM, 0, 20)).contains("5"));
        assertTrue(f.subscribeTopic(FORUM, "5").success);
        List<TopicInfo> subscribed = f.getSubscribedTopics(FORUM, 0, 20);
        assertTrue(ids(subscribed).contains("5"));
        assertTrue(subscribed.get(0).subscribed);
        assertTrue(f.unsubscribeTopic(FORUM, "5").success);
        assertFalse(ids(f.getSubscribedTopics(FORUM, 0, 20)).contains("5"));
        f.signOut(FORUM);
    }

    @Test
    public void statisticsAreTheCountsOfTheSeed() throws Exception {
        JsonObject seed = JsonParser.parseReader(new FileReader(new File(DATA, "forum.json"))).getAsJsonObject();
        int posts = 0;
        Set<String> authors = new HashSet<>();
        for (JsonElement t : seed.getAsJsonArray("topics")) {
            for (JsonElement p : t.getAsJsonObject().getAsJsonArray("posts")) {
                posts++;
                authors.add(p.getAsJsonObject().get("author").getAsString());
            }
        }
        ForumService f = forum();
        assertTrue(f.signIn("carol", "nebula9").success);
        StatisticsResponse s = f.getStatistics(FORUM).data;
        assertEquals(seed.getAsJsonArray("topics").size(), (int) s.totalThreads);
        assertEquals(posts, (int) s.totalPosts);
        assertEquals(seed.getAsJsonArray("users").size(), (int) s.totalMembers);
        assertEquals(authors.size(), (int) s.activeMembers);
        assertTrue(s.totalOnline >= 1);
        f.signOut(FORUM);
    }

    @Test
    public void conversationsNeedASignInAndCarryBase64UserNames() {
        ForumService f = forum();
        ForumService.AsyncResult<ConversationPage> guest = f.getConversations(FORUM, 0, 20);
        assertFalse(guest.success);
        assertEquals("Please sign in", guest.message);

        assertTrue(f.signIn("alice", "secret1").success);
        ConversationPage page = f.getConversations(FORUM, 0, 1).data;
        assertEquals(2, page.totalCount);
        assertEquals(1, page.conversations.size());
        Conversation c = page.conversations.get(0);
        HashMap<String, Object> author = c.userInfo.get(c.authorName);
        assertEquals("Carol Reyes", new String((byte[]) author.get("username")));
        assertEquals(1, f.getConversations(FORUM, 1, 1).data.conversations.size());
        f.signOut(FORUM);
    }

    private static Set<String> ids(List<TopicInfo> topics) {
        Set<String> ids = new HashSet<>();
        for (TopicInfo t : topics) ids.add(t.topicId);
        return ids;
    }
}
