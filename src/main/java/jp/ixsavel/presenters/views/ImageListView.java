/*
 * Declares callbacks for an image list: first load, further pages as Object lists, end of paging
 * and an empty result.
 */
package jp.ixsavel.presenters.views;

import java.util.List;

public interface ImageListView {
    void onLoadImageList(List<Object> listItems);

    void onPagingImageList(List<Object> listItems);

    void onPagingFinished();

    void onEmptyImageList();
}
