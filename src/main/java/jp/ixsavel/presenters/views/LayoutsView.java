/*
 * Declares callbacks that bracket a load with start and finish signals and deliver Object view
 * models and hashtag strings.
 */
package jp.ixsavel.presenters.views;

import java.util.List;

public interface LayoutsView {
    void onLoadItems(List<Object> viewModels);

    void onStartLoading();

    void onFinishLoading();

    void onLoadHashTags(List<String> hashTags);
}
