/*
 * Declares callbacks for a main view: member talks, unread DM and notification counts, tabs, user
 * settings and API errors.
 */
package jp.ixsavel.presenters.views;

import java.util.List;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.api.excepotion.ApiError;
import jp.ixsavel.model.api.TabDto;

public interface IMainView {
    void onLoadMemberTalkList(List<NGGTalk> memberTalks);

    /**
     * Both unread counts are boxed Integer values, so the type permits null.
     */
    void onLoadUnreadDmCount(Integer unreadDmCount);

    void onLoadUnreadNotiCount(Integer unreadNotiCount);

    /**
     * Carries no data and only signals that user settings were loaded.
     */
    void onLoadUserSetting();

    void onLoadTabs(List<TabDto> tabs);

    void onError(ApiError apiError);

}
