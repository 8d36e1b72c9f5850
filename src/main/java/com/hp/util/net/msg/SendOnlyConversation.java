/*
 * Conversation that can send but silently drops every incoming message; its Provider makes a new
 * instance for each call.
 */
package com.hp.util.net.msg;

public class SendOnlyConversation extends Conversation {
	public SendOnlyConversation( String topic, int id, int parentId ) {
		super( topic, id, parentId );
	}

	@Override
	public void acceptMessage(byte[] message) {
		return;
	}

	public static class Provider extends AbstractConversationProvider {
		public Conversation newConversation(String topic, int cid, int pid) {
			return new SendOnlyConversation(topic, cid, pid);
		}
	}

}
