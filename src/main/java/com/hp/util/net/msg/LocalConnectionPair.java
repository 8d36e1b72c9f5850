/*
 * Joins two connections in one process through crossed pipes, so what the first sends the second
 * receives and back, with no sockets involved.
 */
package com.hp.util.net.msg;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class LocalConnectionPair {

	Connection first;
	Connection second;

	public LocalConnectionPair(String name, ConversationProvider firstProvider,
			ConversationProvider secondProvider) throws IOException {
		// pipes are crossed: what one side writes, the other side reads
		PipedInputStream isa = new PipedInputStream();  
		PipedInputStream isb = new PipedInputStream();  
		PipedOutputStream osa = new PipedOutputStream(isb);  
		PipedOutputStream osb = new PipedOutputStream(isa);  
		// Listener and socket are null, since there is no network socket; names get -First and
		// -Second suffixes.
		first = Connection.startConnection(name+"-First", isa, osa, firstProvider, null, null);
		second = Connection.startConnection(name+"-Second", isb, osb, secondProvider, null, null);
	}
	
	public Connection first() {
		return first;
	}
	
	public Connection second() {
		return second;
	}

}
