/*
 * Request payload for reporting a user; the constructor turns both enum arguments into their
 * constant names.
 */
package jp.ixsavel.data.model.request;

import jp.ixsavel.data.model.request.type.ReportReasonType;
import jp.ixsavel.data.model.request.type.ReportTargetType;

public class UserReportBody {
    public final String reasonType;
    public final String targetType;
    public final String toUserId;

    public UserReportBody(ReportReasonType reasonType, ReportTargetType targetType, String toUserId){
        // Stores the name, not the numeric id: SPAM becomes "SPAM". A null argument throws
        // NullPointerException here.
        this.reasonType = reasonType.name();
        this.targetType = targetType.name();
        this.toUserId = toUserId;
    }
}
