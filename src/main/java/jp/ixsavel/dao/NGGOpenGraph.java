package jp.ixsavel.dao;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import jp.ixsavel.reset.model.entities.cache.dto.OGDto;

/**
 * Entity mapped to table "NGGOPEN_GRAPH": the link preview cached for a URL, keyed by the Base64
 * form of that URL.
 */
public class NGGOpenGraph {

    private String title;
    private String description;
    private String image;
    private String site;
    private String url;
    private String type;
    private String locale;
    private String urlBase64;

    public NGGOpenGraph() {
    }

    public NGGOpenGraph(String urlBase64) {
        this.urlBase64 = urlBase64;
    }

    public NGGOpenGraph(String title, String description, String image, String site, String url, String type, String locale, String urlBase64) {
        this.title = title;
        this.description = description;
        this.image = image;
        this.site = site;
        this.url = url;
        this.type = type;
        this.locale = locale;
        this.urlBase64 = urlBase64;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getUrlBase64() {
        return urlBase64;
    }

    public void setUrlBase64(String urlBase64) {
        this.urlBase64 = urlBase64;
    }

    // KEEP METHODS - put your custom methods here

    /**
     * Same rule as OGDto: an entry cached for a failed lookup has none of title, image and
     * description, so it is not valid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(title) || !TextUtils.isEmpty(image) || !TextUtils.isEmpty(description);
    }

    @Nullable
    public static String getFavicon(String url) {
        return OGDto.getFavicon(url);
    }

    @Nullable
    public static String getDomainName(String url) {
        return OGDto.getDomainName(url);
    }

    // KEEP METHODS END
}
