/*
 * A titled group of words with a numeric id.
 */
package jp.ixsavel.model.api;

import java.util.List;

public class PickupWordDto {
    public Long id;
    public String title;
    public List<String> words;
}
