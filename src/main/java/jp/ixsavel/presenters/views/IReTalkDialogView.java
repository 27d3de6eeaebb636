/*
 * Declares one callback that passes the implementing dialog view a list of member talks.
 */
package jp.ixsavel.presenters.views;

import java.util.List;

import jp.ixsavel.dao.NGGTalk;

public interface IReTalkDialogView {

    void onLoadMemberTalkList(List<NGGTalk> memberTalks);

}
