/*
 * Unencrypted variant of the client factory. wrapChannel hands back the socket channel as it is,
 * and each createWebSocket builds a WebSocketImpl bound to the client given at construction rather
 * than to the adapter argument.
 */
package jp.ixsavel.websocket;

import java.net.Socket;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;

public class BugFixDefaultWebSocketClientFactory implements BugFixWebSocketClient.BugFixWebSocketClientFactory {

	private final BugFixWebSocketClient webSocketClient;

	public BugFixDefaultWebSocketClientFactory( BugFixWebSocketClient webSocketClient ) {
		this.webSocketClient = webSocketClient;
	}

	@Override
	public WebSocket createWebSocket( WebSocketAdapter adapter, Draft draft, Socket socket ) {
		// The adapter and socket arguments are ignored, and the stored client serves as the
		// listener.
		return new WebSocketImpl( webSocketClient, draft );
	}

	@Override
	public WebSocket createWebSocket( WebSocketAdapter adapter, List<Draft> drafts, Socket socket ) {
		return new WebSocketImpl( webSocketClient, drafts );
	}

	@Override
	public ByteChannel wrapChannel( SocketChannel channel, SelectionKey key, String host, int port ) {
		// Both branches return the same channel, so the key has no effect on the result.
		if(key == null)
			return channel;
		else
			return channel;

	}
}
