/*
 * Wraps a WebSocket client as RxJava streams. Each subscription to connect's Observable builds a
 * TLS context, asks the subclass for the URL, creates a new socket client and reports its open and
 * close statuses. Binary frames go instead to one shared subject read through
 * getMessageObservable, and text frames are ignored. send and connectionClose act on the client
 * stored by the latest subscription, so they do nothing until connect has been subscribed.
 */
package jp.ixsavel.websocket;

import android.os.Build;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLContext;

import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.reset.model.event.ConnectSocketEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.LogUtil;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

public abstract class WebSocketClient {
    /**
     * Replaced on every subscription to connect's Observable and null before the first one.
     */
    private BugFixWebSocketClient webSocketClient;
    /**
     * Created once and shared by all connections; as a PublishSubject it gives subscribers only
     * the frames that arrive after they subscribe.
     */
    private PublishSubject<ByteBuffer> mMessageSubject;

    public WebSocketClient() {
        // On the emulator, force the IPv4 stack
        if ("sdk".equals(Build.PRODUCT)) {
            System.setProperty("java.net.preferIPv6Addresses", "false");
            System.setProperty("java.net.preferIPv4Stack", "true");
        }

        mMessageSubject = PublishSubject.create();
    }

    public Observable<ByteBuffer> getMessageObservable() {
        return mMessageSubject.asObservable();
    }

    public Observable<WebSocketStatus> connect(final Map<String, String> additionalHeader) {
        LogUtil.mins();

        return Observable.create(new Observable.OnSubscribe<WebSocketStatus>() {
            @Override
            public void call(final Subscriber<? super WebSocketStatus> subscriber) {
                // A null context means TLS setup failed; the URL is then requested with useSSL
                // false and no SSL factory is installed below.
                final SSLContext sslContext = createSSLContext();
                try {
                    URI uri = new URI(getWebSocketUrl(sslContext != null));
                    webSocketClient = new BugFixWebSocketClient(uri, new Draft_17(), additionalHeader, 30) {
                        @Override
                        public void onOpen(ServerHandshake handshakedata) {
                            BusProvider.getInstance().post(new ConnectSocketEvent());
                            subscriber.onNext(new WebSocketStatus(handshakedata.getHttpStatus(),handshakedata.getHttpStatusMessage()));
                        }

                        @Override
                        public void onMessage(String message) {

                        }

                        @Override
                        public void onMessage(ByteBuffer message) {
                            mMessageSubject.onNext(message);
                        }

                        @Override
                        public void onError(Exception ex) {
                            subscriber.onError(ex);
                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote) {
                            // The stream carries the handshake status on open, then the close code
                            // and reason, then completes.
                            subscriber.onNext(new WebSocketStatus(code,reason));
                            subscriber.onCompleted();
                        }
                    };

                } catch (URISyntaxException e) {
                    // The return stops connect() below from running on a client left by an earlier
                    // subscription, or on null.
                    subscriber.onError(e);
                    return;
                }

                if (sslContext != null) {
                    webSocketClient.setWebSocketFactory(new BugFixDefaultSSLWebSocketClientFactory(sslContext));
                }

                // The library's connect() runs the connection on its own thread, so the callbacks
                // above arrive off the subscribing thread.
                webSocketClient.connect();
            }
        });
    }

    /**
     * Lets Play Services install or update the security provider first, then makes a TLS context
     * with the default key and trust managers. Any of the four caught exceptions yields null.
     */
    private SSLContext createSSLContext() {
        SSLContext sslContext;
        try {
            ProviderInstaller.installIfNeeded(IxsavelApplication.gAppContext);
            sslContext = SSLContext.getInstance("TLS");
            if (sslContext != null)
                sslContext.init(null, null, null);
        } catch (NoSuchAlgorithmException
                | KeyManagementException
                | GooglePlayServicesRepairableException
                | GooglePlayServicesNotAvailableException e) {
            sslContext = null;
        }

        return sslContext;
    }

    public void connectionClose() {
        try {
            WebSocket conn = (webSocketClient == null)? null : webSocketClient.getConnection();
            // Closes only an open connection; in any other state nothing happens, and exceptions
            // are printed and swallowed.
            if(conn != null && conn.getReadyState() == WebSocket.READYSTATE.OPEN) {
                webSocketClient.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void send(byte[] data) {
        try {
            if (webSocketClient != null) {
                // Any exception is printed and swallowed, so the caller gets no signal that the
                // data was not sent.
                webSocketClient.send(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * useSSL tells the subclass whether the TLS context was created, so it can pick the matching
     * URL.
     */
    public abstract String getWebSocketUrl(boolean useSSL);

    /**
     * Holds the HTTP handshake status on open, or the close code and reason on close.
     */
    public static class WebSocketStatus {
        public final int statusCode;
        public final String message;

        public WebSocketStatus(int statusCode, String message) {
            this.statusCode = statusCode;
            this.message = message;
        }
    }
}
