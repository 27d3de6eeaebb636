/*
 * Callbacks through which NotificationsPresenter returns loaded notices, a fetched talk, and
 * follow or unfollow success.
 */
package jp.ixsavel.view.notification;

import java.util.List;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.model.api.NoticeDto;

public interface NotificationsView {
    void onLoadNotifications(List<NoticeDto> response);
    void onOpenTalk(NGGTalk nggTalk);
    void onFollowUser();
    void onUnFollowUser();
}
