/*
 * A post in a talk: ids, an optional time, a type code, a list of typed body elements, good, RT
 * and comment counts, the sender, and a delete flag. The constants name the post type codes, with
 * ordinary kinds from 1 upward and system events from 100. clone gives a shallow copy, and
 * toString prints the key fields with the body rendered as JSON.
 */
package jp.ixsavel.model.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

public class OldPost implements Serializable, Cloneable {
    public String talkId;
    public Integer postId;
    public String localId;
    @Nullable
    public Long time;
    public Integer postType;
    /**
     * Each element is the BodyDto subclass chosen by its own bodyType. The list is null when the
     * JSON has no body.
     */
    public List<BodyDto.BaseBodyType> body;
    public Integer good;
    public String sender;
    /**
     * Starts false, so a post read without this field is treated as not deleted.
     */
    @NonNull
    public Boolean delete = false;
    public int rtCount;
    public int commentCount;

    @JsonIgnore
    public static final int POST_TYPE_TEXT = 1;
    @JsonIgnore
    public static final int POST_TYPE_STAMP = 2;
    @JsonIgnore
    public static final int POST_TYPE_RE_TALK = 5;
    @JsonIgnore
    public static final int POST_TYPE_PHOTO = 3;
    @JsonIgnore
    public static final int POST_TYPE_COMMENT = 4;
    @JsonIgnore
    public static final int POST_TYPE_VIDEO = 6;
    @JsonIgnore
    public static final int POST_TYPE_MULTI_PHOTO = 7;
    @JsonIgnore
    public static final int POST_TYPE_MULTI_VIDEO = 8;
    @JsonIgnore
    public static final int POST_TYPE_NEWS = 9;
    @JsonIgnore
    public static final int POST_TYPE_RE_TALK_COMMENT_POST = 10;
    @JsonIgnore
    public static final int POST_TYPE_SYS_CREATE_TALK = 100;
    @JsonIgnore
    public static final int POST_TYPE_SYS_TALK_ADD_MEMBER = 101;
    @JsonIgnore
    public static final int POST_TYPE_SYS_TALK_EXIT_MEMBER = 102;
    @JsonIgnore
    public static final int POST_TYPE_SYS_CLOSE_TALK = 103;
    @JsonIgnore
    public static final int POST_TYPE_SYS_START_TALK = 104;

    @Override
    public OldPost clone() {
        OldPost postDto = null;
        try {
            postDto = (OldPost) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return postDto;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("OldPost model[");
        stringBuilder.append("talkId:");
        stringBuilder.append(talkId);
        stringBuilder.append(" postId:");
        stringBuilder.append(postId);
        stringBuilder.append(" postType:");
        stringBuilder.append(postType);
        stringBuilder.append(" good:");
        stringBuilder.append(good);
        stringBuilder.append(" sender:");
        stringBuilder.append(sender);
        stringBuilder.append(" rtCount:");
        stringBuilder.append(rtCount);
        stringBuilder.append(" commentCount:");
        stringBuilder.append(commentCount);
        stringBuilder.append(" body:");
        // Serializes body with a new Gson instance on each call, and a null body prints as null.
        // Gson reflects over fields and ignores the Jackson annotations.
        stringBuilder.append(new Gson().toJson(body));
        stringBuilder.append("]");

        return stringBuilder.toString();
    }
}
