/*
 * Callback for reporting a header scroll position and a title.
 */
package jp.ixsavel.view.fragment;

public interface TabProfileListener {
    void scrollHeader(int scrollY, int headerHeight);
    void setTitle(String title);
}
