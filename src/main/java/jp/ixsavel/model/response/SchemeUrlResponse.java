/*
 * Carries one scheme string alongside the inherited result status.
 */
package jp.ixsavel.model.response;

/**
 * scheme info
 */
public class SchemeUrlResponse extends HttpResponseDto {
    public String scheme;
}
