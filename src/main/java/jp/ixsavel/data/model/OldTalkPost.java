/*
 * Older-format bundle of a post, its talk, its comments, the users involved and a text.
 */
package jp.ixsavel.data.model;

import java.util.List;

import jp.ixsavel.model.api.OldPost;
import jp.ixsavel.model.api.TalkDto;

public class OldTalkPost {

    public OldPost post;
    public TalkDto talk;
    public List<OldComment> comments;
    public List<OldUser> users;
    public String text;

}
