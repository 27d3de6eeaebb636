/*
 * Two list paging directions, PREV and NEXT.
 */
package jp.ixsavel.data.model.request.type;

public enum  ListDirection {
    PREV,
    NEXT
}
