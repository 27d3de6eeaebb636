/*
 * Turns a list of talk codes into one delimited string through StringUtil.delimitCollection, so
 * every code travels in a single field.
 */
package jp.ixsavel.model.request;

import android.support.annotation.NonNull;

import java.util.List;

import jp.ixsavel.utils.StringUtil;

/**
 * ナナログのフォロー解除
 */
public class TalkFollowsRemoveRequest {
    /** ナナログコードリスト */
    @NonNull
    public final String talkIds;

    /**
     * @param talkIds ナナログコードリスト
     */
    public TalkFollowsRemoveRequest(List<String> talkIds) {
        this.talkIds = StringUtil.delimitCollection(talkIds);
    }
}
