/*
 * Groups an SNS profile (nickname, description, image) and pre-registration data (mail and
 * registration token) into two nested holders.
 */
package jp.ixsavel.model.response.registration;

import jp.ixsavel.model.response.HttpResponseDto;

public class AccountPreregisterResponse extends HttpResponseDto {
    /**
     * Null until assigned; check it before reading nickname or image.
     */
    public SNSUser snsUser;
    public PreRegist regist;

    public static class SNSUser {
        public String nickname;
        public String description;
        public String image;
    }

    /**
     * Keeps the mail and registration token together.
     */
    public static class PreRegist {
        public String mail;
        public String registToken;
    }
}
