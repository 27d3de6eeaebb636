/*
 * Joins the talk codes to check into one delimited string with StringUtil.delimitCollection; the
 * field is built once in the constructor and never changes.
 */
package jp.ixsavel.model.request;

import android.support.annotation.NonNull;

import java.util.List;

import jp.ixsavel.utils.StringUtil;

/**
 * ナナログのフォロー状態チェック
 */
public class TalkFollowsRequest {
    /** ナナログコードリスト */
    @NonNull
    public final String talkIds;

    /**
     * @param talkIds ナナログコードリスト
     */
    public TalkFollowsRequest(List<String> talkIds) {
        this.talkIds = StringUtil.delimitCollection(talkIds);
    }
}
