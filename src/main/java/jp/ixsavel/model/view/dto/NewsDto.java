/*
 * Immutable news item; the shorter constructor delegates to the full one with isOfficial false and
 * totalWatchCount 0.
 */
package jp.ixsavel.model.view.dto;

import java.util.Date;

public class NewsDto {
    public final int id;
    public final String sectionId;
    public final String talkId;
    public final Integer postId;
    public final String title;
    public final String detail;
    public final String talkName;
    public final String url;
    public final String image;
    public final int imageWidth;
    public final int imageHeight;
    public final Date displayTime;
    public final boolean isScrollNews;
    public final boolean isOfficial;
    public final int totalWatchCount;
    public final String talkThumbnailUrl;

    /**
     * Arguments are positional: talkName comes before detail, and url sits near the end after
     * isScrollNews, so a swapped string compiles silently.
     */
    public NewsDto(int id, String sectionId, String talkId,
                   Integer postId, String title, String talkName, String detail, String image,
                   int imageWidth, int imageHeight, Date displayTime, boolean isScrollNews, String url, String talkThumbnailUrl) {
        this(id, sectionId, talkId, postId, title, talkName, detail, image,
                imageWidth, imageHeight, displayTime, isScrollNews, false, 0, url, talkThumbnailUrl);
    }

    /**
     * Copies every argument unchanged with no validation; postId is a boxed Integer and may be
     * null, while image dimensions are plain ints.
     */
    public NewsDto(int id, String sectionId, String talkId,
                   Integer postId, String title, String talkName, String detail, String image,
                   int imageWidth, int imageHeight, Date displayTime, boolean isScrollNews,
                   boolean isOfficial, int totalWatchCount, String url, String talkThumbnailUrl) {
        this.id = id;
        this.sectionId = sectionId;
        this.talkId = talkId;
        this.postId = postId;
        this.title = title;
        this.detail = detail;
        this.talkName = talkName;
        this.url = url;
        this.image = image;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.displayTime = displayTime;
        this.isScrollNews = isScrollNews;
        this.isOfficial = isOfficial;
        this.totalWatchCount = totalWatchCount;
        this.talkThumbnailUrl = talkThumbnailUrl;
    }
}
