/*
 * Holds one topic as the lists read it: who wrote it and when, its reply, view and like counts,
 * its state flags, and the moderation actions the current user may take. isApproved starts true
 * and every other flag starts false.
 */
package app.core.data.forum;

import java.util.Date;

public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public String shortContent;
    public String iconUrl;
    public String authorDisplayName;
    public String authorUserName;
    public String authorName;
    public Date postTime;
    public Date lastReplyTime;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isNew;
    public boolean isSubscribed;
    public boolean isApproved = true;
    public boolean canDelete;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
}
