/*
 * Cursor paging request built entirely in one constructor call.
 */
package jp.ixsavel.model.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * トーク画像一覧を取得
 */
public class TalkImageListRequest {
    /** トークコード */
    public final String talkId;
    /** 取得方向 */
    @Nullable
    public String direction;
    /** カーソル */
    @NonNull
    public Integer cursorId;
    /** 取得件数 */
    @Nullable
    public Integer limit;

    public TalkImageListRequest(String talkId, boolean previous,
                                @NonNull Integer cursorId, @Nullable Integer limit) {
        this.talkId = talkId;
        // true becomes the string "prev" and false becomes "next", so direction is never null
        // after construction, even though it is marked Nullable.
        this.direction = (previous) ? "prev" : "next";
        this.cursorId = cursorId;
        this.limit = limit;
    }
}
