/*
 * Keeps one ForumModule per module id and turns each forum action into an XmlRpcClient.call
 * against that module's URL. The loosely typed answers (maps, lists, byte arrays, Booleans, Dates)
 * are mapped into forum data objects by the private readers at the bottom. Every id-taking method
 * goes through getForumModule, which also makes that module current, so signIn, isSignedIn and
 * resetSession act on whichever module was touched last. Calls wrapped by result() report failure
 * in an ActionResult and do not throw an IOException; the list loaders let the IOException reach
 * the caller. Session state (cookie, signedIn, user) lives on the module and is changed by the
 * client and by the sign-in methods.
 */
package app.service;

import static app.service.XmlRpcClient.call;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.StatisticsResponse;
import app.data.forum.ForumConfig;
import app.data.forum.ForumInfo;
import app.data.forum.ForumMessage;
import app.data.forum.ForumModule;
import app.data.forum.ForumUser;
import app.data.forum.TopicInfo;
import app.util.ErrorLogger;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The forum client (appContext.forumManager): speaks XML-RPC to the forum module's server and keeps
 * one ForumModule (session, config, user, forum tree) per module. The calls without a module id act
 * on the module used last.
 */
public class ForumService {

    /** An action's outcome. */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    /** A call's outcome with its payload. */
    public static class AsyncResult<T> extends ActionResult {
        /**
         * Null when the call failed, and also for actions whose reader returns null.
         */
        public T data;
    }

    /** Reads the payload from a call's answer. */
    private interface Reader<T> {
        /**
         * Gets the answer already cast to a struct map. result() catches only IOException, so a
         * ClassCastException or NullPointerException thrown here reaches the caller.
         */
        T read(Map<?, ?> answer);
    }

    private final ApplicationContext appContext;
    /**
     * Filled lazily by getForumModule; entries are never removed, so caches on a module survive
     * until resetSession clears them.
     */
    private final Map<Long, ForumModule> modules = new ConcurrentHashMap<>();
    /**
     * Volatile so a thread reading it sees the module most recently chosen by getForumModule on
     * another thread.
     */
    private volatile ForumModule current;

    public ForumService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The link a shared topic points at, on the forum's site next to its XML-RPC endpoint. */
    public static String buildShareLink(ForumModule module, String topicId, String title, String forumId, boolean announcement) {
        // Drops a trailing "xmlrpc" or "xmlrpc/" and ensures a final slash. For example, a URL
        // ending in "/forum/xmlrpc/" gives a topic link ending in "/forum/topic/42?f=7". A null
        // URL yields the base "/".
        String base = module.url == null ? "" : module.url.replaceFirst("xmlrpc/?$", "");
        if (!base.endsWith("/")) base = base + "/";
        if (announcement) return base + "announcement/" + topicId;
        return base + "topic/" + topicId + "?f=" + forumId;
    }

