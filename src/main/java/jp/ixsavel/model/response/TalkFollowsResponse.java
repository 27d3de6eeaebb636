package jp.ixsavel.model.response;

import android.support.annotation.NonNull;

import java.util.List;

import jp.ixsavel.model.api.TalkDto;

/**
 * Response for complete get talks they followed for followed user.
 */
public class TalkFollowsResponse extends HttpResponseDto {
    /**
     * talks information
     */
    @NonNull
    public List<TalkDto> talks;
}
