/*
 * Reports one post of a talk, with the reason given as an int code; all three values are final.
 */
package jp.ixsavel.model.request;

public class TalkPostReportRequest {
    public final String talkId;
    public final int postId;
    public final int reasonType;

    public TalkPostReportRequest(String talkId, int postId, int reasonType) {
        this.talkId = talkId;
        this.postId = postId;
        this.reasonType = reasonType;
    }


}
