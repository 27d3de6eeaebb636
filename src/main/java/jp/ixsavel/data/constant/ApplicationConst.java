package jp.ixsavel.data.constant;

import java.net.URI;
import java.util.ResourceBundle;

import jp.ixsavel.BuildConfig;
import jp.ixsavel.data.model.response.TalkCustomGlobalSetting;

/**
 * アプリケーション共通の定数・設定値
 * The fields that are not final are overwritten at run time, mostly from the /appinfo response.
 */
public class ApplicationConst {

    /**
     * Base address of the app's server, without a trailing slash. It is read from the system
     * property "ixsavel.server" and defaults to the stubs server on this machine.
     */
    public static final String SERVER_URL = System.getProperty("ixsavel.server", "http://localhost:8080");

    private static final URI SERVER_URI = URI.create(SERVER_URL);
    /**
     * The port of SERVER_URL, or the scheme's default port when the URL names none.
     */
    private static final int SERVER_PORT = SERVER_URI.getPort() != -1 ? SERVER_URI.getPort()
            : ("https".equals(SERVER_URI.getScheme()) ? 443 : 80);

    // デバッグ
    public static final boolean IS_DEBUG = BuildConfig.DEBUG;
    public static boolean IS_STETHO = false;
    /**
     * Debug-only settings such as AUTHORIZATION; release builds have none.
     */
    public static ResourceBundle resourceBundleApi = null;

    // Web
    public static final String BASE_URL = SERVER_URL;
    public static final String BASE_SSL_URL = SERVER_URL;
    public static final String JASRAC_SSL_URL = BASE_SSL_URL + "/jasrac";

    // API: paths are appended as given, e.g. API_SSL_URL + "/appinfo"
    public static final String API_URL = SERVER_URL + "/app";
    public static final String API_SSL_URL = SERVER_URL + "/app";
    /**
     * Replaced from /appinfo (ogSsl and ogDomain); "/api/og" is appended by the caller.
     */
    public static String OG_API_URL = SERVER_URL;

    // WebSocket: host only, without scheme or port. The port is read from the system property
    // "ixsavel.websocket.port" and defaults to the one after the server's, where the stubs server
    // has its websocket.
    public static String WEBSOCKET_URL = SERVER_URI.getHost();
    public static String WEBSOCKET_HANDSHAKE_PORT = System.getProperty("ixsavel.websocket.port", String.valueOf(SERVER_PORT + 1));
    public static final String WEBSOCKET_HANDSHAKE_PORT_SSL = WEBSOCKET_HANDSHAKE_PORT;

    // トークのURL: a share URL is TALK_URL + talk code, e.g. /t/abc
    public static final String TALK_URL_PATH = "t";
    public static final String LP_URL_PATH = "lp";
    public static final String TALK_URL = BASE_URL + "/" + TALK_URL_PATH + "/";
    public static final String TALK_SSL_URL = BASE_SSL_URL + "/" + TALK_URL_PATH + "/";
    public static final String TALK_LP_URL = BASE_URL + "/" + LP_URL_PATH + "/";
    public static final String TALK_LP_SSL_URL = BASE_SSL_URL + "/" + LP_URL_PATH + "/";

    // Twitter
    public static final String TWEET_BASE_URL = "https://twitter.com/";
    public static final String TWEET_URL_PATH = "status/";
    /**
     * The tweet id must be the last capturing group.
     */
    public static String TWITTER_URL_REGEX = "https?://(?:mobile\\.)?twitter\\.com/(?:\\w+/)?status(?:es)?/(\\d+)";

    // User-Agent
    public static final String UA_FORMAT_VERSION = "1";

    // 外部サービス: not configured in this build
    public static final String SENDER_ID = "";
    public static final String GA_TRACKING_ID = "";
    public static final String GROWTH_PUSH_APPLICATION_ID = "";
    public static final String GROWTH_PUSH_CREDENTIAL_ID = "";

    // 取得件数
    public static final int LIST_LIMIT = 20;
    public static final int SEARCH_REQUEST_LIMIT = 20;
    public static final int COMMENT_POLLING_LIMIT = 20;

    // 間隔(ms)
    public static final long CLAP_INTERVAL = 1000;
    public static long COMMENT_POLLING_INTERVAL = 3000;
    public static long POSTNUMINFO_REQUEST_INTERVAL = 10000;
    public static long POSTNUMINFO_POLLING_INTERVAL = 30000;

    // サーバ設定
    public static int MAX_POST_COMMENT_SIZE = 500;
    public static boolean SHOW_JASRAC = false;
    /**
     * 1 shows a single "others" button on the login screen.
     */
    public static int LOGIN_DISPLAY_TYPE = 0;

    /**
     * Loaded from the stored setting or from the server; null until then.
     */
    public static TalkCustomGlobalSetting talkCustomGlobalSetting = null;

    /**
     * WebView
     */
    public static final class WEBVIEW {
        public static final String URL_PASSWORD_RESET = BASE_SSL_URL + "/password/reset";
    }
}
