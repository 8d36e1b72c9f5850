/*
 * Checks Connection and the brokers end to end: conversations over an in-memory
 * LocalConnectionPair and over real TCP and SSL sockets, topic routing in ConversationBroker,
 * timeouts, queued processing, ending and closing. Each test builds the answering side's providers
 * and connects. It then drives the asking side through ask, which opens a
 * RequestResponseConversation and blocks for the reply. The Events listener turns connection
 * callbacks into latches the test can wait on.
 */
package com.hp.util.net.msg;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.Test;

public class ConnectionTest {

	@Test
	public void localPairCarriesConversationsBothWays() throws IOException {
		// The first end asks on "echo" and answers on "back", and the second end does the reverse,
		// so each end receives a conversation the other started.
		ConversationBroker firstTopics = broker("echo", new RequestResponseConversation.Provider());
		firstTopics.addProvider("back", new Echo.Provider());
		ConversationBroker secondTopics = broker("echo", new Echo.Provider());
		secondTopics.addProvider("back", new RequestResponseConversation.Provider());
		LocalConnectionPair pair = new LocalConnectionPair("both", firstTopics, secondTopics);
		// Both ends start a conversation with id 1; the keys keep them apart.
		assertEquals("hi", ask(pair.first(), "echo", "hi", 5000));
		assertEquals("ho", ask(pair.second(), "back", "ho", 5000));
	}

	@Test
	public void brokerRoutesByTopic() {
		ConversationBroker topics = broker("echo", new Echo.Provider());
		// The view is taken before "send" is added yet shows it, so getTopics is live.
		Set<String> view = topics.getTopics();
		topics.addProvider("send", new SendOnlyConversation.Provider());
		assertEquals(new HashSet<String>(Arrays.asList("echo", "send")), view);
		assertTrue(topics.newConversation("send", 3, 0) instanceof SendOnlyConversation);
		topics.removeProvider("send");
		assertNull(topics.getProvider("send"));
		try {
			topics.newConversation("send", 4, 0);
			fail();
		} catch ( IllegalArgumentException expected ) {}
	}

	@Test
	public void requestWithoutReplyTimesOut() throws IOException {
		// The second end answers with send-only conversations, so no reply comes and the 100 ms
		// wait ends with null.
		LocalConnectionPair pair = new LocalConnectionPair("quiet", new RequestResponseConversation.Provider(), new SendOnlyConversation.Provider());
		assertNull(ask(pair.first(), "quiet", "anyone?", 100));
	}

	@Test
	public void sendOnlyReachesQueuedConversation() throws IOException {
		final List<Runnable> tasks = new ArrayList<Runnable>();
		// This executor only records tasks, so queued messages are processed only when the test
		// runs them below.
		final Executor executor = new Executor() {
			public void execute( Runnable task ) {
				tasks.add(task);
			}
		};
		final List<QueuedConversation> queued = new ArrayList<QueuedConversation>();
		ConversationBroker secondTopics = broker("echo", new Echo.Provider());
		secondTopics.addProvider("queue", new AbstractConversationProvider() {
			public Conversation newConversation( String topic, int id, int parentId ) {
				QueuedConversation c = new QueuedConversation(topic, id, parentId, executor) {
					public void processMessage( byte[] message ) {
						// An empty message fails here, and the queued conversation records that as
						// a processing error.
						if ( message.length == 0 )
							throw new IllegalStateException("empty");
						// The send-only end drops this.
						connection().sendMessage(this, message);
					}
				};
				queued.add(c);
				return c;
			}
		});
		ConversationBroker firstTopics = broker("echo", new RequestResponseConversation.Provider());
		firstTopics.addProvider("queue", new SendOnlyConversation.Provider());
		LocalConnectionPair pair = new LocalConnectionPair("queue", firstTopics, secondTopics);
		Conversation c = pair.first().newConversation("queue", 0);
		pair.first().sendMessage(c, new byte[0]);
		pair.first().sendMessage(c, "x".getBytes());
		// Frames are handled in order, so after this reply both messages have arrived.
		assertEquals("sync", ask(pair.first(), "echo", "sync", 5000));
		// One task per message: the empty one and "x".
		assertEquals(2, tasks.size());
		for ( Runnable task : tasks )
			task.run();
		// Only the empty message failed; "x" was sent back to the send-only end. The single queue
		// conversation received both messages.
		assertEquals(1, queued.get(0).getProcessingErrors().size());
	}

	@Test
	public void endingReachesBothEnds() throws IOException {
		Echo.Provider echoes = new Echo.Provider();
		LocalConnectionPair pair = new LocalConnectionPair("end", new RequestResponseConversation.Provider(), echoes);
		// Parent id 7 travels in every frame, so the echo end reports it. The ids match because
		// the receiver uses the negated frame key as its id.
		RequestResponseConversation c = (RequestResponseConversation) pair.first().newConversation("echo", 7);
		c.sendRequest("x".getBytes(), 5000);
		Echo echo = (Echo) echoes.getConversations().iterator().next();
		assertEquals(c.id(), echo.id());
		assertEquals("echo", echo.topic());
		assertEquals(7, echo.parentId());
		assertEquals(1, echo.count());
		// Ending marks the local conversation at once; the peer learns of it from the length -1
		// frame.
		pair.first().endConversation(c);
		assertTrue(c.isEnded());
		// The reply to this later request shows the end frame was read before it.
		ask(pair.first(), "echo", "sync", 5000);
		assertTrue(echo.isEnded());
		assertFalse(echoes.getConversations().contains(echo));
	}

