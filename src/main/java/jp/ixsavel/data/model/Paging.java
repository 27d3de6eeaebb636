/*
 * Paging cursor holding a direction, a delimiting id, an offset and a limit.
 */
package jp.ixsavel.data.model;

public class Paging {
    public String directionType;
    public Long delimiterId;
    public Long offset;
    public Long limit;
}
