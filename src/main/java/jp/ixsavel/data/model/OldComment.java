/*
 * Comment record in an older shape, classed by sourceType (talk or post) and by commentType (text
 * or stamp, each with a reply form). The predicates read those codes and return false for null,
 * except that a null sourceType counts as a talk comment. Natural ordering puts larger commentIds
 * first.
 */
package jp.ixsavel.data.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

import jp.ixsavel.model.api.BodyDto;

public class OldComment implements Comparable<OldComment>, Serializable {

    @JsonIgnore
    public static final int SOURCE_TYPE_TALK = 1;

    @JsonIgnore
    public static final int SOURCE_TYPE_POST = 2;

    @JsonIgnore
    public static final int COMMENT_TYPE_TEXT = 1;

    @JsonIgnore
    public static final int COMMENT_TYPE_TEXT_REPLY = 2;

    @JsonIgnore
    public static final int COMMENT_TYPE_STAMP = 3;

    @JsonIgnore
    public static final int COMMENT_TYPE_STAMP_REPLY = 4;

    public Integer commentId;
    public Integer commentType;
    public String sender;
    public Integer postId;
    public String talkId;
    public Integer sourceType;
    public Long time;
    public List<BodyDto.BaseBodyType> body;
    public Boolean delete;

    @JsonIgnore
    public boolean isTalkComment() {
        // A null sourceType is treated as talk. isTalkComment and isPostComment therefore never
        // both hold.
        return sourceType == null || sourceType == SOURCE_TYPE_TALK;
    }

    @JsonIgnore
    public boolean isPostComment() {
        return sourceType != null && sourceType == SOURCE_TYPE_POST;
    }

    @JsonIgnore
    public boolean isTextComment() {
        return commentType != null && commentType == COMMENT_TYPE_TEXT;
    }

    @JsonIgnore
    public boolean isStampComment() {
        return commentType != null && commentType == COMMENT_TYPE_STAMP;
    }

    @JsonIgnore
    public boolean isTextRepliedComment() {
        return commentType != null && commentType == COMMENT_TYPE_TEXT_REPLY;
    }

    @JsonIgnore
    public boolean isStampRepliedComment() {
        return commentType != null && commentType == COMMENT_TYPE_STAMP_REPLY;
    }

    @JsonIgnore
    public boolean isRepliedComment() {
        // True for both reply kinds, codes 2 and 4. False for plain text, stamp or null.
        return commentType != null && (commentType == COMMENT_TYPE_TEXT_REPLY || commentType == COMMENT_TYPE_STAMP_REPLY);
    }

    @Override
    public int compareTo(OldComment another) {
        // Sorts descending by commentId. For this=5 and another=9 the result is 4, so this sorts
        // after. Both ids must be non-null.
        return another.commentId - commentId;
    }
}
