/*
 * Carries one token string beside the inherited result status.
 */
package jp.ixsavel.model.response;

public class TokenPublishResponse extends HttpResponseDto {

    /**
     * トークンID
     */
    public String token;
}
