/*
 * Conversation that sends a request and blocks until the next message on it arrives, which becomes
 * the returned response.
 */
package com.hp.util.net.msg;

import java.util.Arrays;

public class RequestResponseConversation extends Conversation {
	private byte[] response;

	public RequestResponseConversation( String topic, int id, int parentId ) {
		super( topic, id, parentId );
	}

	@Override
	public final synchronized void acceptMessage(byte[] message) {
		// Copied so later changes to the caller's array do not alter the stored response;
		// notifyAll wakes any waiting sender.
		response = Arrays.copyOf(message, message.length);
		notifyAll();
	}

	public byte[] sendRequest( byte[] request, long timeout ) {
		synchronized ( this ) {
			// A reply to an earlier request must not answer this one.
			response = null;
		}
		connection().sendMessage(this,request);
		synchronized ( this ) {
			while ( response == null ) {
				try {
					// Any wakeup, a notify or the timeout in milliseconds, reaches the break, so
					// on timeout null is returned. An interrupt restarts the wait with the full
					// timeout; a timeout of 0 waits with no limit.
					wait(timeout);
				} catch ( InterruptedException e ) {
					continue;
				}
				break;
			}
			return response;
		}
	}

	public byte[] sendRequest( byte[] request ) {
		synchronized ( this ) {
			// A reply to an earlier request must not answer this one.
			response = null;
		}
		connection().sendMessage(this,request);
		synchronized ( this ) {
			while ( response == null ) {
				try {
					wait();
				} catch ( InterruptedException e ) {
					continue;
				}
				break;
			}
			return response;
		}
	}

	public static class Provider extends AbstractConversationProvider {
		public Conversation newConversation(String topic, int cid, int pid) {
			return new RequestResponseConversation(topic, cid, pid);
		}
	}

}
