/*
 * Returns the user, an auth id and user settings together; each field defaults to null.
 */
package jp.ixsavel.model.response.registration;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.UserSettingDto;
import jp.ixsavel.model.response.HttpResponseDto;

public class AccountInheritResponse extends HttpResponseDto {
    public OldUser user;
    public String authId;
    public UserSettingDto userSetting;
}
