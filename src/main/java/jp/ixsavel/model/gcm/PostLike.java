package jp.ixsavel.model.gcm;

import jp.ixsavel.data.model.User;

/**
 * Plain mutable holder of a talk code, boxed post id, name, thumbnail URL and User.
 */
public class PostLike {

    public String talkCode;
    public Long postId;
    public String name;
    public String thumbnailUrl;
    public User user;
}
