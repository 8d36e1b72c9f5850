/*
 * Base for one exchange of messages over a connection, identified by topic, id and parent id;
 * subclasses decide what to do with each incoming message in acceptMessage.
 */
package com.hp.util.net.msg;

public abstract class Conversation {
	private String topic;
	private int id;
	private int parentId;
	private Connection connection;
	private volatile boolean isEnded = false;
	
	protected Conversation( String topic, int id, int parentId ) {
		this.topic = topic;
		this.id = id;
		this.parentId = parentId;
	}

	public String topic() {
		return topic;
	}
	
	public int id() {
		return id;
	}
	
	public int parentId() {
		return parentId;
	}
	
	public Connection connection() {
		return connection;
	}
	
	protected void setConnection( Connection connection ) {
		this.connection = connection;
	}

	public boolean isEnded() {
		return isEnded;
	}

	void markEnded() {
		isEnded = true;
	}
	
	public abstract void acceptMessage( byte[] message );
	
	/**
	 * Equality and hash use only the id, so two conversations with the same id but different
	 * topics count as equal.
	 */
	@Override
	public boolean equals( Object o ) {
		if ( o == null || !(o instanceof Conversation ) )
			return false;
		return id == ((Conversation)o).id;
	}
	
	@Override
	public int hashCode() {
		return id;
	}
}
