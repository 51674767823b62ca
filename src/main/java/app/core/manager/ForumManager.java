/*
 * Loads the app's forum modules from a raw JSON resource once, at construction, and sends every
 * forum request through a ForumService client that is kept per resolved address. Each method looks
 * the module up by id, calls the service with a method name and parameters, and turns the reply
 * into topics, forums, a session or a result wrapper. Config, forum tree, session and subscribed
 * forums are written onto the shared ForumModule objects, so loadConfig and signIn must run before
 * screens read them. Paged calls ask for a zero-based, inclusive index range.
 */
package app.core.manager;

import android.net.Uri;

import com.wellaren.context.ApplicationContext;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.Forum;
import app.core.data.forum.ForumModule;
import app.core.data.forum.Topic;
import core.base.data.forum.ConversationPage;
import core.base.service.ForumService;
import mel.vanuatu.news.feeds.ky.R;

import static core.base.service.ForumService.bytes;

/**
 * The app's forum modules, read from res/raw/forum_modules.json, and every forum call the screens
 * make, each through the module's ForumService. Page p of size n asks for items p*n to p*n+n-1.
 */
public class ForumManager {
    /**
     * Result of an action call: the success flag and server message copied from the service, with
     * the raw reply map as data.
     */
    public static class ActionResult extends ForumService.Result<Map<String, Object>> {
    }

    /**
     * Result of a per-user topic list; data is set only when the server reports success.
     */
    public static class TopicListResult extends ForumService.Result<List<Topic>> {
    }

    public final ApplicationContext applicationContext;
    /**
     * Filled once by the constructor in file order; getModule scans it front to back, so the first
     * entry with a given id wins.
     */
    public final List<ForumModule> modules = new ArrayList<>();
    /**
     * Keyed by resolved address, so modules that resolve to the same address share one client.
     */
    public final Map<String, ForumService> services = new HashMap<>();
    /**
     * Credentials from the last successful sign-in or setCredentials call; signIn(moduleId) reuses
     * them for whichever module it is given.
     */
    public String userName;
    public String password;

