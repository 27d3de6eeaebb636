/*
 * Lists of comments and posts with a PagingDto, on top of the shared result status.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.model.api.OldPost;
import jp.ixsavel.model.api.PagingDto;

public class DeletedGapResponse extends HttpResponseDto {

    public List<OldComment> comments;
    public List<OldPost> posts;
    public PagingDto paging;

}
