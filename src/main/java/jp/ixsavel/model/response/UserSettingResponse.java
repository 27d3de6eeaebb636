package jp.ixsavel.model.response;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.UserSettingDto;

/**
 * ユーザの設定を取得
 */
public class UserSettingResponse extends HttpResponseDto {
    /**
     * ユーザ
     */
    public OldUser user;

    /**
     * ユーザの設定
     */
    public UserSettingDto userSetting;
}
