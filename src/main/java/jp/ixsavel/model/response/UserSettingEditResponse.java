/*
 * Holds a UserSettingDto, the same shape as TwitterRemoveResponse.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.model.api.UserSettingDto;

/**
 * ユーザの設定を変更
 */
public class UserSettingEditResponse extends HttpResponseDto {
    public UserSettingDto userSetting;
}
