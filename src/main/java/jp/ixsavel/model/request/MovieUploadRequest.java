/*
 * Single-part movie upload that sends the talk id, local id and resolution as plain fields and
 * puts the movie and thumbnail URIs into the inherited multipart map.
 */
package jp.ixsavel.model.request;

import android.net.Uri;
import android.support.annotation.NonNull;

public class MovieUploadRequest extends MultipartDto {

    /** トークID */
    public final String talkId;
    /** ローカルコメントID */
    public final String localId;

    /** アップロード総数 */
    public final int total;
    /** アップロード番号 */
    public final int sequence;

    /** 動画解像度高さ */
    public final int height;
    /** 動画解像度横幅 */
    public final int width;


    public MovieUploadRequest(@NonNull String talkId, @NonNull String localId,
                              @NonNull Uri thumbnailUri, @NonNull Uri movieUri,
                              int height, int width) {
        this.talkId = talkId;
        this.localId = localId;
        // Total and sequence are fixed at 1, marking this upload as the only piece of one.
        this.total = 1;
        this.sequence = 1;

        this.height = height;
        this.width = width;
        addMultipart("movie", movieUri);
        addMultipart("thumbnail", thumbnailUri);
    }
}
