/*
 * Immutable request body carrying a single long version number.
 */
package jp.ixsavel.model.request;

public class TalkGapRequest {
    public final long version;

    public TalkGapRequest(long version) {
        this.version = version;
    }
}
