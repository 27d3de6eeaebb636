/*
 * Declares success and failure callbacks for loading retalk posts together with a boxed total
 * count.
 */
package jp.ixsavel.presenters.views;

import java.util.List;

import jp.ixsavel.dao.NGGPost;

public interface IRetalkView {
    void onLoadReTalkSucceed(List<NGGPost> users, Integer reTalkCount);

    void onLoadReTalkFailed(Throwable e);
}
