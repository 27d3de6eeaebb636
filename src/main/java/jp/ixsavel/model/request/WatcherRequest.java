/*
 * Names one talk; unlike the final fields in sibling requests, talkId stays mutable after
 * construction.
 */
package jp.ixsavel.model.request;

public class WatcherRequest {
    public String talkId;

    public WatcherRequest(String talkId) {
        this.talkId = talkId;
    }
}
