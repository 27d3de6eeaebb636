/*
 * Request payload picking a stamp by its pack id and stamp id.
 */
package jp.ixsavel.data.model.request;

public class StampBody {
    public Integer packId;
    public Integer stampId;
}
