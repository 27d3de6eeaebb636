/*
 * A notification entry holding its type code, title, detail, update time and the ids of the
 * related section, talk, post, user, share and comment, plus follow and read flags. The integer
 * constants name the type codes, and canBeReadable decides which types count as readable.
 */
package jp.ixsavel.model.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class NoticeDto implements Serializable {
    public int noticeId;
    public String title;
    public Integer type;
    public long update;
    public String detail;
    public String categoryTitle;
    public String sectionId;
    public String talkId;
    public Integer postId;
    public String userId;
    public String shareId;

    public boolean follow;
    public boolean read;

    public String thumbnail;

    public Integer commentId;

    public String path;

    public static final int COMMENT = 1;
    public static final int QUOTE_COMMENT = 2;
    public static final int RT = 3;
    public static final int TALK_FOLLOW = 4;
    public static final int USER_FOLLOW = 5;
    public static final int RESERVED_TYPE_6 = 6;
    public static final int RESERVED_TYPE_7 = 7;
    public static final int START_TALK = 8;
    public static final int RESERVED_TYPE_9 = 9;
    public static final int RESERVED_TYPE_10 = 10;
    public static final int RESERVED_TYPE_11 = 11;
    public static final int POST_COMMENT = 12;
    public static final int PICKUP_POST = 14;
    public static final int CONVERSATION_MESSAGE = 15;
    public static final int POST_LIKE = 16;

    @JsonIgnore
    public boolean canBeReadable() {
        return type > 0 && type != CONVERSATION_MESSAGE;
    }
}
