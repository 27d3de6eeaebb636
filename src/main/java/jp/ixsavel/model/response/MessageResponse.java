/*
 * Carries only a list of message strings besides the result.
 */
package jp.ixsavel.model.response;

import java.util.List;

public class MessageResponse extends HttpResponseDto {
    public List<String> messages;
}
