/*
 * Talks XML-RPC to one server address and turns its replies into app objects, holding the session
 * cookie the server sets and sending it back on later calls. call executes a method and casts the
 * reply to a struct; action folds the outcome into a Result without throwing, while list throws on
 * a refusal. The static helpers read reply fields with defaults, and topics, forums and
 * conversations map the reply arrays into Topic, Forum and ConversationPage objects.
 */
package core.base.service;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.Forum;
import app.core.data.forum.Topic;
import core.base.data.forum.Conversation;
import core.base.data.forum.ConversationPage;

/**
 * The XML-RPC client of one forum. Texts travel as base64 (byte[]), structs as maps and arrays as
 * Object[]; the session is the cookie the server sets.
 */
public class ForumService {
    /**
     * Outcome of action: success and the server's message, with data holding the whole reply, or
     * null after an exception.
     */
    public static class Result<T> {
        public boolean success;
        public String message;
        public T data;
    }

    public final XmlRpcClient client = new XmlRpcClient();
    /**
     * Volatile because the transport reads and writes it on whichever thread runs a call, so every
     * later request sees the latest session.
     */
    public volatile String cookie;

    /**
     * Throws when the address is not a valid URL, so no service exists for a malformed module
     * address.
     */
    public ForumService(String address) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(address));
        // Both timeouts are in milliseconds: 15 s to connect and 30 s to wait for the reply.
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        client.setConfig(config);
        // The factory builds a new transport for each request, each reading and writing the shared
        // cookie field.
        client.setTransportFactory(() -> new XmlRpcSunHttpTransport(client) {
            @Override
            protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
                super.initHttpHeaders(request);
                if (cookie != null) setRequestHeader("Cookie", cookie);
            }

            @Override
            protected InputStream getInputStream() throws XmlRpcException {
                String setCookie = getURLConnection().getHeaderField("Set-Cookie");
                // Keeps only the name=value part before the first semicolon, dropping attributes;
                // for example "sid=abc; Path=/" becomes "sid=abc". Each reply that sets a cookie
                // replaces the stored one.
                if (setCookie != null) cookie = setCookie.split(";", 2)[0];
                return super.getInputStream();
            }
        });
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String method, Object... params) throws XmlRpcException {
        // A reply that is not a struct fails this cast with ClassCastException.
        return (Map<String, Object>) client.execute(method, params);
    }

    /** Calls a method whose reply carries result and result_text; data is the whole reply. */
    public Result<Map<String, Object>> action(String method, Object... params) {
        Result<Map<String, Object>> result = new Result<>();
        try {
            result.data = call(method, params);
            // Only an explicit false counts as refusal, so a reply without a result field
            // succeeds.
            result.success = !Boolean.FALSE.equals(result.data.get("result"));
            result.message = text(result.data.get("result_text"));
        } catch (Exception ex) {
            // On an exception the message is the exception's own and data stays null.
            result.success = false;
            result.message = ex.getMessage();
        }
        return result;
    }

    /** Calls a list method; a refusal is thrown with the server's text. */
    public Map<String, Object> list(String method, Object... params) throws XmlRpcException {
        Map<String, Object> reply = call(method, params);
        // Same refusal rule as action, but the caller gets the server's text as the exception
        // message.
        if (Boolean.FALSE.equals(reply.get("result")))
            throw new XmlRpcException(text(reply.get("result_text")));
        return reply;
    }

    public static byte[] bytes(String text) {
        // Null becomes a zero-length array, so a text parameter is never null.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String text(Object value) {
        // Base64 fields arrive as byte[] and are decoded as UTF-8; any other value uses toString,
        // so an Integer 5 gives "5".
        if (value instanceof byte[]) return new String((byte[]) value, StandardCharsets.UTF_8);
        return value == null ? null : value.toString();
    }

    public static boolean flag(Map<String, Object> map, String key) {
        // Only Boolean.TRUE counts; a missing or non-boolean value gives false.
        return Boolean.TRUE.equals(map.get(key));
    }

    public static int number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // A missing or non-Integer value gives 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    @SuppressWarnings("unchecked")
    public static List<Topic> topics(Map<String, Object> reply) {
        List<Topic> topics = new ArrayList<>();
        Object[] array = (Object[]) reply.get("topics");
        // A reply without a topics array yields an empty list.
        if (array == null) return topics;
        for (Object element : array) {
            Map<String, Object> map = (Map<String, Object>) element;
            Topic topic = new Topic();
            topic.forumId = text(map.get("forum_id"));
            topic.topicId = text(map.get("topic_id"));
            topic.title = text(map.get("topic_title"));
            topic.shortContent = text(map.get("short_content"));
            topic.iconUrl = text(map.get("icon_url"));
            topic.authorName = text(map.get("topic_author_name"));
            topic.authorUserName = text(map.get("topic_author_username"));
            // XML-RPC dateTime values arrive as java.util.Date, so they are cast as they are.
            topic.postTime = (Date) map.get("post_time");
            topic.lastReplyTime = (Date) map.get("last_reply_time");
            topic.replyCount = number(map, "reply_number");
            topic.viewCount = number(map, "view_number");
            topic.likeCount = number(map, "like_count");
            topic.isSticky = flag(map, "is_sticky");
            topic.isAnnouncement = flag(map, "is_announcement");
            topic.isClosed = flag(map, "is_closed");
            topic.isDeleted = flag(map, "is_deleted");
            topic.isNew = flag(map, "new_post");
            topic.isSubscribed = flag(map, "is_subscribed");
            topics.add(topic);
        }
        return topics;
    }

    @SuppressWarnings("unchecked")
    public static List<Forum> forums(Map<String, Object> reply) {
        List<Forum> forums = new ArrayList<>();
        for (Object element : (Object[]) reply.get("forums")) {
            Map<String, Object> map = (Map<String, Object>) element;
            Forum forum = new Forum();
            forum.id = text(map.get("forum_id"));
            forum.name = text(map.get("forum_name"));
            forum.parentId = text(map.get("parent_id"));
            // sub_only marks a category, which the forum browser always opens as another level of
            // forums.
            forum.isCategory = flag(map, "sub_only");
            forum.isNew = flag(map, "new_post");
            forums.add(forum);
        }
        return forums;
    }

    @SuppressWarnings("unchecked")
    public static ConversationPage conversations(Map<String, Object> reply) {
        ConversationPage page = new ConversationPage();
        // The count is the server's total over all pages, 0 when absent; the list holds only this
        // page.
        page.totalCount = number(reply, "conversation_count");
        page.conversations = new ArrayList<>();
        for (Object element : (Object[]) reply.get("list")) {
            Map<String, Object> map = (Map<String, Object>) element;
            Conversation conversation = new Conversation();
            conversation.id = text(map.get("conv_id"));
            conversation.title = text(map.get("conv_subject"));
            conversation.authorId = text(map.get("msg_from_id"));
            conversation.date = (Date) map.get("last_conv_time");
            // Participants stay as the raw struct, so a user name inside it still has to go
            // through text.
            conversation.participants = (HashMap<String, Object>) map.get("participants");
            page.conversations.add(conversation);
        }
        return page;
    }
}
