/*
 * Pairs a rank label, kept as a string that defaults to empty, with a talk id.
 */
package jp.ixsavel.model.api;

import android.support.annotation.NonNull;

public class RankingDto {
    @NonNull
    public String rankingNumber = "";
    @NonNull
    public String talkId;
}