    public ForumManager(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        // Each array element must carry id, name and address. A missing key or a malformed file
        // makes the JSON calls throw, and the constructor then fails as a whole.
        try (InputStream in = applicationContext.getResources().openRawResource(R.raw.forum_modules)) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                ForumModule module = new ForumModule();
                module.id = json.getLong("id");
                module.name = json.getString("name");
                module.address = json.getString("address");
                modules.add(module);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("forum_modules is unreadable", ex);
        }
    }

    /**
     * Linear search; returns null when no module has the id.
     */
    public ForumModule getModule(long moduleId) {
        for (ForumModule module : modules)
            if (module.id == moduleId) return module;
        return null;
    }

    /** The module's client, one per address; the address setting wins over the data file's. */
    public synchronized ForumService service(long moduleId) throws Exception {
        // The settings pick the address for the module. A changed address setting gets a new
        // client on the next call, and the old client stays in the map. The method is
        // synchronized, so two background tasks cannot create two clients for one address.
        String address = applicationContext.settings.getForumAddress(getModule(moduleId));
        ForumService service = services.get(address);
        if (service == null) {
            service = new ForumService(address);
            services.put(address, service);
        }
        return service;
    }

    public Forum getForum(long moduleId, String forumId) {
        ForumModule module = getModule(moduleId);
        // Null until loadConfig has stored the forum tree.
        if (module.forums == null) return null;
        for (Forum forum : module.forums)
            if (forum.id.equals(forumId)) return forum;
        return null;
    }

    /** Reads what the forum supports and its forum tree into the module. */
    public void loadConfig(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        // Config and forum tree come from two separate calls, get_config and get_forum.
        Map<String, Object> reply = service(moduleId).call("get_config");
        ForumModule.Config config = new ForumModule.Config();
        config.searchSupported = ForumService.flag(reply, "guest_search");
        config.newPostIndicator = ForumService.flag(reply, "new_post_indicator");
        module.forums = ForumService.forums(service(moduleId).list("get_forum"));
        // Config is assigned only after the forum tree has been fetched. If get_forum throws, the
        // module keeps its previous config.
        module.config = config;
    }

    public boolean hasCredentials() {
        // An empty user name counts as no credentials; the password is not checked.
        return userName != null && userName.length() > 0;
    }

    public void setCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * Signs in with the credentials set, if any; without them, or when the server refuses them, the
     * module gets a guest session.
     */
    public void signIn(long moduleId) throws Exception {
        // Short-circuit: without credentials no login request is sent. A refused login replaces
        // any earlier session with a guest one. An exception from the call propagates and leaves
        // the session as it was.
        if (!hasCredentials() || !signIn(moduleId, userName, password).success)
            getModule(moduleId).session = new ForumModule.Session();
    }

    /** Signs in as that user; on success the credentials are kept and the module signed in. */
    public ActionResult signIn(long moduleId, String userName, String password) throws Exception {
        // On success the reply map supplies user_id and username for the new session.
        ActionResult result = action(moduleId, "login", bytes(userName), bytes(password));
        if (result.success) {
            ForumModule.Session session = new ForumModule.Session();
            session.userId = ForumService.text(result.data.get("user_id"));
            session.userName = ForumService.text(result.data.get("username"));
            getModule(moduleId).session = session;
            // Stored only after success, so a failed attempt keeps the previous credentials.
            setCredentials(userName, password);
        }
        return result;
    }

    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode)
            throws Exception {
        // Example: page 2 with pageSize 20 requests items 40 through 59; page 0 requests 0 through
        // 19.
        return ForumService.topics(service(moduleId).list("get_topic", forumId,
                page * pageSize, page * pageSize + pageSize - 1, mode));
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return ForumService.topics(service(moduleId).list("get_subscribed_topic",
                page * pageSize, page * pageSize + pageSize - 1));
    }

    /** Fetches the subscribed forums unless the module holds them already. */
    public void refreshSubscribedForums(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        // Cached until resetSubscriptions clears it. Callers must reset before refreshing to see a
        // subscription change.
        if (module.subscribedForums == null)
            module.subscribedForums = ForumService.forums(service(moduleId).list("get_subscribed_forum"));
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        // Null before refreshSubscribedForums has run, or after a reset.
        return getModule(moduleId).subscribedForums;
    }

    public void resetSubscriptions(long moduleId) {
        // Clears the cache so the next refreshSubscribedForums fetches the list again.
        getModule(moduleId).subscribedForums = null;
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName,
            String userId) throws Exception {
        // A null userId is sent as an empty string; the parameter before it is always sent empty.
        return ForumService.topics(service(moduleId).list("get_participated_topic", bytes(userName),
                page * pageSize, page * pageSize + pageSize - 1, "", userId == null ? "" : userId));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return ForumService.topics(service(moduleId).list("get_unread_topic",
                page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<Topic> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
        return ForumService.topics(service(moduleId).list("get_latest_topic",
                page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query)
            throws Exception {
        // The query passes through bytes like the other user-entered text.
        return ForumService.topics(service(moduleId).list("search_topic", bytes(query),
                page * pageSize, page * pageSize + pageSize - 1));
    }

    public TopicListResult getTopicsStartedBy(long moduleId, String userName, String userId)
            throws Exception {
        return topicList(moduleId, "get_user_topic", userName, userId);
    }

    public TopicListResult getTopicsRepliedBy(long moduleId, String userName, String userId)
            throws Exception {
        return topicList(moduleId, "get_user_reply_post", userName, userId);
    }

    /**
     * Shared by the started-by and replied-by lists. It runs the method as an action and converts
     * the reply map to topics only on success; on failure data stays null and message carries the
     * server's text.
     */
    public TopicListResult topicList(long moduleId, String method, String userName, String userId)
            throws Exception {
        ActionResult reply = action(moduleId, method, bytes(userName), userId == null ? "" : userId);
        TopicListResult result = new TopicListResult();
        result.success = reply.success;
        result.message = reply.message;
        if (reply.success) result.data = ForumService.topics(reply.data);
        return result;
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return action(moduleId, "subscribe_topic", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return action(moduleId, "unsubscribe_topic", topicId);
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String text)
            throws Exception {
        return action(moduleId, "new_topic", forumId, bytes(subject), bytes(text));
    }

    public ActionResult newConversation(long moduleId, List<String> userNames, String subject,
            String text) throws Exception {
        // Each recipient goes through bytes on its own, and the whole array travels as a single
        // parameter.
        Object[] names = new Object[userNames.size()];
        for (int i = 0; i < names.length; i++) names[i] = bytes(userNames.get(i));
        return action(moduleId, "new_conversation", names, bytes(subject), bytes(text));
    }

    public ForumService.Result<ConversationPage> getConversations(long moduleId, int page,
            int pageSize) throws Exception {
        // Uses the same inclusive range as the other paged calls, e.g. page 1 of size 10 asks for
        // 10 through 19.
        ActionResult reply = action(moduleId, "get_conversations",
                page * pageSize, page * pageSize + pageSize - 1);
        ForumService.Result<ConversationPage> result = new ForumService.Result<>();
        result.success = reply.success;
        result.message = reply.message;
        if (reply.success) result.data = ForumService.conversations(reply.data);
        return result;
    }

    /**
     * Copies the generic service result into an ActionResult so callers get the named type; the
     * data map is the same object as the service's.
     */
    public ActionResult action(long moduleId, String method, Object... params) throws Exception {
        ForumService.Result<Map<String, Object>> reply = service(moduleId).action(method, params);
        ActionResult result = new ActionResult();
        result.success = reply.success;
        result.message = reply.message;
        result.data = reply.data;
        return result;
    }

    /** The topic's web page on the module's site. */
    public static String buildTopicUrl(ForumModule module, String topicId, String title,
            String forumId, boolean isAnnouncement) {
        return site(module) + "viewtopic.php?f=" + forumId + "&t=" + topicId;
    }

    /** The conversation's web page on the module's site. */
    public static String buildConversationUrl(ForumModule module, String conversationId) {
        return site(module) + "conversation.php?c=" + conversationId;
    }

    public static String site(ForumModule module) {
        Uri address = Uri.parse(module.address);
        // Keeps only scheme and authority and adds a slash, so any path in the module address is
        // dropped.
        return address.getScheme() + "://" + address.getEncodedAuthority() + "/";
    }
}