	@Test
	public void acceptsAndConnectsOverTcp() throws IOException {
		int port = freePort();
		ConnectionBroker listening = new ConnectionBroker(port);
		listening.getSocket();
		Connection client = new ConnectionBroker().connect("client", "localhost", port, new RequestResponseConversation.Provider());
		// accept picks up the connection already waiting on the server socket.
		listening.accept("server", new Echo.Provider());
		assertEquals("tcp", ask(client, "echo", "tcp", 5000));
		client.close();
		listening.close();
		// After close the port no longer listens, so a plain connect is refused.
		try {
			new Socket("localhost", port);
			fail();
		} catch ( ConnectException expected ) {}
	}

	@Test
	public void closeEndsConversationsAndTellsBothListeners() throws Exception {
		int port = freePort();
		ConnectionBroker listening = new ConnectionBroker(port);
		listening.getSocket();
		ConversationBroker clientTopics = broker("echo", new RequestResponseConversation.Provider());
		clientTopics.addProvider("unknown", new SendOnlyConversation.Provider());
		Events clientEvents = new Events();
		Events serverEvents = new Events();
		Connection client = new ConnectionBroker().connect("client", "localhost", port, ConnectionBroker.Transport.PLAIN_TEXT, clientTopics, clientEvents);
		Echo.Provider echoes = new Echo.Provider();
		listening.accept("server", broker("echo", echoes), serverEvents);
		// The server broker has no "unknown" topic, so creating the conversation throws. The
		// reader reports it as a connection error and keeps reading, as the next request shows.
		client.sendMessage(client.newConversation("unknown", 0), "?".getBytes());
		assertTrue(serverEvents.error.await(5, TimeUnit.SECONDS));
		RequestResponseConversation kept = (RequestResponseConversation) client.newConversation("echo", 0);
		assertEquals("on", new String(kept.sendRequest("on".getBytes(), 5000)));
		Conversation echo = echoes.getConversations().iterator().next();
		// Closing the client's streams ends its reader with an exception and lets the server's
		// reader see the end of its stream. Each side then ends its conversations and tells its
		// listener.
		client.close();
		assertTrue(clientEvents.closed.await(5, TimeUnit.SECONDS));
		assertTrue(serverEvents.closed.await(5, TimeUnit.SECONDS));
		assertTrue(kept.isEnded());
		assertTrue(echo.isEnded());
		assertTrue(echoes.getConversations().isEmpty());
		listening.close();
	}

	@Test
	public void carriesConversationsOverSsl() throws Exception {
		// keytool refuses an alias that already exists, so an old store is deleted first.
		File store = new File("target/ssl-test.p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-storepass", "secret", "-keystore", store.getPath()).inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// One store serves as both key store and trust store, so the client trusts the server's
		// self-signed certificate.
		for ( String kind : new String[] { "keyStore", "trustStore" } ) {
			System.setProperty("javax.net.ssl." + kind, store.getPath());
			System.setProperty("javax.net.ssl." + kind + "Password", "secret");
		}
		int port = freePort();
		ConnectionBroker listening = new ConnectionBroker(port);
		listening.setSocketFactory(SSLServerSocketFactory.getDefault());
		listening.getSocket();
		Connection client = new ConnectionBroker().connect("client", "localhost", port, ConnectionBroker.Transport.SSL, new RequestResponseConversation.Provider());
		listening.accept("server", new Echo.Provider());
		assertEquals("ssl", ask(client, "echo", "ssl", 5000));
		client.close();
		listening.close();
	}

	private static ConversationBroker broker( String topic, ConversationProvider provider ) {
		ConversationBroker broker = new ConversationBroker();
		broker.addProvider(topic, provider);
		return broker;
	}

	/**
	 * The asking end's provider must make a RequestResponseConversation for the topic; null means
	 * no reply came within the timeout.
	 */
	private static String ask( Connection connection, String topic, String text, long timeout ) {
		byte[] reply = ((RequestResponseConversation) connection.newConversation(topic, 0)).sendRequest(text.getBytes(), timeout);
		return reply == null ? null : new String(reply);
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, which is still reported after closing.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	private static class Events implements ConnectionListener {
		/**
		 * Each latch has a count of 1, so a test waits only for the first callback of that kind.
		 */
		CountDownLatch closed = new CountDownLatch(1);
		CountDownLatch error = new CountDownLatch(1);

		public void connectionClosed( Connection con, Throwable e ) {
			closed.countDown();
		}

		public void connectionError( Connection con, String message, Throwable e ) {
			error.countDown();
		}
	}
}
