/*
 * Report reasons, each paired with a fixed integer id from 0 to 8.
 */
package jp.ixsavel.data.model.request.type;

public enum ReportReasonType {
    INJURIA(0),
    ONLINE_DATING(1),
    SLANDER(2),
    SEXUAL(3),
    COMMERCIAL(4),
    CRIMINAL(5),
    SPAM(6),
    SPOOFING(7),
    OTHERS(8);

    private int id;
    private ReportReasonType(int id){
        this.id = id;
    }

    private int getId(){
        return id;
    }

    /**
     * Linear search by id. Unknown ids such as 9 or -1 fall back to OTHERS, so the result is never
     * null.
     */
    public static ReportReasonType getType(int id) {
        for (ReportReasonType e : ReportReasonType.values()) {
            if (e.getId() == id) {
                return e;
            }
        }
        return ReportReasonType.OTHERS;
    }
}
