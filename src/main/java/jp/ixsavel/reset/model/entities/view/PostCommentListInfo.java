/*
 * Holds a comment list with two Boolean flags, prev and nex, all fixed when constructed.
 */
package jp.ixsavel.reset.model.entities.view;

import java.util.List;

public class PostCommentListInfo {
    public final List<CommentInfo> commentInfoList;
    public final Boolean prev;
    public final Boolean nex;

    /**
     * The constructor takes nex before prev, the reverse of field order.
     */
    public PostCommentListInfo(List<CommentInfo> commentInfoList, Boolean nex, Boolean prev) {
        this.commentInfoList = commentInfoList;
        this.nex = nex;
        this.prev = prev;
    }
}
