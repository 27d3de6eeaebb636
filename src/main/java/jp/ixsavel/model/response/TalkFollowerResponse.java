/*
 * A list of follower OldUser entries; cursorId is nullable, so check it before use.
 */
package jp.ixsavel.model.response;

import android.support.annotation.Nullable;

import java.util.List;

import jp.ixsavel.data.model.OldUser;

public class TalkFollowerResponse extends HttpResponseDto {
    public List<OldUser> followers;
    @Nullable
    public String cursorId;
}
