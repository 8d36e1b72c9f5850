/*
 * Runs both ends of an echo exchange in one process on the port given first. A background thread
 * accepts with a broker whose "echo" topic answers with Echo. The main thread connects to
 * localhost with a broker whose "echo" topic asks with RequestResponseConversation, and sends each
 * remaining argument as one request in its own conversation.
 */
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.hp.util.net.msg.Connection;
import com.hp.util.net.msg.ConnectionBroker;
import com.hp.util.net.msg.ConversationBroker;
import com.hp.util.net.msg.Echo;
import com.hp.util.net.msg.RequestResponseConversation;

/**
 * Echoes each word over a localhost socket: one end answers with Echo, the other asks with
 * RequestResponseConversation.
 */
public class EchoExample {
	public static void main( String[] args ) throws Exception {
		if ( args.length < 2 ) {
			System.out.println("usage: java -cp target/classes examples/EchoExample.java PORT WORD...");
			return;
		}
		int port = Integer.parseInt(args[0]);
		final ConversationBroker echoes = new ConversationBroker();
		echoes.addProvider("echo", new Echo.Provider());
		final ConnectionBroker server = new ConnectionBroker(port);
		// The server socket is made here, so the client below can connect before accept runs.
		server.getSocket();
		ExecutorService accepting = Executors.newSingleThreadExecutor();
		// Accept blocks until the client below connects, so it runs on its own thread; the Future
		// later hands back the server end.
		Future<Connection> accepted = accepting.submit(new Callable<Connection>() {
			public Connection call() throws Exception {
				return server.accept("server", echoes);
			}
		});
		ConversationBroker requests = new ConversationBroker();
		requests.addProvider("echo", new RequestResponseConversation.Provider());
		Connection client = new ConnectionBroker().connect("client", "localhost", port, requests);
		for ( int i = 1; i < args.length; i++ ) {
			RequestResponseConversation c = (RequestResponseConversation) client.newConversation("echo", 0);
			byte[] reply = c.sendRequest(args[i].getBytes("UTF-8"), 5000);
			// A null reply means none came within the 5000 ms.
			System.out.println(reply == null ? "(no reply)" : new String(reply, "UTF-8"));
			client.endConversation(c);
		}
		client.close();
		// get waits for accept to have returned before the server end is closed.
		accepted.get().close();
		server.close();
		accepting.shutdown();
	}
}
