/*
 * Declares talk menu callbacks for notification switching, following users, and adding or removing
 * a talk from home.
 */
package jp.ixsavel.presenters.views;

import jp.ixsavel.dao.NGGTalk;

public interface TalkMenuView {
    void turnOnNotification();

    void turnOffNotification();

    /**
     * Unlike the two argument-free toggles above, this passes the notification mode as a boolean.
     */
    void setNotification(boolean notifyMode);

    void onFollowSuccess(String talkId, String userId);

    void onUnFollowSuccess(String point_user_id);

    void onAddHomeSuccess(NGGTalk ngg);

    void onRemoveHomeSuccess(NGGTalk ngg);

    /**
     * The follow flag carries the direction, along with the user id and screen name.
     */
    void onFollow(String userId, boolean follow, String screenName);
}
