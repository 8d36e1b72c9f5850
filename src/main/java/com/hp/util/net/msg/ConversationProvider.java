/*
 * Creates a conversation from topic and ids, and releases one when removed.
 */
package com.hp.util.net.msg;

public interface ConversationProvider {

	public Conversation newConversation( String topic, int id, int parentId );
	public void removeConversation( Conversation c );

}
