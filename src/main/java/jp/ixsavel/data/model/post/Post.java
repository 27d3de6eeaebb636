/*
 * One post in a talk: identifiers, sender, counts and a list of typed body parts. delete starts as
 * false. toString builds a new Gson on every call to render the body list as JSON.
 */
package jp.ixsavel.data.model.post;

import com.google.gson.Gson;

import java.util.List;

/**
 * The Post model.
 */
public class Post {
    public String localId;
    public String talkId;
    public Integer postId;
    public Integer postType;
    public Long time;
    public Integer good;
    public String sender;
    public List<BasePostBody> body;
    public int rtCount;
    public int commentCount;
    public Boolean delete = false;

    public Post() {
    }

    @Override
    public String toString() {
        return "Post model[talkId:" + talkId + " postId:" + postId + " postType:" + postType + " good:" + good + " sender:" + sender + " rtCount:" + rtCount + " commentCount:" + commentCount + " body:" + new Gson().toJson(body) + "]";
    }
}
