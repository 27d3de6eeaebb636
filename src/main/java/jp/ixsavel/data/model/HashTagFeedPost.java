/*
 * Feed entry linking a hashtag name to the talk post it tagged.
 */
package jp.ixsavel.data.model;

public class HashTagFeedPost {
    public Long id;
    public String hashtagName;
    public TalkPost talkPost;
}
