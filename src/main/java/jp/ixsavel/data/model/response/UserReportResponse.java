/*
 * Report result with numeric reason and target codes, while UserReportBody sends constant names.
 */
package jp.ixsavel.data.model.response;

public class UserReportResponse {

    public Integer reasonType;
    public String fromUserId;
    public String toUserId;
    public Integer targetType;

}
