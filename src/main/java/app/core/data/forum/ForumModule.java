package app.core.data.forum;

import java.util.List;

/**
 * One forum the app knows: where it is, what it supports (config), who is using it (session) and
 * its forum tree.
 */
public class ForumModule {
    public long id;
    public String name;
    public String address;
    public Config config;
    public Session session;
    public List<Forum> forums;
    public List<Forum> subscribedForums;

    public static class Config {
        public boolean searchSupported;
        public boolean newPostIndicator;
    }

    /** A guest session has no user. */
    public static class Session {
        public String userId;
        public String userName;
    }

    public boolean isSignedIn() {
        return session != null && session.userId != null;
    }

    public boolean isSearchSupported() {
        return config != null && config.searchSupported;
    }

    public boolean supportsNewPostIndicator() {
        return config != null && config.newPostIndicator;
    }
}
