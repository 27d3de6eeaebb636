/*
 * Holds four string values: a Twitter token, secret and user id, plus a registration token.
 */
package jp.ixsavel.model.response.registration;

import jp.ixsavel.model.response.HttpResponseDto;

public class AccountTwitterAccessTokenResponse extends HttpResponseDto {
    public String twitterToken;
    public String twitterSecret;
    public String twitterUserId;
    public String registToken;
}
