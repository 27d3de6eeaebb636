/*
 * Holds a single OldUser; the field is null until assigned.
 */
package jp.ixsavel.model.response.registration;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.response.HttpResponseDto;

public class AccountInheritInfoResponse extends HttpResponseDto {
    public OldUser user;
}
