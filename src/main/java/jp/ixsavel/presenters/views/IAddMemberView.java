/*
 * Declares a single callback that hands the implementing view a list of follower users.
 */
package jp.ixsavel.presenters.views;

import java.util.List;

import jp.ixsavel.dao.NGGUser;

public interface IAddMemberView {

    void onLoadFollower(List<NGGUser> users);

}
