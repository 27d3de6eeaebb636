/*
 * Holds only a mutable integer offset, which is 0 until set.
 */
package jp.ixsavel.model.request;

/**
 * 公開Ｍｙトーク取得
 */
public class PublishedPagingRequest {
    public int offset;
}
