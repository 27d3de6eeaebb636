/*
 * Declares one argument-free callback signalling that the implementer's page was selected.
 */
package jp.ixsavel.presenters.views;

public interface PagerView {

    void onPageSelected();

}
