/*
 * One news item: URL, title, detail, an image with its pixel size and a display time. It is linked
 * to a talk id and post id and carries the talk's name, thumbnail, total watch count and official
 * flag. The int fields default to 0.
 */
package jp.ixsavel.model.api;

import android.support.annotation.NonNull;

import java.util.Date;

public class NewsDto {
    public int id;
    public String url;
    public String title;
    public String detail;
    @NonNull
    public String talkId;
    @NonNull
    public Integer postId;
    public String image;
    public int imageHeight;
    public int imageWidth;
    public Date displayTime;

    public String talkName;
    public String talkThumbnailUrl;
    public int totalWatchCount;
    public boolean officialFlg;
}
