package jp.ixsavel.websocket;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;

/**
 * Java-WebSocket client whose socket factory is one of the app's BugFix factories. Connection,
 * handshake (with the given headers) and framing are the library's; subclasses implement the
 * callbacks.
 */
public abstract class BugFixWebSocketClient extends WebSocketClient {

    /**
     * Factory for the socket and its channel; the channel is wrapped, e.g. in TLS, after connect.
     */
    public interface BugFixWebSocketClientFactory extends WebSocketClient.WebSocketClientFactory {
    }

    /**
     * @param serverUri      ws:// or wss:// URL, with the port and query string
     * @param draft          protocol draft
     * @param headers        extra handshake headers
     * @param connectTimeout passed to the library, which in 1.3.0 stores it but does not apply it
     *                       to the blocking connect
     */
    public BugFixWebSocketClient(URI serverUri, Draft draft, Map<String, String> headers, int connectTimeout) {
        super(serverUri, draft, headers, connectTimeout);
    }
}
