package app.core.data.forum;

/**
 * A row of a topic list: a topic, or a forum (forumId, forumName, isNew) shown above the topics.
 */
public class ForumListItem extends Topic {
    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumName;
}
