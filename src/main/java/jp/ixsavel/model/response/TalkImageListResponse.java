/*
 * Media list payload. Each nested Image classifies itself from its numeric postType, and when
 * postType is 5 (the isRT case) sourcePostType also counts.
 */
package jp.ixsavel.model.response;

import java.util.List;

/**
 * GET
 * 画像投稿一覧
 */
public class TalkImageListResponse extends HttpResponseDto {
    public List<Image> imagePosts;

    public static class Image {
        public String image;
        public int width;
        public int height;
        public String thumbnail;
        public String movieUrlHls;
        public int postId;
        public int postType;
        public String movieUrlNormal;
        public String movieUrlHq;
        public String thumbnailUrl;
        public int sourcePostType;
        public boolean cansave;
        public String talkId;

        /**
         * True for postType 3, 7 or 9, or for postType 5 with sourcePostType 3, 7 or 9; otherwise
         * sourcePostType is ignored.
         */
        public boolean isImage() {
            return postType == 3 || postType == 7 || postType == 9 ||
                   isRT() && sourcePostType == 3 ||
                   isRT() && sourcePostType == 7 ||
                   isRT() && sourcePostType == 9;
        }

        /**
         * Same scheme with codes 6 and 8; a postType of 1 makes both checks false.
         */
        public boolean isVideo() {
            return postType == 6 || postType == 8
                   || isRT() && sourcePostType == 6 || isRT() && sourcePostType == 8;
        }

        private boolean isRT() {
            return postType == 5;
        }
    }
}
