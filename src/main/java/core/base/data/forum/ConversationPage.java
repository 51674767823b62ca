/*
 * One page of conversations with the server's total count.
 */
package core.base.data.forum;

import java.util.List;

public class ConversationPage {
    public int totalCount;
    public List<Conversation> conversations;
}
