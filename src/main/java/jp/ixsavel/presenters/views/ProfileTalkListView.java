/*
 * Declares three parallel talk loads (owner, group and main), each with its own start, finish and
 * result callback.
 */
package jp.ixsavel.presenters.views;

import android.support.annotation.Nullable;

import java.util.List;

import jp.ixsavel.dao.NGGTalk;

public interface ProfileTalkListView {
    /**
     * All three results are annotated nullable, so a null list or talk is allowed.
     */
    void onLoadOwnerTalks(@Nullable List<NGGTalk> talks);

    void onLoadGroupTalks(@Nullable List<NGGTalk> talks);

    void onLoadMainTalks(@Nullable NGGTalk talk);

    void onStartOwnerTalkLoading();

    void onStartGroupTalkLoading();

    void onStartMainTalkLoading();

    void onFinishOwnerTalkLoading();

    void onFinishGroupTalkLoading();

    void onFinishMainTalkLoading();
}
