/*
 * Report targets, each paired with a fixed integer id from 0 to 3.
 */
package jp.ixsavel.data.model.request.type;

public enum ReportTargetType {
    TALK(0),
    COMMENT(1),
    PROFILE(2),
    MESSAGE(3);

    private int id;
    private ReportTargetType(int id){
        this.id = id;
    }

    public int getId(){
        return id;
    }

    /**
     * Linear search by id. An unmatched id such as 4 falls back to PROFILE rather than null.
     */
    public static ReportTargetType getType(int id) {
        for (ReportTargetType e : ReportTargetType.values()) {
            if (e.getId() == id) {
                return e;
            }
        }
        return ReportTargetType.PROFILE;
    }
}
