/*
 * Declares one callback handing the implementing dialog view a list of owner talks.
 */
package jp.ixsavel.presenters.views;

import java.util.List;

import jp.ixsavel.dao.NGGTalk;

public interface IMemberTalkDialogView {

    void onLoadOwnerTalks(List<NGGTalk> ownerTalk);

}
