/*
 * Serializable paging request for a talk's followers; the talk id is fixed, while cursorId and
 * limit stay null until set.
 */
package jp.ixsavel.model.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

public class TalkFollowerRequest implements Serializable {
    public final String talkId;
    @Nullable
    public String cursorId;
    public Integer limit;

    public TalkFollowerRequest(@NonNull  String talkId) {
        this.talkId = talkId;
    }

}
