/*
 * Builds request parameters from objects with Jackson, recognises and splits the app's talk URLs,
 * routes scheme URLs to activities, and pulls http links out of free text. GET parameters come out
 * as an encoded query string, and POST parameters as a string map after a JSON round trip.
 * handlableUrl gates fetchTalkInfo, which splits the path into a talk identifier or status plus an
 * optional program id. Two patterns are used: Android's Patterns.WEB_URL for all links and the
 * class's own WEB_URL for the first link.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.view.activity.FindFriendActivity;
import jp.ixsavel.view.activity.talk.SchemaTimeLineActivity;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class UrlUtil {

    public static String toGetParams(@Nullable Object object) {
        final String parameter = "";
        ObjectMapper mapper = ObjectMapperProxy.getPropertyIgnoreInstance();
        Map<String, Object> param = null;
        // convertValue turns the object's properties into a map. A null object, or one with no
        // properties, returns "" with no "?".
        if (object != null) {
            param = mapper.convertValue(object, Map.class);
        }
        if (param == null || param.isEmpty()) {
            return parameter;
        }
        List<NameValuePair> list = new ArrayList<>();
        for (Map.Entry<String, Object> obj : param.entrySet()) {
            // Entries with a null key or value are dropped. Other values use toString(), so a
            // nested object appears as its toString text.
            if (obj.getKey() != null && obj.getValue() != null) {
                list.add(new BasicNameValuePair(obj.getKey(), obj.getValue().toString()));
            }
        }
        // URLEncodedUtils form-encodes each pair and joins them with "&". For example, fields a=1
        // and b="x y" become "?a=1&b=x+y".
        return "?" +URLEncodedUtils.format(list, "utf-8");
    }

    @Nullable
    public static Map<String, String> toPostParam(@Nullable final Object object) throws IOException {
        if(object == null) {
            return null;
        }
        ObjectMapper mapper = ObjectMapperProxy.getPropertyIgnoreInstance();
        // NON_NULL drops null properties, so they are absent from the returned map rather than
        // mapped to null.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String s = mapper.writeValueAsString(object);
        // Reading the JSON back turns scalar values into strings. A property whose JSON value is
        // an object or array cannot be read as a String, and Jackson reports it as an IOException.
        return mapper.readValue(s, new TypeReference<HashMap<String, String>>(){});
    }

    public static boolean handlableUrl(String url) {
        if (url == null || TextUtils.isEmpty(url)) {
            return false;
        }
        // These are plain substring checks, so one of the constants appearing anywhere in the URL,
        // including the query, is enough.
        return url.contains(ApplicationConst.TALK_LP_URL)
                || url.contains(ApplicationConst.TALK_LP_SSL_URL)
                || url.contains(ApplicationConst.TALK_URL)
                || url.contains(ApplicationConst.TALK_SSL_URL);
    }

    public static Pair<String, Integer> fetchTalkInfo(String url) {
        // url が トークかのチェック
        if (UrlUtil.handlableUrl(url)) {
            Uri uri = Uri.parse(url);
            List<String> paths = uri.getPathSegments();
            // Examples under a handled URL: /a/b gives ("b", -1) and /a/open/12 gives ("open",
            // 12). /a/open/x gives ("open", -1) because the number fails to parse, and any other
            // segment count gives null.
            if (paths.size() == 2) {
                return Pair.create(uri.getLastPathSegment(), -1);
            } else if (paths.size() == 3) {
                String talkStatus = paths.get(1);
                Integer programId;
                try {
                    programId = Integer.parseInt(paths.get(2));
                } catch (NumberFormatException e) {
                    programId = null;
                }
                return Pair.create(talkStatus, programId != null ? programId : -1);
            } else {
                return null;
            }
        }
        return null;
    }

    public static void startActivityWithScheme(Context context, String url) {
        if (TextUtils.isEmpty(url) || context == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        List<String> paths = uri.getPathSegments();
        if (paths != null && paths.size() > 0) {
            String host = paths.get(0);
            if ("showTalk".equals(host)) {
                // showTalk passes the whole URL on, whereas showFriends opens its screen without
                // any data from the URL.
                SchemaTimeLineActivity.launchActivityByScheme(context, url);
            } else if ("showFriends".equals(host)) {
                FindFriendActivity.launchActivityWithDelay(context);
            } else if ("showMyTalk".equals(host)) {

            } else if ("showMoreTalk".equals(host)) {

            }
        }
    }

    public static List<String> extractLinks(String text) {
        List<String> links = new ArrayList<>();
        Matcher m = Patterns.WEB_URL.matcher(text);
        while(m.find()) {
            String url = m.group();
            // Patterns.WEB_URL also matches domains without a scheme. The case-sensitive "http"
            // prefix test keeps only links that start with an explicit lower-case http or https.
            if (url != null && url.startsWith("http")) {
                links.add(url);
            }
        }
        return links;
    }

    public static String extractFirstLink(String text) {
        // Uses this class's WEB_URL, whose matches always begin with a scheme. The prefix test
        // skips ftp and the other schemes, and null means no http link was found.
        Matcher m = WEB_URL.matcher(text);
        while(m.find()) {
            String url = m.group();
            if (url != null && url.startsWith("http")) {
                return url;
            }
        }
        return null;
    }

    public static boolean isUrl(String url) {
        if(TextUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public static boolean isOurUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // Hosts must be exactly equal, so a subdomain of BASE_URL's host, or a relative URL with
        // no host, returns false.
        if (!TextUtils.isEmpty(uri.getHost())) {
            Uri ogsUri = Uri.parse(ApplicationConst.BASE_URL);
            if (!TextUtils.isEmpty(ogsUri.getHost())) {
                if (uri.getHost().equals(ogsUri.getHost())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches one of six schemes, a colon, one or more "//" or "\\" separators, then a run of URL
     * characters. CASE_INSENSITIVE lets "HTTP" match, though extractFirstLink's prefix test still
     * requires lower-case "http".
     */
    public final static Pattern WEB_URL = Pattern.compile("(("
            + "(https?|ftp|gopher|telnet|file):((//)|(\\\\))+"
            + "[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*" + ")"+")", Pattern.MULTILINE
            | Pattern.CASE_INSENSITIVE);
}
