/*
 * Holds an OGDto in data and an untyped error value, besides result.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.reset.model.entities.cache.dto.OGDto;

public class OGResponse extends HttpResponseDto {
    public OGDto data;
    public Object error;
    
}
