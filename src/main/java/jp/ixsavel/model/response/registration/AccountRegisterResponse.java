/*
 * Combines the user, a talk, an auth id and user settings; each field stays null unless assigned.
 */
package jp.ixsavel.model.response.registration;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.TalkDto;
import jp.ixsavel.model.api.UserSettingDto;
import jp.ixsavel.model.response.HttpResponseDto;

public class AccountRegisterResponse extends HttpResponseDto {
    public OldUser user;
    public TalkDto talk;
    public String authId;
    public UserSettingDto userSetting;
}
