/*
 * Comment on a talk or post whose body is a list of post body parts, with sender, time and a
 * deletion flag.
 */
package jp.ixsavel.data.model;

import java.util.List;

import jp.ixsavel.data.model.post.BasePostBody;

public class Comment {

    public Integer commentId;
    public Integer commentType;
    public String sender;
    public Integer postId;
    public String talkId;
    public Integer sourceType;
    public Long time;
    public List<BasePostBody> body;
    public Boolean delete;
}
