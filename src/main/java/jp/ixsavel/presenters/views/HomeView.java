/*
 * Declares callbacks through which a home view receives talk lists and a list of suggested friend
 * strings.
 */
package jp.ixsavel.presenters.views;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import jp.ixsavel.dao.NGGTalk;

public interface HomeView {

    /**
     * pubTalks is non-null by annotation and homeMemberTalks may be null, while private talks
     * arrive only as a count.
     */
    void onRefreshTalkList(@NonNull List<NGGTalk> pubTalks,
                           int privateTalksSize,
                           @Nullable List<NGGTalk> homeMemberTalks);

    void onRefreshMyTalkList(@NonNull List<NGGTalk> talks);

    void onLoadMaybeFriend(List<String> maybeFriend);
}
