/*
 * Builds the app's user agent string and wraps WebView cookie handling. initUserAgent stores the
 * platform's default browser agent in the "ua" preferences. getApplicationUserAgent reads it back,
 * falls back to a fixed string when it is absent, and appends the app agent from
 * getNativeAppUserAgent, so initUserAgent should run first. isHttpProtocol filters URLs by scheme,
 * and mWebCookie holds one cookie string in memory.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import jp.ixsavel.R;
import jp.ixsavel.data.constant.ApplicationConst;

public class WebViewUtil {

    /**
     * Shared by the whole process and never persisted; it is null until setWebCookie is called.
     */
    private static String mWebCookie;

    /**
     * ユーザーエージェントの設定
     */
    public static void initUserAgent(Context context){
        // Any failure is only printed and nothing is stored, which leaves getApplicationUserAgent
        // on its fallback string.
        try {
            String userAgent;
            if (CommonUtils.isSDK17Above()) {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } else {
                // Before API 17 the default agent can only be read from a WebView instance, so one
                // is created just for this.
                WebView web = new WebView(context);
                WebSettings webSettings = web.getSettings();
                userAgent = webSettings.getUserAgentString();
            }
            context.getSharedPreferences("ua", Context.MODE_PRIVATE)
                    .edit().putString("UserAgent", userAgent).apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * アプリ独自のユーザーエージェント文字列を作成する
     */
    public static String getNativeAppUserAgent(Context context){
        String packageVersion = "";
        String packageName = context.getPackageName();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            // If the package lookup fails, the version stays empty.
            packageVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Fills the const_user_agent format with the agent format version, the app scheme, the
        // versionName and the lower-cased country of the default locale, e.g. "jp"; the country
        // may be empty.
        return context.getString(R.string.const_user_agent,
                ApplicationConst.UA_FORMAT_VERSION,
                context.getString(R.string.const_application_scheme),
                packageVersion,
                Locale.getDefault().getCountry().toLowerCase());
    }

    /**
     * ユーザーエージェント文字列取得
     * ブラウザのユーザーエージェント + オリジナルのユーザーエージェント
     */
    public static String getApplicationUserAgent(Context context){
        String agent = context.getSharedPreferences("ua", Context.MODE_PRIVATE).getString("UserAgent", "");
        if(TextUtils.isEmpty(agent)){
            agent = "Mozilla/5.0 (Linux; Android ; 7gogo default user-agent;) AppleWebKit (KHTML, like Gecko) Version" +
                    " Chrome Mobile Safari";
        }
        agent += " " + WebViewUtil.getNativeAppUserAgent(context);
        return agent;
    }

    /**
     * Cookieのクリア
     * CookieManagerを使ってWebViewに保存されている全てのCookieをクリアします
     */
    public static void removeCookie(Context context){
        // The sync manager is created before CookieManager is used.
        CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
    }

    /**
     * Cookie情報を設定
     */
    public static void setCookie(Context context, String url, String value){

        if(context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(value)){
            return;
        }
        // The returned sync manager's sync() pushes the new cookie to storage below.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        if(cookieManager != null){
            cookieManager.setAcceptCookie(true);
            // httpsでないURLにはSecure属性を外して設定する
            if(!url.startsWith("https") && value.contains("Secure;")){
                value = value.replace("Secure;", "");
            }
            cookieManager.setCookie(url, value);
            cookieSyncManager.sync();
        }
    }

    /**
     * Cookie情報を取得
     */
    public static String getCookie(Context context, String url){
        String cookieString = "";
        CookieManager cookieManager = CookieManager.getInstance();
        if(cookieManager != null){
            // CookieManager returns null when no cookie exists for url, so callers can receive
            // null as well as the empty string.
            cookieString = cookieManager.getCookie(url);
        }
        return cookieString;
    }

    /**
     * URLがHTTPプロトコルかどうかを判定する。
     */
    public static boolean isHttpProtocol(String urlStr) {
        // Only http and https pass. A string that java.net.URL cannot parse falls back to Uri
        // parsing: a non-http scheme such as abc:path is rejected, while a string with no scheme,
        // such as foo/bar, is accepted. Each rejection is logged and reported to tracking.
        try {
            URL url = new URL(urlStr);
            String protocol = url.getProtocol();
            if (!protocol.equals("http") && !protocol.equals("https")) {
                LogUtil.mrt("###DROP_URL not HTTP or HTTPS");
                TrackingUtil.trackDebugBadParam("loadUtl_show", urlStr, 0);
                return false;
            } else {
                return true;
            }
        } catch (MalformedURLException e) {
            LogUtil.me(e);
            String scheme = urlStr == null ? null : Uri.parse(urlStr).getScheme();
            if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                LogUtil.mrt("###DROP_URL not HTTP or HTTPS");
                TrackingUtil.trackDebugBadParam("loadUtl_show", urlStr, 0);
                return false;
            }
            // スキームのないURLがパースできない場合はHTTPとして返しておく
            return true;
        }
    }

    public static void setWebCookie(String cookie) {
        mWebCookie = cookie;
    }

    public static String getWebCookie() {
        return mWebCookie;
    }

}
