/*
 * Keeps one forum module's per-session state in public fields and derives its checks from them.
 * isSignedIn needs both the signedIn flag and a user, so a user object left over without a
 * signed-in session does not count. Every feature check returns false while config is null, so
 * features stay hidden until the server's config has loaded. A reset that sets config back to null
 * therefore hides them again until the reload.
 */
package app.data.forum;

import java.util.List;

/**
 * A forum module and its session with the forum server: the server's config, the signed-in user,
 * the session cookie and the forum tree.
 */
public class ForumModule {
    public long moduleId;
    /** The XML-RPC endpoint (module JsonData "Url"). */
    public String url;
    /** null until loaded; reloaded after resetSession. */
    public ForumConfig config;
    /** The signed-in user; null when signed out. */
    public ForumUser user;
    /** The session cookie the server set, sent with every call (guests have one too). */
    public String cookie;
    /** The server session is signed in (set by signIn, cleared by signOut/resetSession). */
    public boolean signedIn;
    /** Every forum of the tree (flat, linked by parentId); null until loaded. */
    public List<ForumInfo> forums;
    /** Filled by syncSubscribedForums. */
    public List<ForumInfo> subscribedForums;

    public boolean isSignedIn() {
        return signedIn && user != null;
    }

    public boolean isGuestSearchAllowed() {
        return config != null && config.guestSearch;
    }

    public boolean isSignUpEnabled() {
        return config != null && config.signUp;
    }

    public boolean isMessageEnabled() {
        return config != null && config.message;
    }

    public boolean isConversationEnabled() {
        return config != null && config.conversation;
    }

    public boolean isPeopleEnabled() {
        return config != null && config.people;
    }

    public boolean isStatisticsEnabled() {
        return config != null && config.statistics;
    }

    public boolean supportsReadStatus() {
        return config != null && config.readStatus;
    }
}
