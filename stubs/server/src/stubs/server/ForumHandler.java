/*
 * Answers XML-RPC calls against a forum held in memory. handle parses each request, picks or
 * creates the caller's session, and dispatch routes the method name to a lookup or action that
 * reads or changes the loaded seed. Answers are built as ordered maps and lists for XmlRpc to
 * encode. Any Fault or other exception becomes an XML-RPC fault, still sent with HTTP 200. All
 * seed and session access runs inside one lock on the handler, so calls are handled one at a time,
 * and nothing here writes new users, topics or conversations back to the seed file.
 */
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Stand-in forum server (not part of the app): the forum's XML-RPC endpoint, working on a seed
 * (forum.json: users with passwords, forum tree, topics with their posts, conversations, messages,
 * subscriptions) held in memory. Sessions go by the forum_session cookie; a client without one
 * gets a guest session.
 */
public class ForumHandler implements HttpHandler {
    private static final String COOKIE = "forum_session";
    /**
     * Sessions seen within the last 15 minutes count as online. Stale sessions stay in the map and
     * only drop out of the online and guest counts.
     */
    private static final long ONLINE_MILLIS = 15 * 60 * 1000L;
    private final Seed seed;
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    // ----- the seed (forum.json) -----
    static class Seed {
        Map<String, Boolean> config = new LinkedHashMap<>();
        List<User> users = new ArrayList<>();
        List<Forum> forums = new ArrayList<>();
        List<Topic> topics = new ArrayList<>();
        List<Conversation> conversations = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
    }

    static class User {
        String id;
        String name;
        String display;
        String password;
        String email;
        String icon;
        String registered;
        Set<String> subscribedTopics = new LinkedHashSet<>();
        Set<String> subscribedForums = new LinkedHashSet<>();
        Set<String> read = new LinkedHashSet<>();
    }

    static class Forum {
        String id;
        String name;
        boolean subOnly;
        List<Forum> children = new ArrayList<>();
    }

    static class Topic {
        String id;
        String forum;
        String title;
        /** "sticky", "announcement" or absent. */
        String type;
        boolean closed;
        int views;
        int likes;
        List<Post> posts = new ArrayList<>();
    }

    static class Post {
        String author;
        String time;
        String text;
    }

    static class Conversation {
        String id;
        String subject;
        List<String> participants = new ArrayList<>();
        List<Post> messages = new ArrayList<>();
    }

    static class Message {
        String to;
        String from;
        String subject;
        String text;
        String time;
    }

    static class Session {
        User user;
        long lastSeen;
    }

