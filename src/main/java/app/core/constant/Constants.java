package app.core.constant;

public class Constants {
    /** Which topics a ForumTopicFragment lists. */
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    /** Screens reported to the view tracker. */
    public enum ViewName {
        FeedArticleView
    }
}
