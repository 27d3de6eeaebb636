/*
 * Carries one page of SNSOldUser entries together with a cursor id; both fields are nullable, so
 * callers must null-check them.
 */
package jp.ixsavel.model.response.common;

import android.support.annotation.Nullable;

import java.util.List;

import jp.ixsavel.model.api.SNSOldUser;
import jp.ixsavel.model.response.HttpResponseDto;

public class CommonSNSUserListResponse extends HttpResponseDto {
    /**
     * May be null.
     */
    @Nullable
    public String cursorId;

    @Nullable
    public List<SNSOldUser> users;
}
