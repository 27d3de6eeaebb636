/*
 * Declares one argument-free callback asking the implementing tab to scroll to its top.
 */
package jp.ixsavel.presenters.views;

public interface TabView {

    void scrollToTop();

}