    public ForumModule getForumModule(long moduleId) {
        ForumModule m = modules.get(moduleId);
        // When no metadata module matches, or its JSON has no "Url", url stays null, and the later
        // new URL(null) in XmlRpcClient throws MalformedURLException, an IOException.
        if (m == null) {
            m = new ForumModule();
            m.moduleId = moduleId;
            // The loop does not stop at a match, so if several metadata entries share the id, the
            // last one's URL wins.
            for (MetadataModule mm : appContext.metadata.MetadataModules) {
                if (mm.Id == moduleId) {
                    try {
                        m.url = new JSONObject(mm.JsonData).getString("Url");
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
            modules.put(moduleId, m);
        }
        // Set on every lookup, even for an existing module, which is what makes the id-less
        // methods follow the last-used module.
        current = m;
        return m;
    }

    public ForumConfig loadForumConfig(long moduleId) throws IOException {
        ForumModule m = getForumModule(moduleId);
        // Assumes the answer is a struct; keys missing from it read as false through bool.
        Map<?, ?> r = (Map<?, ?>) call(m, "get_config");
        ForumConfig c = new ForumConfig();
        c.signUp = bool(r.get("sign_up"));
        c.guestSearch = bool(r.get("guest_search"));
        c.message = bool(r.get("message"));
        c.conversation = bool(r.get("conversation"));
        c.people = bool(r.get("people"));
        c.statistics = bool(r.get("statistics"));
        c.readStatus = bool(r.get("read_status"));
        // Cached on the module until resetSession clears it.
        m.config = c;
        return c;
    }

    public boolean isSignedIn() {
        ForumModule m = current;
        return m != null && m.isSignedIn();
    }

    /**
     * Signs in to the module used last. Without a user name the old session is dropped and the
     * module stays a guest.
     */
    public ActionResult signIn(String userName, String password) {
        ActionResult result = new ActionResult();
        // Read once into a local so a concurrent change of current cannot split this call across
        // two modules.
        ForumModule m = current;
        if (m == null) {
            result.message = "No forum";
            return result;
        }
        if (userName == null || userName.isEmpty()) {
            // signOut talks to the server only if the module was signed in; the user is cleared
            // here either way.
            signOut(m.moduleId);
            m.user = null;
            result.message = "Not signed in";
            return result;
        }
        // Name and password go as base64 byte arrays. A failed or rejected login sets success to
        // false, so signedIn is cleared and user set to null by the next two lines.
        AsyncResult<ForumUser> login = result(m, r -> user((Map<?, ?>) r.get("user")), "login", bytes(userName), bytes(emptyIfNull(password)));
        m.signedIn = login.success;
        m.user = login.data;
        return login;
    }

    /** Reloads the signed-in user; a guest has none. */
    public ForumUser loadUserInfo(long moduleId) throws IOException {
        ForumModule m = getForumModule(moduleId);
        // A guest is detected from the local flag without a server round trip.
        if (!m.signedIn) {
            m.user = null;
            return null;
        }
        // Sends an empty name, whereas getUserProfile sends the requested one.
        ForumUser u = user((Map<?, ?>) call(m, "get_user_info", ""));
        m.user = u;
        return u;
    }

    /** Ends the server session; true when there was one. */
    public boolean signOut(long moduleId) {
        ForumModule m = getForumModule(moduleId);
        if (!m.signedIn) return false;
        try {
            // A failed logout request is only logged. The local session is still cleared below and
            // true is returned, so the app treats the user as signed out.
            call(m, "logout_user");
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
        m.signedIn = false;
        m.user = null;
        return true;
    }

    /** Forgets the session of the module used last, so the next load starts afresh. */
    public void resetSession() {
        ForumModule m = current;
        if (m == null) return;
        // Clearing the cookie means the next request carries no Cookie header. Dropping forums and
        // subscribedForums makes getForums reload and getSubscribedForums return null until the
        // next sync.
        m.cookie = null;
        m.signedIn = false;
        m.user = null;
        m.config = null;
        m.forums = null;
        m.subscribedForums = null;
    }

    public ActionResult signUp(long moduleId, String userName, String password, String email) {
        // The reader returns null, so data is always null. Name and password go as base64 while
        // the email goes as a plain string.
        return result(getForumModule(moduleId), r -> null, "register", bytes(emptyIfNull(userName)), bytes(emptyIfNull(password)), emptyIfNull(email));
    }

    /** The whole forum tree, flat (each ForumInfo names its parentId); cached on the module. */
    public List<ForumInfo> getForums(long moduleId) throws IOException {
        ForumModule m = getForumModule(moduleId);
        // Loaded once per module; later calls return the same list until resetSession sets it back
        // to null.
        if (m.forums == null) {
            List<ForumInfo> all = new ArrayList<>();
            for (Object o : (List<?>) call(m, "get_forum")) {
                // Top-level forums get parentId "-1"; addForum gives each nested child its
                // parent's forum_id.
                addForum(all, (Map<?, ?>) o, "-1");
            }
            m.forums = all;
        }
        return m.forums;
    }

    public ForumInfo getForum(long moduleId, String forumId) throws IOException {
        for (ForumInfo f : getForums(moduleId)) {
            // Linear search over the cached tree; null when no forum has that id.
            if (f.id.equals(forumId)) return f;
        }
        return null;
    }

    public void syncSubscribedForums(long moduleId) throws IOException {
        ForumModule m = getForumModule(moduleId);
        List<ForumInfo> list = new ArrayList<>();
        for (Object o : (List<?>) call(m, "get_subscribed_forum")) {
            // A null parentId makes forum() take the answer's own parent_id, or "" when that is
            // absent.
            list.add(forum((Map<?, ?>) o, null));
        }
        m.subscribedForums = list;
    }

    public List<ForumInfo> getSubscribedForums(long moduleId) {
        // Null until syncSubscribedForums has run, and again after resetSubscribed or
        // resetSession.
        return getForumModule(moduleId).subscribedForums;
    }

    public void resetSubscribed(long moduleId) {
        getForumModule(moduleId).subscribedForums = null;
    }

    /** mode: "TOP" sticky topics, "ANN" announcements, "" the others. */
    public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws IOException {
        // Pages are zero-based and the server range is inclusive on both ends. For example, page 2
        // with pageSize 20 asks for 40 to 59. The same arithmetic is used by the other paged calls
        // below.
        return topics(call(getForumModule(moduleId), "get_topic", forumId, page * pageSize, (page + 1) * pageSize - 1, mode));
    }

    public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws IOException {
        return topics(call(getForumModule(moduleId), "get_subscribed_topic", page * pageSize, (page + 1) * pageSize - 1));
    }

    public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws IOException {
        return topics(call(getForumModule(moduleId), "get_participated_topic", emptyIfNull(userName), page * pageSize, (page + 1) * pageSize - 1, emptyIfNull(userId)));
    }

    public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws IOException {
        return topics(call(getForumModule(moduleId), "get_unread_topic", page * pageSize, (page + 1) * pageSize - 1));
    }

    public List<TopicInfo> getTimelineTopics(long moduleId, int page, int pageSize) throws IOException {
        return topics(call(getForumModule(moduleId), "get_latest_topic", page * pageSize, (page + 1) * pageSize - 1));
    }

    public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws IOException {
        return topics(call(getForumModule(moduleId), "search_topic", emptyIfNull(query), page * pageSize, (page + 1) * pageSize - 1));
    }

    public AsyncResult<List<TopicInfo>> getStartedTopics(long moduleId, String userName, String userId) {
        // Unlike the paged topic loaders, these go through result(), so a network error comes back
        // as success false with a message instead of an exception.
        return result(getForumModule(moduleId), ForumService::topics, "get_user_topic", emptyIfNull(userName), emptyIfNull(userId));
    }

    public AsyncResult<List<TopicInfo>> getRepliedTopics(long moduleId, String userName, String userId) {
        return result(getForumModule(moduleId), ForumService::topics, "get_user_reply_post", emptyIfNull(userName), emptyIfNull(userId));
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) {
        return result(getForumModule(moduleId), r -> null, "subscribe_topic", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) {
        return result(getForumModule(moduleId), r -> null, "unsubscribe_topic", topicId);
    }

    /** Posts a new topic; data is the new topic's id. */
    public AsyncResult<String> newTopic(long moduleId, String forumId, String subject, String body) {
        // str turns a byte[], string or number id into a String, so data is a String whatever type
        // the server sends.
        return result(getForumModule(moduleId), r -> str(r.get("topic_id")), "new_topic", forumId, bytes(subject), bytes(body));
    }

    public AsyncResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        return result(getForumModule(moduleId), r -> {
            ConversationPage p = new ConversationPage();
            // Each participant's nested struct is copied into a fresh HashMap keyed by the
            // participant's struct key.
            for (Object o : (List<?>) r.get("list")) {
                Map<?, ?> c = (Map<?, ?>) o;
                Conversation conv = new Conversation();
                conv.id = str(c.get("conv_id"));
                conv.title = str(c.get("conv_subject"));
                conv.authorName = str(c.get("author"));
                // A dateTime.iso8601 value already arrives as a Date from XmlRpcClient, so it is
                // cast, not parsed.
                conv.date = (Date) c.get("last_time");
                conv.userInfo = new HashMap<>();
                Map<?, ?> participants = (Map<?, ?>) c.get("participants");
                for (Map.Entry<?, ?> e : participants.entrySet()) {
                    HashMap<String, Object> info = new HashMap<>();
                    for (Map.Entry<?, ?> f : ((Map<?, ?>) e.getValue()).entrySet()) {
                        info.put((String) f.getKey(), f.getValue());
                    }
                    conv.userInfo.put((String) e.getKey(), info);
                }
                p.conversations.add(conv);
            }
            return p;
        }, "get_conversations", page * pageSize, (page + 1) * pageSize - 1);
    }

    /** The messages of one conversation, oldest first. */
    public List<ForumMessage> getConversationMessages(long moduleId, String conversationId) throws IOException {
        return messages(call(getForumModule(moduleId), "get_conversation", conversationId));
    }

    /** Starts a conversation with the given members; data is its id. */
    public AsyncResult<String> newConversation(long moduleId, List<String> userNames, String subject, String body) {
        // Each name is base64-encoded inside one XML-RPC array parameter.
        List<Object> names = new ArrayList<>();
        for (String n : userNames) {
            names.add(bytes(n));
        }
        return result(getForumModule(moduleId), r -> str(r.get("conv_id")), "new_conversation", names, bytes(subject), bytes(body));
    }

    /** The signed-in user's private messages (inbox), newest first. */
    public List<ForumMessage> getMessages(long moduleId) throws IOException {
        return messages(call(getForumModule(moduleId), "get_box"));
    }

    public List<ForumUser> getMembers(long moduleId) throws IOException {
        List<ForumUser> list = new ArrayList<>();
        // The members answer is a struct whose "list" entry holds one user struct per member.
        for (Object o : (List<?>) ((Map<?, ?>) call(getForumModule(moduleId), "get_members")).get("list")) {
            list.add(user((Map<?, ?>) o));
        }
        return list;
    }

    public ForumUser getUserProfile(long moduleId, String userName) throws IOException {
        return user((Map<?, ?>) call(getForumModule(moduleId), "get_user_info", emptyIfNull(userName)));
    }

    public AsyncResult<StatisticsResponse> getStatistics(long moduleId) {
        return result(getForumModule(moduleId), r -> {
            StatisticsResponse s = new StatisticsResponse();
            // Plain casts with no default, unlike num: a missing key gives null, and a non-int
            // value throws ClassCastException out of the reader.
            s.totalThreads = (Integer) r.get("total_threads");
            s.totalPosts = (Integer) r.get("total_posts");
            s.totalMembers = (Integer) r.get("total_members");
            s.activeMembers = (Integer) r.get("active_members");
            s.totalOnline = (Integer) r.get("total_online");
            s.guestOnline = (Integer) r.get("guest_online");
            return s;
        }, "get_board_stat");
    }

    /**
     * Calls the method; the answer's "result" (true when missing) and "result_text" give success and
     * message, the reader the payload of a success. A failed call gives its error as the message.
     */
    private static <T> AsyncResult<T> result(ForumModule m, Reader<T> reader, String method, Object... params) {
        AsyncResult<T> result = new AsyncResult<>();
        try {
            Map<?, ?> r = (Map<?, ?>) call(m, method, params);
            // A missing "result" counts as success. For example, an empty struct gives success
            // true with a null message, while result false with result_text bytes gives failure
            // with the decoded text.
            result.success = !r.containsKey("result") || bool(r.get("result"));
            result.message = str(r.get("result_text"));
            // The reader runs only on success, so data stays null for a rejected action.
            if (result.success) result.data = reader.read(r);
        } catch (IOException e) {
            ErrorLogger.log(e);
            // An error status, fault string or parse error from XmlRpcClient becomes the message,
            // with success left false.
            result.message = e.getMessage();
        }
        return result;
    }

    private static void addForum(List<ForumInfo> all, Map<?, ?> f, String parentId) {
        all.add(forum(f, parentId));
        // Depth-first, so every parent is listed before its children.
        Object children = f.get("child");
        if (children instanceof List) {
            for (Object c : (List<?>) children) {
                addForum(all, (Map<?, ?>) c, str(f.get("forum_id")));
            }
        }
    }

    private static ForumInfo forum(Map<?, ?> f, String parentId) {
        ForumInfo info = new ForumInfo();
        info.id = str(f.get("forum_id"));
        info.name = str(f.get("forum_name"));
        info.newPost = bool(f.get("new_post"));
        info.subOnly = bool(f.get("sub_only"));
        // An explicit parentId from the tree walk wins over the answer's parent_id field.
        info.parentId = parentId != null ? parentId : emptyIfNull(str(f.get("parent_id")));
        return info;
    }

    private static List<TopicInfo> topics(Object answer) {
        List<TopicInfo> list = new ArrayList<>();
        for (Object o : (List<?>) ((Map<?, ?>) answer).get("topics")) {
            Map<?, ?> t = (Map<?, ?>) o;
            TopicInfo info = new TopicInfo();
            info.forumId = str(t.get("forum_id"));
            info.topicId = str(t.get("topic_id"));
            info.title = str(t.get("topic_title"));
            info.sticky = bool(t.get("is_sticky"));
            info.announcement = bool(t.get("is_announcement"));
            info.closed = bool(t.get("is_closed"));
            info.deleted = bool(t.get("is_deleted"));
            info.newPost = bool(t.get("new_post"));
            info.subscribed = bool(t.get("is_subscribed"));
            info.replyCount = num(t.get("reply_number"));
            info.viewCount = num(t.get("view_number"));
            info.likeCount = num(t.get("like_count"));
            info.authorUserName = str(t.get("topic_author_username"));
            info.authorDisplayName = str(t.get("topic_author_display_name"));
            // authorName takes the display name, not the user name.
            info.authorName = info.authorDisplayName;
            info.postTime = (Date) t.get("post_time");
            info.lastReplyTime = (Date) t.get("last_reply_time");
            info.shortContent = str(t.get("short_content"));
            info.avatarUrl = str(t.get("icon_url"));
            list.add(info);
        }
        return list;
    }

    private static List<ForumMessage> messages(Object answer) {
        List<ForumMessage> list = new ArrayList<>();
        for (Object o : (List<?>) ((Map<?, ?>) answer).get("list")) {
            Map<?, ?> mm = (Map<?, ?>) o;
            ForumMessage msg = new ForumMessage();
            msg.from = str(mm.get("msg_from"));
            msg.subject = str(mm.get("msg_subject"));
            msg.content = str(mm.get("text_body"));
            list.add(msg);
        }
        return list;
    }

    private static ForumUser user(Map<?, ?> u) {
        ForumUser user = new ForumUser();
        user.userId = str(u.get("user_id"));
        user.userName = str(u.get("username"));
        user.displayName = str(u.get("display_name"));
        user.avatarUrl = str(u.get("icon_url"));
        user.postCount = num(u.get("post_count"));
        user.registered = (Date) u.get("reg_time");
        user.online = bool(u.get("is_online"));
        return user;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    private static String str(Object o) {
        if (o == null) return null;
        // XML-RPC base64 values arrive as byte[] and are decoded as UTF-8. Other types use
        // toString, so Integer 7 gives "7".
        if (o instanceof byte[]) return new String((byte[]) o, StandardCharsets.UTF_8);
        return o.toString();
    }

    private static boolean bool(Object o) {
        // Only a real Boolean TRUE counts; a string "1", an Integer 1 or null all give false.
        return Boolean.TRUE.equals(o);
    }

    private static int num(Object o) {
        // Anything that is not an Integer, including null, counts as 0.
        return o instanceof Integer ? (Integer) o : 0;
    }
}
