/*
 * Layout section holding image posts from a talk image list response, under a title that defaults
 * to empty. The constructor presets the type name.
 */
package jp.ixsavel.model.api;

import android.support.annotation.NonNull;

import java.util.List;

import jp.ixsavel.model.response.TalkImageListResponse;

public class PopularImagesDto extends LayoutDto {

    public PopularImagesDto() {
        type = "popularImages";
    }

    public String sectionTitle = "";

    @NonNull
    public List<TalkImageListResponse.Image> imagePosts;
}
