package com.hp.util.net.msg;

/**
 * Base for providers that keep no conversations, so there is nothing to forget on removal.
 */
public abstract class AbstractConversationProvider implements ConversationProvider {

	public void removeConversation( Conversation c ) {
	}

}
