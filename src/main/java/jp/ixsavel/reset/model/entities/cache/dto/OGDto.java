/*
 * Holds Open Graph metadata for a web page, with every field nullable, and builds a favicon
 * address from a page URL. getFavicon() passes the instance url to the static getFavicon(String).
 * That method takes the host from getDomainName and appends it to the Google favicon service
 * query, so a URL with no host yields null.
 */
package jp.ixsavel.reset.model.entities.cache.dto;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class OGDto {
    /**
     * タイトル
     */
    @Nullable
    public String title;

    /**
     * コメント
     */
    @Nullable
    public String description;

    /**
     * アイコン
     */
    @Nullable
    public String image;

    /**
     * ローカル
     */
    @Nullable
    public String locale;

    /**
     * サイト名
     */
    @Nullable
    public String site;

    /**
     * 遷移先URL
     */
    @Nullable
    public String url;

    /**
     * type
     */
    @Nullable
    public String  type;

    /**
     * True when at least one of title, image or description is non-empty. A preview that has only
     * locale, site, url or type is never valid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(title) || !TextUtils.isEmpty(image) || !TextUtils.isEmpty(description);
    }

    /**
     * ファビコンを取得
     * @return ファビコンのURL
     */
    @Nullable
    public String getFavicon() {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        return getFavicon(url);
    }

    /**
     * ファビコンを取得
     * @param url ウェブページurl
     * @return ファビコンのURL
     */
    @Nullable
    public static String getFavicon(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String domainName = getDomainName(url);
        if (!TextUtils.isEmpty(domainName)) {
            return "https://www.google.com/s2/favicons?domain=" + domainName;
        }
        return null;
    }

    /**
     * ドメイン名を取得
     * @param url ウェブページurl
     * @return ドメイン名を取得
     */
    @Nullable
    public static String getDomainName(String url) {
        // Uri.getHost returns null for a string without an authority, such as a bare path, so
        // callers get null instead of a domain.
        Uri uri = Uri.parse(url);
        String domain = uri.getHost();
        if (domain == null) {
            return null;
        }
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    @Override
    public String toString() {
        return "OpenGraphView"
                + "\ntitle:" + title
                + "\ndescription:" + description
                + "\nimage:" + image
                + "\nsite:" + site
                + "\nurl:" + url
                + "\ntype:" + type
                + "\nlocale:" + locale;
    }
}
