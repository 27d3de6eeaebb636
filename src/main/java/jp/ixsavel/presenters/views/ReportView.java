/*
 * Declares callbacks for a report action: success with no data, or an error message string.
 */
package jp.ixsavel.presenters.views;

public interface ReportView {
    void onReported();

    void onError(String message);
}
