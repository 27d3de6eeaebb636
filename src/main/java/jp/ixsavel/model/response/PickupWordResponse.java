/*
 * A list of PickupWordDto entries plus the inherited result status.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.model.api.PickupWordDto;

public class PickupWordResponse extends HttpResponseDto {
    public List<PickupWordDto> pickupWords;
}
