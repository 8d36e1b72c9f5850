/*
 * Conversation that hands each incoming message to an executor, so processMessage runs off the
 * receiving thread. Anything thrown there is caught and kept in a shared list rather than reaching
 * the caller.
 */
package com.hp.util.net.msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class QueuedConversation extends Conversation {
	private Executor executor;
	// Dispatchers on several executor threads may add at once.
	private List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
	
	protected QueuedConversation(String topic, int id, int parentId,
			Executor executor) {
		super(topic, id, parentId);
		this.executor = executor;
	}

	/**
	 * With a multi-thread executor, messages may be processed at the same time and out of arrival
	 * order.
	 */
	@Override
	public final void acceptMessage( byte[] message) {
		executor().execute( new MessageDispatcher( message ) );
	}

	public Executor executor() {
		return executor;
	}
	
	public abstract void processMessage( byte[] message );
	
	/**
	 * Returns the live synchronized list; hold its lock while iterating.
	 */
	public List<Throwable> getProcessingErrors() {
		return errors;
	}
	
	private class MessageDispatcher implements Runnable {
		byte[] message;
		MessageDispatcher( byte[] message ) {
			this.message = message;
		}
		public void run() {
			try {
				QueuedConversation.this.processMessage( message );
			} catch ( Throwable t ) {
				errors.add(t);
			}
		}
	}
}
