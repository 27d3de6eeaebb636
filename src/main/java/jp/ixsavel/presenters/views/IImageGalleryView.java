/*
 * Declares callbacks delivering local images and videos as separate lists, plus a parameterless
 * error notice that carries no cause.
 */
package jp.ixsavel.presenters.views;

import java.util.List;

import jp.ixsavel.data.model.LocalImage;
import jp.ixsavel.data.model.LocalVideo;

public interface IImageGalleryView {
    void onLoadLocalImages(List<LocalImage> localImages);

    void onLoadLocalVideos(List<LocalVideo> localVideos);

    void onLoadError();
}
