/*
 * Lists the trend feed's row kinds and maps an int back to its kind by ordinal, falling back to
 * EMPTY for unknown values.
 */
package jp.ixsavel.view.toptab.trend;

public enum TrendModuleType {

    SECTION_HEADER, ORDERED_TALK, TALK, NEWS, HOT_RT_POST, TOP_RANKING_TALK, HASH_TAG, LOADING, EMPTY;

    public static TrendModuleType of(int type) {
        for (TrendModuleType e : TrendModuleType.values()) {
            if (e.ordinal() == type) {
                return e;
            }
        }
        return TrendModuleType.EMPTY;
    }
}
