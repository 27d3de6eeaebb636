/*
 * A user's comment on a talk, with body contents, a registration date, and comment and source
 * types held as strings.
 */
package jp.ixsavel.data.model;

import java.util.Date;
import java.util.List;

import jp.ixsavel.data.model.post.BasePostBody;

public class TalkComment {

    public Long commentId;
    public String talkCode;
    public User user;
    public List<BasePostBody> contents;
    public Date registerDate;
    public String commentType;
    public String sourceType;

}
