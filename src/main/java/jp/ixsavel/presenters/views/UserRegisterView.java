/*
 * Declares registration outcome callbacks: a talk on success, or a Throwable on error.
 */
package jp.ixsavel.presenters.views;

import jp.ixsavel.dao.NGGTalk;

public interface UserRegisterView {
    void onRegisterSuccess(NGGTalk ngg);

    void onRegisterError(Throwable throwable);
}
