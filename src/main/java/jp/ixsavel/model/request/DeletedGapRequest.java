/*
 * Serializable, immutable request body that sends a single long version value.
 */
package jp.ixsavel.model.request;

import java.io.Serializable;

public class DeletedGapRequest implements Serializable{
    public final long version;

    public DeletedGapRequest(long version) {
        this.version = version;
    }
}
