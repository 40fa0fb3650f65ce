/*
 * Wraps one page of conversations in a list that starts out empty.
 */
package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;

/** One page of conversations. */
public class ConversationPage {
    public List<Conversation> conversations = new ArrayList<>();
}
