/*
 * Holds one TalkDto plus a list of OldUser entries, beside result.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.TalkDto;

public class TalkEditResponse extends HttpResponseDto {
    public TalkDto talk;
    public List<OldUser> users;
}
