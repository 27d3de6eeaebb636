/*
 * Immutable request body naming one notice by its long id, marking it as read.
 */
package jp.ixsavel.model.request;

public class NoticeReadRequest {
    public final long noticeId;

    public NoticeReadRequest(long noticeId) {
        this.noticeId = noticeId;
    }
}
