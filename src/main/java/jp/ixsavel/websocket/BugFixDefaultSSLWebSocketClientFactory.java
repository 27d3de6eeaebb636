/*
 * Builds the TLS transport and connection objects for a BugFixWebSocketClient. wrapChannel turns a
 * raw socket channel into an encrypted ByteChannel, and the two createWebSocket methods build
 * WebSocketImpl instances from the adapter, drafts and socket they are given. The SSLContext and
 * executor are fixed at construction and shared by every channel this factory wraps.
 */
package jp.ixsavel.websocket;

import android.os.Build;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.java_websocket.SSLSocketChannel2;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;

public class BugFixDefaultSSLWebSocketClientFactory implements BugFixWebSocketClient.BugFixWebSocketClientFactory {
	protected SSLContext sslcontext;
	protected ExecutorService exec;

	public BugFixDefaultSSLWebSocketClientFactory( SSLContext sslContext ) {
		// The one-argument form supplies a single-threaded executor, which is handed to every
		// SSLSocketChannel2 this factory creates.
		this( sslContext, Executors.newSingleThreadScheduledExecutor() );
	}

	public BugFixDefaultSSLWebSocketClientFactory( SSLContext sslContext, ExecutorService exec ) {
		// Both arguments are required, so a null for either is rejected here rather than failing
		// later inside wrapChannel.
		if( sslContext == null || exec == null )
			throw new IllegalArgumentException();
		this.sslcontext = sslContext;
		this.exec = exec;
	}

	@Override
	public ByteChannel wrapChannel( SocketChannel channel, SelectionKey key, String host, int port ) throws IOException {
		// Passing host and port gives the engine the peer identity that the hostname check below
		// relies on.
		final SSLEngine engine = sslcontext.createSSLEngine(host, port);
		// The engine must be in client mode before the handshake starts, because this side opens
		// the connection.
		engine.setUseClientMode(true);
		// The host name is checked against the certificate from Android 7, the first with this API.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			SSLParameters params = engine.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			engine.setSSLParameters(params);
		}
		return new SSLSocketChannel2(channel, engine, exec, key);
	}

	@Override
	public WebSocketImpl createWebSocket(WebSocketAdapter adapter, Draft draft, Socket socket) {
		return new WebSocketImpl(adapter, draft, socket);
	}

	@Override
	public WebSocketImpl createWebSocket(WebSocketAdapter adapter, List<Draft> drafts, Socket socket) {
		return new WebSocketImpl(adapter, drafts, socket);
	}

}
