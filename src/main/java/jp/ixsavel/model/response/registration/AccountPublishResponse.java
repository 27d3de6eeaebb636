/*
 * Carries an optional IVR address and mail; either may be null.
 */
package jp.ixsavel.model.response.registration;

import android.support.annotation.Nullable;

import jp.ixsavel.model.response.HttpResponseDto;

public class AccountPublishResponse extends HttpResponseDto {
    @Nullable
    public String ivrAddress;

    @Nullable
    public String mail;
}
