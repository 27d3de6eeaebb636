/*
 * Carries one page of OldUser entries with a cursor id; both fields are nullable and need null
 * checks before use.
 */
package jp.ixsavel.model.response.common;

import android.support.annotation.Nullable;

import java.util.List;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.response.HttpResponseDto;

public class CommonUserListResponse extends HttpResponseDto {
    @Nullable
    public String cursorId;

    @Nullable
    public List<OldUser> users;
}
