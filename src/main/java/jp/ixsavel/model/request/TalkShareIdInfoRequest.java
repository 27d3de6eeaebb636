/*
 * Looks up a shared talk by share id rather than talk id, with its post ids held in one string.
 */
package jp.ixsavel.model.request;

public class TalkShareIdInfoRequest {
    public final String shareId;
    public final String postIds;

    public TalkShareIdInfoRequest(String shareId, String postIds) {
        this.shareId = shareId;
        this.postIds = postIds;
    }

}
