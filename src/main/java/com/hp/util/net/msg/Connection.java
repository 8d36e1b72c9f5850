package com.hp.util.net.msg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries many conversations over one pair of streams. Each frame holds a key, the parent id, the
 * topic, the length and the bytes; length -1 ends the conversation. An end keeps the conversations
 * it started under +id and those the peer started under -id, and each frame carries the key under
 * which its receiver keeps it.
 */
public class Connection {
	private DataInputStream in;
	private DataOutputStream out;
	private ConversationProvider provider;
	private ConnectionListener listener;
	private Socket socket;
	private Map<Integer, Conversation> conversations = new ConcurrentHashMap<Integer, Conversation>();
	private AtomicInteger lastId = new AtomicInteger();
	private boolean closed = false;

	private Connection( InputStream in, OutputStream out, ConversationProvider provider, ConnectionListener listener, Socket socket ) {
		this.in = new DataInputStream(in);
		this.out = new DataOutputStream(out);
		this.provider = provider;
		this.listener = listener;
		this.socket = socket;
	}

	static Connection startConnection( String name, InputStream in, OutputStream out, ConversationProvider provider, ConnectionListener listener, Socket socket ) {
		final Connection connection = new Connection(in, out, provider, listener, socket);
		Thread reader = new Thread(new Runnable() {
			public void run() {
				connection.read();
			}
		}, name);
		reader.setDaemon(true);
		reader.start();
		return connection;
	}

	public Conversation newConversation( String topic, int parentId ) {
		int id = lastId.incrementAndGet();
		Conversation c = provider.newConversation(topic, id, parentId);
		c.setConnection(this);
		conversations.put(id, c);
		return c;
	}

	public void endConversation( Conversation c ) {
		// A null message is sent as length -1, which ends the conversation on the peer.
		sendMessage(c, null);
		end(key(c));
	}

	public void close() {
		synchronized ( this ) {
			// Both the caller and the reader thread come here; the first one does the work.
			if ( closed )
				return;
			closed = true;
		}
		for ( Integer key : conversations.keySet() )
			end(key);
		try {
			// Closing the output lets the peer's reader see the end of its stream.
			out.close();
			in.close();
			if ( socket != null )
				socket.close();
		} catch ( IOException ignore ) {}
	}

	private int key( Conversation c ) {
		return conversations.get(c.id()) == c ? c.id() : -c.id();
	}

	private void end( int key ) {
		Conversation c = conversations.remove(key);
		if ( c != null ) {
			c.markEnded();
			provider.removeConversation(c);
		}
	}

	public void sendMessage( Conversation c, byte[] message ) {
		try {
			synchronized ( out ) {
				out.writeInt(-key(c));
				out.writeInt(c.parentId());
				out.writeUTF(c.topic());
				out.writeInt(message == null ? -1 : message.length);
				if ( message != null )
					out.write(message);
				out.flush();
			}
		} catch ( IOException e ) {
			throw new UncheckedIOException(e);
		}
	}

	private void read() {
		Throwable cause = null;
		try {
			while ( true ) {
				int key = in.readInt();
				int parentId = in.readInt();
				String topic = in.readUTF();
				int length = in.readInt();
				byte[] message = null;
				if ( length >= 0 ) {
					message = new byte[length];
					in.readFully(message);
				}
				try {
					if ( message == null ) {
						end(key);
						continue;
					}
					Conversation c = conversations.get(key);
					if ( c == null ) {
						// An unknown key is a conversation the peer started.
						c = provider.newConversation(topic, -key, parentId);
						c.setConnection(this);
						conversations.put(key, c);
					}
					c.acceptMessage(message);
				} catch ( RuntimeException e ) {
					// A message that cannot be handled does not end the connection.
					if ( listener != null )
						listener.connectionError(this, e.getMessage(), e);
				}
			}
		} catch ( IOException e ) {
			cause = e;
		}
		close();
		if ( listener != null )
			listener.connectionClosed(this, cause);
	}
}
