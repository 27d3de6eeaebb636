/*
 * Declares callbacks for talk editing outcomes: create, edit, exit, close and member addition,
 * plus loading the current user.
 */
package jp.ixsavel.presenters.views;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;

public interface ITalkEditView {
    /**
     * One argument-free error callback serves every edit operation.
     */
    void onEditError();

    void onCreateTalkSuccess(NGGTalk ngg);

    void onExitTalkSuccess();

    void onEditTalkSuccess(NGGTalk ngg);

    void onLoadCurrentUser(NGGUser user);

    void onCloseTalkSuccess();

    void onAddMemberSuccess();
}
