/*
 * Declares callbacks for a paged image viewer: selection, navigation button visibility, preloaded
 * neighbour images, list boundaries, saving and model creation.
 */
package jp.ixsavel.presenters.views;

import android.support.annotation.NonNull;

import java.util.List;

public interface ImageFlickView {

    void onSelectImage(int currentPosition);

    /**
     * postId is non-null by annotation and comes with a plain int view id.
     */
    void showCurrentImagePost(@NonNull String postId, int viewId);

    void onInitButtons(boolean isPreviousVisible, boolean isNextVisible);

    /**
     * Images are passed as List<Object>, so this interface does not fix the element types.
     */
    void onPreLoadNextImages(List<Object> images);

    void onPreLoadPreviousImages(List<Object> images);

    void onInitLoadImages(List<Object> images);

    void onFirstImages();

    void onLastImages();

    void onSuccessSaveImage();

    void onFailureSaveImage();

    void onCreateModel(List<Object> images);

    void onCreateModelError();
}
