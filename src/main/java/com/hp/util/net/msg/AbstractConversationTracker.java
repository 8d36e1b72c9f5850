package com.hp.util.net.msg;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base for providers that keep the conversations they make until the connection removes them.
 */
public abstract class AbstractConversationTracker implements ConversationProvider {

	private Set<Conversation> conversations = Collections.newSetFromMap(new ConcurrentHashMap<Conversation, Boolean>());

	protected Conversation addConversation( Conversation c ) {
		conversations.add(c);
		return c;
	}

	public void removeConversation( Conversation c ) {
		conversations.remove(c);
	}

	public Set<Conversation> getConversations() {
		// A live read-only view, like ConversationBroker.getTopics().
		return Collections.unmodifiableSet(conversations);
	}

}
