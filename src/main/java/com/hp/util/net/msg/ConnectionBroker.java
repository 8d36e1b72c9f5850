package com.hp.util.net.msg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Accepts incoming and opens outgoing sockets, and wraps each one in a Connection.
 */
public class ConnectionBroker {
	public static enum Transport {PLAIN_TEXT, SSL}

	protected ServerSocketFactory socketFactory = ServerSocketFactory.getDefault();
	protected ServerSocket socket;
	protected int port = 0;
	protected int backlog = 50;
	protected InetAddress bindAddress = null;

	public ConnectionBroker() { 
		this(0,null);
	}
	public ConnectionBroker(int port) { 
		this(port,null);
	}
	public ConnectionBroker(int port, InetAddress bindAddress) { 
		this.port = port;
		this.bindAddress = bindAddress;
	}

	public ServerSocket getSocket() throws IOException {
		// The server socket is created once, on first use. Later changes to backlog, bind address
		// or factory do not touch a socket that already exists. With port 0 the system picks a
		// free port.
		if ( socket == null ) {
			if ( bindAddress == null )
				socket = socketFactory.createServerSocket(port,backlog);
			else
				socket = socketFactory.createServerSocket(port,backlog,bindAddress);
		}
		return socket;
	}

	@Override protected void finalize() throws Throwable {
		// An IOException from close is dropped so that super.finalize still runs.
		try { close(); } catch ( IOException ignore ) {}
		super.finalize();
	}

	public Connection accept( String name, ConversationProvider provider, ConnectionListener listener ) throws IOException {
		Socket s = getSocket().accept();
		// If close() ran while this thread was waiting in accept, null is returned instead of a
		// Connection.
		try {
			if ( socket != null && !socket.isClosed() )
				return Connection.startConnection(name, s.getInputStream(), s.getOutputStream(), provider, listener, s);
		} catch ( IOException | RuntimeException e ) {
			// Until the Connection owns the socket, it is closed here.
			s.close();
			throw e;
		}
		return null;
	}

	public Connection accept( String name, ConversationProvider provider ) throws IOException {
		return accept(name, provider, null);
	}

	public Connection connect( String name, String host, int port, ConversationProvider provider ) throws IOException {
		return connect(name,host,port,Transport.PLAIN_TEXT,provider);
	}	

	public Connection connect( String name, String host, int port, Transport transport, ConversationProvider provider, ConnectionListener listener ) throws IOException {
		Socket s = null;
		if ( transport == Transport.PLAIN_TEXT )
			s = new Socket(host,port);
		else
			s = SSLSocketFactory.getDefault().createSocket(host,port);
		// The socket is handed over along with its streams, so the Connection owns it from here
		// on. Until then it is closed here on failure.
		try {
			return Connection.startConnection(name, s.getInputStream(), s.getOutputStream(), provider, listener, s);
		} catch ( IOException | RuntimeException e ) {
			s.close();
			throw e;
		}
	}

	public Connection connect( String name, String host, int port, Transport transport, ConversationProvider provider ) throws IOException {
		return connect(name,host,port,transport,provider,null);
	}	


	public int getPort() { return port; }

	public int getBacklog() { return backlog; }
	public void setBacklog( int backlog ) { this.backlog = backlog; }

	public InetAddress getBindAddress() { return bindAddress; }
	public void setBindAddress( InetAddress bindAddress ) { this.bindAddress = bindAddress; }

	public ServerSocketFactory getSocketFactory() { return socketFactory; }
	public void setSocketFactory( ServerSocketFactory socketFactory ) { this.socketFactory = socketFactory; }

	public void close() throws IOException {
		if ( socket != null && !socket.isClosed() ) 
			socket.close();
	}
}
