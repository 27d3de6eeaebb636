/*
 * Holds a UserSettingDto in userSetting along with the inherited result.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.model.api.UserSettingDto;

/**
 * Twitter連携・解除
 */
public class TwitterRemoveResponse extends HttpResponseDto {
    public UserSettingDto userSetting;
}
