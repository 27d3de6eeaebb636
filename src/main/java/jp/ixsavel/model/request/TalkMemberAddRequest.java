/*
 * Mutable body pairing a talk id with the member ids, already joined into one string.
 */
package jp.ixsavel.model.request;

public class TalkMemberAddRequest {
    public String talkId;
    public String memberIds;

    public TalkMemberAddRequest(String talkId, String memberIds) {
        this.talkId = talkId;
        this.memberIds = memberIds;
    }
}
