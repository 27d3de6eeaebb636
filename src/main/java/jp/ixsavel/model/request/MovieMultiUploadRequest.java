/*
 * Builds a single-part movie upload: the movie and thumbnail URIs go into the inherited multipart
 * map under fixed keys, while the post text is nested as textBody.post, so its JSON holds a post
 * object inside textBody.
 */
package jp.ixsavel.model.request;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.List;

import jp.ixsavel.model.api.BodyDto;

public class MovieMultiUploadRequest extends MultipartDto {

    /** アップロード総数 */
    public final int total;
    /** アップロード番号 */
    public final int sequence;

    /** 動画解像度高さ */
    public final int height;
    /** 動画解像度横幅 */
    public final int width;

    /** テキスト情報 */
    public final Post textBody;

    public MovieMultiUploadRequest(@NonNull Uri movieUri, Uri thumbnailUri,
                                   int height, int width, String talkId, String localId, int postType, List<BodyDto.BaseBodyType> body) {
        // Total and sequence are both fixed at 1, so each request describes the whole upload as
        // one piece.
        total = 1;
        sequence = 1;
        this.height = height;
        this.width = width;

        textBody = new Post(talkId, localId,
                postType, body);

        // The map keys "movie" and "thumbnail" are the part names; another addMultipart call with
        // the same key would replace the earlier URI.
        addMultipart("movie", movieUri);
        addMultipart("thumbnail", thumbnailUri);
    }

    public static class Body {
        /** トークID */
        public final String talkId;
        /** ローカルコメントID */
        public final String localId;
        /** 投稿種別 1:text, 2:image, 3:movie  */
        public final int postType;
        /** 投稿内容 */
        public final List<BodyDto.BaseBodyType> body;

        public Body(String talkId, String localId, int postType, List<BodyDto.BaseBodyType> body) {
            this.talkId = talkId;
            this.localId = localId;
            this.postType = postType;
            this.body = body;
        }
    }

    /**
     * Exists only to add one nesting level, placing the Body under a post field.
     */
    public static class Post {
        public final Body post;

        public Post(String talkId, String localId, int postType, List<BodyDto.BaseBodyType> body) {
            this.post = new Body(talkId, localId, postType, body);
        }
    }
}
