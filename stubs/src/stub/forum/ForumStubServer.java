/*
 * Stand-in for a forum's XML-RPC server, which can't be had here. It answers every method that
 * core.base.service.ForumService calls, from in-memory state loaded from a JSON data file
 * (stubs/forum-sample.json is a sample). Run it alone with: ForumStubServer <port> <data file>.
 */
package stub.forum;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.ServletWebServer;
import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForumStubServer extends XmlRpcServlet {
    public static class User {
        String id, name, password, avatar;
    }

    public static class Forum {
        String id, name, parent;
        boolean category;
    }

    public static class Post {
        String author, text;
        Date time;
    }

    public static class Topic {
        String id, forum, title;
        int views, likes;
        boolean sticky, announcement, closed, deleted;
        final List<Post> posts = new ArrayList<>();

        Post first() {
            return posts.get(0);
        }

        Date lastTime() {
            return posts.get(posts.size() - 1).time;
        }
    }

    public static class Conversation {
        String id, title, starter;
        Date time;
        final List<String> participants = new ArrayList<>();
    }

    final JSONObject config;
    final Map<String, User> users = new HashMap<>();
    final List<Forum> forums = new ArrayList<>();
    final List<Topic> topics = new ArrayList<>();
    final List<Conversation> conversations = new ArrayList<>();
    final Map<String, Set<String>> subscribedTopics = new HashMap<>();
    final Map<String, Set<String>> subscribedForums = new HashMap<>();
    final Map<String, Set<String>> unread = new HashMap<>();
    /** Session cookie to signed-in user id, "" for a guest. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final ThreadLocal<String> session = new ThreadLocal<>();
    ServletWebServer webServer;

    public ForumStubServer(Path dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        config = data.getJSONObject("config");
        JSONArray array = data.getJSONArray("users");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            User user = new User();
            user.id = json.getString("id");
            user.name = json.getString("name");
            user.password = json.getString("password");
            user.avatar = json.optString("avatar", "");
            users.put(user.id, user);
        }
        array = data.getJSONArray("forums");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Forum forum = new Forum();
            forum.id = json.getString("id");
            forum.name = json.getString("name");
            forum.parent = json.optString("parent", "-1");
            forum.category = json.optBoolean("category");
            forums.add(forum);
        }
        array = data.getJSONArray("topics");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Topic topic = new Topic();
            topic.id = json.getString("id");
            topic.forum = json.getString("forum");
            topic.title = json.getString("title");
            topic.views = json.optInt("views");
            topic.likes = json.optInt("likes");
            topic.sticky = json.optBoolean("sticky");
            topic.announcement = json.optBoolean("announcement");
            topic.closed = json.optBoolean("closed");
            topic.deleted = json.optBoolean("deleted");
            JSONArray posts = json.getJSONArray("posts");
            for (int j = 0; j < posts.length(); j++) {
                JSONObject p = posts.getJSONObject(j);
                topic.posts.add(post(p.getString("author"), p.getString("text"),
                        Date.from(Instant.parse(p.getString("time")))));
            }
            topics.add(topic);
        }
        array = data.getJSONArray("conversations");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Conversation conversation = new Conversation();
            conversation.id = json.getString("id");
            conversation.title = json.getString("title");
            conversation.starter = json.getString("starter");
            conversation.time = Date.from(Instant.parse(json.getString("time")));
            JSONArray participants = json.getJSONArray("participants");
            for (int j = 0; j < participants.length(); j++)
                conversation.participants.add(participants.getString(j));
            conversations.add(conversation);
        }
        readSets(data.getJSONObject("subscribed_topics"), subscribedTopics);
        readSets(data.getJSONObject("subscribed_forums"), subscribedForums);
        readSets(data.getJSONObject("unread"), unread);
    }

    static void readSets(JSONObject json, Map<String, Set<String>> into) throws Exception {
        for (String user : json.keySet()) {
            Set<String> ids = set(into, user);
            JSONArray array = json.getJSONArray(user);
            for (int i = 0; i < array.length(); i++) ids.add(array.getString(i));
        }
    }

    static Set<String> set(Map<String, Set<String>> map, String user) {
        return map.computeIfAbsent(user, key -> new LinkedHashSet<>());
    }

    static Post post(String author, String text, Date time) {
        Post post = new Post();
        post.author = author;
        post.text = text;
        post.time = time;
        return post;
    }

    /** Starts on the port (0: any free one) of this machine's loopback address. */
    public static ForumStubServer start(int port, Path dataFile) throws Exception {
        ForumStubServer servlet = new ForumStubServer(dataFile);
        servlet.webServer = new ServletWebServer(servlet, port, java.net.InetAddress.getLoopbackAddress());
        servlet.webServer.start();
        return servlet;
    }

    public int getPort() {
        return webServer.getPort();
    }

    public void stop() {
        webServer.shutdown();
    }

    public static void main(String[] args) throws Exception {
        ForumStubServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Forum stub server on http://localhost:" + server.getPort() + "/");
    }

    /** Every call runs in the session of its cookie; a call without one gets a new guest session. */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Apache XML-RPC's XmlRpcServlet keeps no sessions, but this one does. It reads only a
        // Cookie header that starts with "session=". A missing or unknown id gets a fresh guest
        // session, which is sent back in Set-Cookie before the call is handled.
        String cookie = request.getHeader("Cookie");
        String id = cookie != null && cookie.startsWith("session=") ? cookie.substring(8) : null;
        if (id == null || !sessions.containsKey(id)) {
            id = UUID.randomUUID().toString();
            sessions.put(id, "");
            response.setHeader("Set-Cookie", "session=" + id + "; Path=/");
        }
        session.set(id);
        super.doPost(request, response);
    }

    /**
     * In this stub the handler mapping is not the one XmlRpcServlet builds from its
     * XmlRpcServlet.properties resource, which finds handler classes by name. Instead every method
     * name goes to call, one call at a time under the servlet's lock. A name that call does not
     * handle fails only when call throws.
     */
    @Override
    protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() {
        return name -> request -> {
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++) params[i] = request.getParameter(i);
            synchronized (this) {
                return call(name, params);
            }
        };
    }

    /** A reply that refuses the call with a message. */
    static Map<String, Object> refuse(String message) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("result", false);
        reply.put("result_text", bytes(message));
        return reply;
    }

    static Map<String, Object> ok() {
        Map<String, Object> reply = new HashMap<>();
        reply.put("result", true);
        return reply;
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }

    Object call(String method, Object[] p) throws XmlRpcException {
        String user = sessions.get(session.get());
        boolean guest = user.isEmpty();
        switch (method) {
            case "get_config": {
                Map<String, Object> reply = ok();
                reply.put("guest_search", config.optBoolean("guest_search"));
                reply.put("new_post_indicator", config.optBoolean("new_post_indicator"));
                return reply;
            }
            case "login": {
                User found = userByName(text(p[0]));
                if (found == null || !found.password.equals(text(p[1])))
                    return refuse("The user name or password is wrong");
                sessions.put(session.get(), found.id);
                Map<String, Object> reply = ok();
                reply.put("user_id", found.id);
                reply.put("username", bytes(found.name));
                return reply;
            }
            case "get_forum":
                return forumList(user, forum -> true);
            case "get_latest_topic":
                return page(user, topic -> true, p[0], p[1]);
            case "get_topic": {
                String mode = (String) p[3];
                return page(user, topic -> topic.forum.equals(p[0]) && ("TOP".equals(mode) ? topic.sticky
                        : "ANN".equals(mode) ? topic.announcement
                        : !topic.sticky && !topic.announcement), p[1], p[2]);
            }
            case "search_topic": {
                String query = text(p[0]).toLowerCase();
                return page(user, topic -> topic.title.toLowerCase().contains(query)
                        || topic.posts.stream().anyMatch(post -> post.text.toLowerCase().contains(query)),
                        p[1], p[2]);
            }
            case "get_participated_topic":
            case "get_user_topic":
            case "get_user_reply_post": {
                User of = users.get(p[method.equals("get_participated_topic") ? 4 : 1]);
                if (of == null) of = userByName(text(p[0]));
                if (of == null) return refuse("There is no such user");
                String id = of.id;
                Predicate<Topic> rule = method.equals("get_user_topic")
                        ? topic -> topic.first().author.equals(id)
                        : method.equals("get_user_reply_post")
                        ? topic -> topic.posts.stream().skip(1).anyMatch(post -> post.author.equals(id))
                        : topic -> topic.posts.stream().anyMatch(post -> post.author.equals(id));
                return method.equals("get_participated_topic") ? page(user, rule, p[1], p[2])
                        : page(user, rule, 0, Integer.MAX_VALUE);
            }
        }
        if (guest) return refuse("Please sign in first");
        switch (method) {
            case "get_subscribed_topic":
                return page(user, topic -> set(subscribedTopics, user).contains(topic.id), p[0], p[1]);
            case "get_unread_topic":
                return page(user, topic -> set(unread, user).contains(topic.id), p[0], p[1]);
            case "get_subscribed_forum":
                return forumList(user, forum -> set(subscribedForums, user).contains(forum.id));
            case "subscribe_topic":
            case "unsubscribe_topic": {
                if (topic((String) p[0]) == null) return refuse("There is no such topic");
                if (method.equals("subscribe_topic")) set(subscribedTopics, user).add((String) p[0]);
                else set(subscribedTopics, user).remove(p[0]);
                return ok();
            }
            case "new_topic": {
                Forum forum = forums.stream().filter(f -> f.id.equals(p[0])).findFirst().orElse(null);
                if (forum == null || forum.category) return refuse("Topics can't be posted here");
                Topic topic = new Topic();
                topic.id = String.valueOf(1000 + topics.size());
                topic.forum = forum.id;
                topic.title = text(p[1]);
                topic.posts.add(post(user, text(p[2]), new Date()));
                topics.add(topic);
                Map<String, Object> reply = ok();
                reply.put("topic_id", topic.id);
                return reply;
            }
            case "new_conversation": {
                Conversation conversation = new Conversation();
                conversation.participants.add(user);
                for (Object name : (Object[]) p[0]) {
                    User to = userByName(text(name));
                    if (to == null) return refuse("There is no user named " + text(name));
                    conversation.participants.add(to.id);
                }
                conversation.id = String.valueOf(conversations.size() + 1);
                conversation.title = text(p[1]);
                conversation.starter = user;
                conversation.time = new Date();
                conversations.add(conversation);
                Map<String, Object> reply = ok();
                reply.put("conv_id", conversation.id);
                return reply;
            }
            case "get_conversations": {
                List<Conversation> mine = new ArrayList<>();
                for (Conversation c : conversations) if (c.participants.contains(user)) mine.add(c);
                mine.sort(Comparator.comparing((Conversation c) -> c.time).reversed());
                List<Object> list = new ArrayList<>();
                for (Conversation c : range(mine, p[0], p[1])) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("conv_id", c.id);
                    map.put("conv_subject", bytes(c.title));
                    map.put("msg_from_id", c.starter);
                    map.put("last_conv_time", c.time);
                    Map<String, Object> participants = new HashMap<>();
                    for (String id : c.participants) {
                        User member = users.get(id);
                        if (member == null) continue;
                        Map<String, Object> info = new HashMap<>();
                        info.put("username", bytes(member.name));
                        info.put("icon_url", member.avatar);
                        participants.put(id, info);
                    }
                    map.put("participants", participants);
                    list.add(map);
                }
                Map<String, Object> reply = ok();
                reply.put("conversation_count", mine.size());
                reply.put("list", list.toArray());
                return reply;
            }
        }
        throw new XmlRpcException("Unknown method " + method);
    }

    User userByName(String name) {
        for (User user : users.values()) if (user.name.equalsIgnoreCase(name)) return user;
        return null;
    }

    Topic topic(String id) {
        for (Topic topic : topics) if (topic.id.equals(id)) return topic;
        return null;
    }

    /** Items start to end (both included) of the list. */
    static <T> List<T> range(List<T> list, Object start, Object end) {
        int from = Math.min((Integer) start, list.size());
        int to = (int) Math.min((long) (Integer) end + 1, list.size());
        return list.subList(from, Math.max(from, to));
    }

    Map<String, Object> forumList(String user, Predicate<Forum> rule) {
        List<Object> list = new ArrayList<>();
        for (Forum forum : forums) {
            if (!rule.test(forum)) continue;
            Map<String, Object> map = new HashMap<>();
            map.put("forum_id", forum.id);
            map.put("forum_name", bytes(forum.name));
            map.put("parent_id", forum.parent);
            map.put("sub_only", forum.category);
            map.put("new_post", topics.stream().anyMatch(topic -> topic.forum.equals(forum.id)
                    && set(unread, user).contains(topic.id)));
            list.add(map);
        }
        Map<String, Object> reply = ok();
        reply.put("forums", list.toArray());
        return reply;
    }

    /** The matching topics, latest activity first, items start to end. */
    Map<String, Object> page(String user, Predicate<Topic> rule, Object start, Object end) {
        List<Topic> matches = new ArrayList<>();
        for (Topic topic : topics) if (rule.test(topic)) matches.add(topic);
        matches.sort(Comparator.comparing(Topic::lastTime).reversed());
        List<Object> list = new ArrayList<>();
        for (Topic topic : range(matches, start, end)) {
            User author = users.get(topic.first().author);
            Map<String, Object> map = new HashMap<>();
            map.put("forum_id", topic.forum);
            map.put("topic_id", topic.id);
            map.put("topic_title", bytes(topic.title));
            String text = topic.first().text;
            map.put("short_content", bytes(text.length() > 100 ? text.substring(0, 100) : text));
            map.put("topic_author_name", bytes(author == null ? topic.first().author : author.name));
            if (author != null) map.put("icon_url", author.avatar);
            map.put("post_time", topic.first().time);
            if (topic.posts.size() > 1) map.put("last_reply_time", topic.lastTime());
            map.put("reply_number", topic.posts.size() - 1);
            map.put("view_number", topic.views);
            map.put("like_count", topic.likes);
            map.put("is_sticky", topic.sticky);
            map.put("is_announcement", topic.announcement);
            map.put("is_closed", topic.closed);
            map.put("is_deleted", topic.deleted);
            map.put("new_post", set(unread, user).contains(topic.id));
            map.put("is_subscribed", set(subscribedTopics, user).contains(topic.id));
            list.add(map);
        }
        Map<String, Object> reply = ok();
        reply.put("total_topic_num", matches.size());
        reply.put("topics", list.toArray());
        return reply;
    }
}