    public ForumHandler(File seedFile) throws IOException {
        try (Reader r = Files.newBufferedReader(seedFile.toPath(), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(r, Seed.class);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String answer;
        synchronized (this) {
            Session session = session(ex);
            try {
                XmlRpc.Call call = XmlRpc.parse(ex.getRequestBody());
                answer = XmlRpc.response(dispatch(ex, session, call.method, call.params));
            } catch (XmlRpc.Fault f) {
                answer = XmlRpc.fault(f.code, f.getMessage());
            } catch (Exception e) {
                answer = XmlRpc.fault(1, "Bad request: " + e);
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Session session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
                    Session s = sessions.get(kv[1]);
                    s.lastSeen = System.currentTimeMillis();
                    return s;
                }
            }
        }
        // A request without a known cookie gets a new guest session and cookie, so a client that
        // never returns the cookie adds one session per call.
        return newSession(ex, null);
    }

    private Session newSession(HttpExchange ex, User user) {
        // Two random longs in hex without zero padding, so tokens vary in length up to 32
        // characters.
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        Session s = new Session();
        s.user = user;
        s.lastSeen = System.currentTimeMillis();
        sessions.put(token, s);
        ex.getResponseHeaders().set("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
        return s;
    }

    private Object dispatch(HttpExchange ex, Session s, String method, List<Object> p) {
        User me = s.user;
        switch (method) {
            case "get_config":
                return new LinkedHashMap<String, Object>(seed.config);
            case "login": {
                User u = userByName(str(p, 0));
                Map<String, Object> r = new LinkedHashMap<>();
                if (u == null || !u.password.equals(str(p, 1))) {
                    r.put("result", false);
                    r.put("result_text", "Wrong user name or password");
                    return r;
                }
                // Login changes the user on the current session; the cookie token stays the same.
                s.user = u;
                r.put("result", true);
                r.put("user", user(u));
                return r;
            }
            case "logout_user":
                s.user = null;
                return result(true, null);
            case "register":
                return register(str(p, 0), str(p, 1), str(p, 2));
            case "get_user_info": {
                String name = str(p, 0);
                User u = name.isEmpty() ? signedIn(me) : userByName(name);
                if (u == null) throw new XmlRpc.Fault(404, "No such member: " + name);
                return user(u);
            }
            case "get_members": {
                List<Object> list = new ArrayList<>();
                for (User u : seed.users) {
                    list.add(user(u));
                }
                return map("list", list);
            }
            case "get_forum": {
                List<Object> list = new ArrayList<>();
                for (Forum f : seed.forums) {
                    list.add(forum(f, "-1", me, true));
                }
                return list;
            }
            case "get_subscribed_forum": {
                User u = signedIn(me);
                List<Object> list = new ArrayList<>();
                for (Forum[] f : allForums()) {
                    if (u.subscribedForums.contains(f[0].id)) list.add(forum(f[0], f[1] == null ? "-1" : f[1].id, u, false));
                }
                return list;
            }
            case "get_topic": {
                String forumId = str(p, 0);
                String mode = str(p, 3);
                String type = mode.equals("TOP") ? "sticky" : mode.equals("ANN") ? "announcement" : null;
                List<Topic> list = new ArrayList<>();
                for (Topic t : seed.topics) {
                    if (t.forum.equals(forumId) && eq(t.type, type)) list.add(t);
                }
                return page(list, p, 1, me);
            }
            case "get_latest_topic":
                return page(new ArrayList<>(seed.topics), p, 0, me);
            case "get_subscribed_topic": {
                User u = signedIn(me);
                List<Topic> list = new ArrayList<>();
                for (Topic t : seed.topics) {
                    if (u.subscribedTopics.contains(t.id)) list.add(t);
                }
                return page(list, p, 0, u);
            }
            case "get_unread_topic": {
                User u = signedIn(me);
                List<Topic> list = new ArrayList<>();
                for (Topic t : seed.topics) {
                    if (!u.read.contains(t.id)) list.add(t);
                }
                return page(list, p, 0, u);
            }
            case "get_participated_topic": {
                User u = member(str(p, 0), str(p, 3), me);
                List<Topic> list = new ArrayList<>();
                for (Topic t : seed.topics) {
                    if (postedIn(t, u, 0)) list.add(t);
                }
                return page(list, p, 1, me);
            }
            case "get_user_topic":
            case "get_user_reply_post": {
                User u = findUser(str(p, 0), str(p, 1));
                if (u == null) return result(false, "No such member");
                List<Topic> list = new ArrayList<>();
                for (Topic t : seed.topics) {
                    boolean started = t.posts.get(0).author.equals(u.name);
                    if (method.equals("get_user_topic") ? started : postedIn(t, u, 1)) list.add(t);
                }
                Map<String, Object> r = topics(list, 0, list.size() - 1, me);
                r.put("result", true);
                return r;
            }
            case "search_topic": {
                if (me == null && !Boolean.TRUE.equals(seed.config.get("guest_search"))) {
                    throw new XmlRpc.Fault(401, "Please sign in to search");
                }
                String q = str(p, 0).toLowerCase(Locale.ROOT);
                List<Topic> list = new ArrayList<>();
                for (Topic t : seed.topics) {
                    // An empty query matches no topic.
                    boolean hit = !q.isEmpty() && t.title.toLowerCase(Locale.ROOT).contains(q);
                    for (Post post : t.posts) {
                        hit |= !q.isEmpty() && post.text.toLowerCase(Locale.ROOT).contains(q);
                    }
                    if (hit) list.add(t);
                }
                return page(list, p, 1, me);
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                if (me == null) return result(false, "Please sign in");
                Topic t = topic(str(p, 0));
                if (t == null) return result(false, "No such topic");
                if (method.equals("subscribe_topic")) {
                    me.subscribedTopics.add(t.id);
                } else {
                    me.subscribedTopics.remove(t.id);
                }
                return result(true, null);
            }
            case "new_topic":
                return newTopic(me, str(p, 0), str(p, 1), str(p, 2));
            case "get_conversations":
                return conversations(signedIn(me), p);
            case "get_conversation": {
                User u = signedIn(me);
                for (Conversation c : seed.conversations) {
                    if (c.id.equals(str(p, 0)) && c.participants.contains(u.name)) {
                        List<Object> list = new ArrayList<>();
                        for (int i = 0; i < c.messages.size(); i++) {
                            Post m = c.messages.get(i);
                            list.add(message(m.author, c.subject, m.text));
                        }
                        return map("list", list);
                    }
                }
                throw new XmlRpc.Fault(404, "No such conversation");
            }
            case "new_conversation":
                return newConversation(me, (List<?>) p.get(0), str(p, 1), str(p, 2));
            case "get_box": {
                User u = signedIn(me);
                List<Message> box = new ArrayList<>();
                for (Message m : seed.messages) {
                    if (m.to.equals(u.name)) box.add(m);
                }
                box.sort(Comparator.comparing((Message m) -> date(m.time)).reversed());
                List<Object> list = new ArrayList<>();
                for (Message m : box) {
                    list.add(message(m.from, m.subject, m.text));
                }
                return map("list", list);
            }
            case "get_board_stat":
                return stats();
            default:
                throw new XmlRpc.Fault(404, "Unknown method " + method);
        }
    }

    // ----- actions -----

    private Object register(String name, String password, String email) {
        if (!Boolean.TRUE.equals(seed.config.get("sign_up"))) return result(false, "Sign up is closed");
        if (name.trim().isEmpty()) return result(false, "A user name is required");
        if (userByName(name) != null) return result(false, "That user name is taken");
        if (password.length() < 4) return result(false, "The password needs at least 4 characters");
        User u = new User();
        u.id = String.valueOf(nextId(seed.users.stream().map(x -> x.id)));
        u.name = name.trim();
        u.display = u.name;
        u.password = password;
        u.email = email;
        u.icon = "";
        u.registered = Instant.now().toString();
        seed.users.add(u);
        return result(true, null);
    }

    private Object newTopic(User me, String forumId, String subject, String body) {
        if (me == null) return result(false, "Please sign in");
        Forum[] f = forumById(forumId);
        if (f == null || f[0].subOnly) return result(false, "Topics cannot be posted here");
        if (subject.trim().isEmpty() || body.trim().isEmpty()) return result(false, "A subject and a message are required");
        Topic t = new Topic();
        t.id = String.valueOf(nextId(seed.topics.stream().map(x -> x.id)));
        t.forum = forumId;
        t.title = subject.trim();
        t.posts.add(post(me, body));
        seed.topics.add(t);
        me.read.add(t.id);
        Map<String, Object> r = result(true, null);
        r.put("topic_id", t.id);
        return r;
    }

    private Object newConversation(User me, List<?> names, String subject, String body) {
        if (me == null) return result(false, "Please sign in");
        Conversation c = new Conversation();
        c.participants.add(me.name);
        for (Object n : names) {
            User u = userByName(str(n));
            if (u == null) return result(false, "No such member: " + str(n));
            if (!c.participants.contains(u.name)) c.participants.add(u.name);
        }
        if (c.participants.size() < 2) return result(false, "Add someone to talk to");
        if (subject.trim().isEmpty() || body.trim().isEmpty()) return result(false, "A subject and a message are required");
        c.id = String.valueOf(nextId(seed.conversations.stream().map(x -> x.id)));
        c.subject = subject.trim();
        c.messages.add(post(me, body));
        seed.conversations.add(c);
        Map<String, Object> r = result(true, null);
        r.put("conv_id", c.id);
        return r;
    }

    private static Post post(User me, String text) {
        Post post = new Post();
        post.author = me.name;
        post.time = Instant.now().toString();
        post.text = text;
        return post;
    }

    // ----- lists -----

    private Object conversations(User u, List<Object> p) {
        List<Conversation> mine = new ArrayList<>();
        for (Conversation c : seed.conversations) {
            if (c.participants.contains(u.name)) mine.add(c);
        }
        mine.sort(Comparator.comparing((Conversation c) -> date(last(c.messages).time)).reversed());
        int start = num(p, 0);
        int last = Math.min(num(p, 1), mine.size() - 1);
        List<Object> list = new ArrayList<>();
        for (int i = start; i <= last; i++) {
            Conversation c = mine.get(i);
            Map<String, Object> participants = new LinkedHashMap<>();
            for (String name : c.participants) {
                User pu = userByName(name);
                Map<String, Object> info = new LinkedHashMap<>();
                // "username" carries the name to show, as XML-RPC base64
                info.put("username", pu.display.getBytes(StandardCharsets.UTF_8));
                info.put("icon_url", pu.icon);
                participants.put(name, info);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("conv_id", c.id);
            m.put("conv_subject", c.subject);
            m.put("author", c.messages.get(0).author);
            m.put("last_time", date(last(c.messages).time));
            m.put("participants", participants);
            list.add(m);
        }
        return map("list", list);
    }

    /** Newest activity first; start and last (inclusive) are the params at index i and i+1. */
    private Map<String, Object> page(List<Topic> list, List<Object> p, int i, User me) {
        list.sort(Comparator.comparing((Topic t) -> date(last(t.posts).time)).reversed());
        // For example, params 0 and 9 on 4 topics give rows 0 to 3; an empty list gives last -1
        // and no rows.
        return topics(list, num(p, i), Math.min(num(p, i + 1), list.size() - 1), me);
    }

    private Map<String, Object> topics(List<Topic> list, int start, int last, User me) {
        List<Object> out = new ArrayList<>();
        for (int i = start; i <= last; i++) {
            out.add(topic(list.get(i), me));
        }
        return map("topics", out);
    }

    private Map<String, Object> topic(Topic t, User me) {
        Post first = t.posts.get(0);
        User author = userByName(first.author);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("forum_id", t.forum);
        m.put("topic_id", t.id);
        m.put("topic_title", t.title);
        m.put("is_sticky", "sticky".equals(t.type));
        m.put("is_announcement", "announcement".equals(t.type));
        m.put("is_closed", t.closed);
        m.put("new_post", me != null && !me.read.contains(t.id));
        m.put("is_subscribed", me != null && me.subscribedTopics.contains(t.id));
        m.put("reply_number", t.posts.size() - 1);
        m.put("view_number", t.views);
        m.put("like_count", t.likes);
        m.put("topic_author_username", author.name);
        m.put("topic_author_display_name", author.display);
        m.put("icon_url", author.icon);
        m.put("post_time", date(first.time));
        m.put("last_reply_time", date(last(t.posts).time));
        m.put("short_content", first.text.length() > 100 ? first.text.substring(0, 100) : first.text);
        return m;
    }

    private Map<String, Object> forum(Forum f, String parentId, User me, boolean withChildren) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("forum_id", f.id);
        m.put("forum_name", f.name);
        m.put("sub_only", f.subOnly);
        m.put("parent_id", parentId);
        boolean unread = false;
        for (Topic t : seed.topics) {
            unread |= me != null && t.forum.equals(f.id) && !me.read.contains(t.id);
        }
        m.put("new_post", unread);
        if (withChildren && !f.children.isEmpty()) {
            List<Object> children = new ArrayList<>();
            for (Forum c : f.children) {
                children.add(forum(c, f.id, me, true));
            }
            m.put("child", children);
        }
        return m;
    }

    private Map<String, Object> user(User u) {
        int posts = 0;
        for (Topic t : seed.topics) {
            for (Post p : t.posts) {
                if (p.author.equals(u.name)) posts++;
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", u.id);
        m.put("username", u.name);
        m.put("display_name", u.display);
        m.put("icon_url", u.icon);
        m.put("post_count", posts);
        m.put("reg_time", date(u.registered));
        m.put("is_online", online().contains(u));
        return m;
    }

    private Map<String, Object> message(String from, String subject, String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msg_from", from);
        m.put("msg_subject", subject);
        m.put("text_body", text);
        return m;
    }

    private Map<String, Object> stats() {
        int posts = 0;
        Set<String> active = new LinkedHashSet<>();
        for (Topic t : seed.topics) {
            posts += t.posts.size();
            for (Post p : t.posts) {
                active.add(p.author);
            }
        }
        int guests = 0;
        long now = System.currentTimeMillis();
        for (Session s : sessions.values()) {
            if (s.user == null && now - s.lastSeen < ONLINE_MILLIS) guests++;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("total_threads", seed.topics.size());
        m.put("total_posts", posts);
        m.put("total_members", seed.users.size());
        m.put("active_members", active.size());
        m.put("total_online", online().size());
        m.put("guest_online", guests);
        return m;
    }

    // ----- lookups and helpers -----

    private Set<User> online() {
        Set<User> users = new LinkedHashSet<>();
        long now = System.currentTimeMillis();
        for (Session s : sessions.values()) {
            if (s.user != null && now - s.lastSeen < ONLINE_MILLIS) users.add(s.user);
        }
        return users;
    }

    private User signedIn(User me) {
        if (me == null) throw new XmlRpc.Fault(401, "Please sign in");
        return me;
    }

    /** The named member, or the signed-in one when no name or id is given. */
    private User member(String name, String id, User me) {
        if (name.isEmpty() && id.isEmpty()) return signedIn(me);
        User u = findUser(name, id);
        if (u == null) throw new XmlRpc.Fault(404, "No such member");
        return u;
    }

    private User findUser(String name, String id) {
        for (User u : seed.users) {
            if (u.name.equals(name) || u.id.equals(id)) return u;
        }
        return null;
    }

    private User userByName(String name) {
        for (User u : seed.users) {
            if (u.name.equalsIgnoreCase(name)) return u;
        }
        return null;
    }

    private Topic topic(String id) {
        for (Topic t : seed.topics) {
            if (t.id.equals(id)) return t;
        }
        return null;
    }

    private boolean postedIn(Topic t, User u, int from) {
        for (int i = from; i < t.posts.size(); i++) {
            if (t.posts.get(i).author.equals(u.name)) return true;
        }
        return false;
    }

    /** Every forum with its parent (null for the top level). */
    private List<Forum[]> allForums() {
        List<Forum[]> all = new ArrayList<>();
        for (Forum f : seed.forums) {
            addForums(all, f, null);
        }
        return all;
    }

    private void addForums(List<Forum[]> all, Forum f, Forum parent) {
        all.add(new Forum[]{f, parent});
        for (Forum c : f.children) {
            addForums(all, c, f);
        }
    }

    private Forum[] forumById(String id) {
        for (Forum[] f : allForums()) {
            if (f[0].id.equals(id)) return f;
        }
        return null;
    }

    /**
     * Ids are numeric strings and the next one is the highest plus one: ids 1, 2 and 7 give 8, and
     * no ids give 1. A non-numeric id throws, and the call ends as fault 1.
     */
    private static int nextId(Stream<String> ids) {
        return ids.mapToInt(Integer::parseInt).max().orElse(0) + 1;
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static Date date(String iso) {
        return iso == null ? null : Date.from(Instant.parse(iso));
    }

    private static Map<String, Object> result(boolean ok, String text) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", ok);
        r.put("result_text", text);
        return r;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put(key, value);
        return r;
    }

    private static String str(List<Object> p, int i) {
        return i < p.size() ? str(p.get(i)) : "";
    }

    private static String str(Object o) {
        if (o == null) return "";
        if (o instanceof byte[]) return new String((byte[]) o, StandardCharsets.UTF_8);
        return o.toString();
    }

    private static int num(List<Object> p, int i) {
        Object o = i < p.size() ? p.get(i) : null;
        // A missing or non-integer param counts as 0.
        return o instanceof Integer ? (Integer) o : 0;
    }
}
