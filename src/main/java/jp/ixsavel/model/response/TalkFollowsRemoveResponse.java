/*
 * Holds a list of TalkDto entries marked non-null; the annotation is a lint hint and is not
 * enforced at runtime.
 */
package jp.ixsavel.model.response;

import android.support.annotation.NonNull;

import java.util.List;

import jp.ixsavel.model.api.TalkDto;

public class TalkFollowsRemoveResponse extends HttpResponseDto {
    /**
     * talks information
     */
    @NonNull
    public List<TalkDto> talks;
}
