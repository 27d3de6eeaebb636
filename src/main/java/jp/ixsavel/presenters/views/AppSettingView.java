/*
 * Declares callbacks an implementing view receives for web login, reload, errors, the DM closed
 * flag and account removal.
 */
package jp.ixsavel.presenters.views;

public interface AppSettingView {
    void onWebLogin();

    void onReload();

    void onError(Throwable t);

    void onLoadDmSetting(boolean dmClosed);

    void onChangedDmSetting(boolean isClosed);

    void onRemovedAccountInfo();
}
