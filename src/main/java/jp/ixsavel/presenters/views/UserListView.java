/*
 * Declares loading start and finish signals, a nullable OldUser list and a separate no-data
 * callback.
 */
package jp.ixsavel.presenters.views;

import android.support.annotation.Nullable;

import java.util.List;

import jp.ixsavel.data.model.OldUser;

public interface UserListView {
    void onStartLoading();

    void onFinishLoading();

    void onLoadItems(@Nullable List<OldUser> items);

    void onNoData();
}
