package core.base.data.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String title;
    public String authorId;
    public Date date;
    /**
     * The server's map of user id to a map with "username" (bytes) and "icon_url" (String).
     */
    public HashMap<String, Object> participants;
}
