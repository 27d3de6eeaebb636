/*
 * Wraps a registration token inside a nested Regist object, so readers must null-check regist
 * first.
 */
package jp.ixsavel.model.response.registration;

import jp.ixsavel.model.response.HttpResponseDto;

public class AccountCallCheckResponse extends HttpResponseDto {
    public Regist regist;

    public static class Regist {
        public String registToken;
    }
}
