/*
 * Conversation that counts each incoming message and sends it straight back on its own connection,
 * which must be set before messages arrive.
 */
package com.hp.util.net.msg;

public class Echo extends Conversation {
	private int count = 0;
	
	public Echo( String topic, int cid, int pid ) {
		super( topic, cid, pid );
	}

	@Override
	public void acceptMessage(byte[] message) {
		count++;
		connection().sendMessage(this,message);
	}

	public int count() {
		return count;
	}

	/**
	 * Provider returns whatever addConversation gives for each new Echo.
	 */
	public static class Provider extends AbstractConversationTracker {
		public Conversation newConversation(String topic, int cid, int pid) {
			return addConversation( new Echo(topic, cid, pid) );
		}
	}
}
