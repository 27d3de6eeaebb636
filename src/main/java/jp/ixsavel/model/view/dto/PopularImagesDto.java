/*
 * Pairs a section id with a list of image posts.
 */
package jp.ixsavel.model.view.dto;

import java.util.List;

public class PopularImagesDto {
    public final String sectionId;

    /**
     * Elements are typed as Object, so consumers must check each element's runtime type before
     * using it.
     */
    public final List<Object> imagePosts;

    public PopularImagesDto(String sectionId, List<Object> imagePosts) {
        this.sectionId = sectionId;
        this.imagePosts = imagePosts;
    }
}
