/*
 * Declares the largest callback set here, for a talk timeline view. It covers timeline loads in
 * several forms (first, latest, previous and footer pages), posting and video results, talk info
 * and custom UI settings, and loading signals. A few members are direct view operations instead of
 * result callbacks, such as setAlpha, getCurrentView and toggleDrawer.
 */
package jp.ixsavel.presenters.views;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.View;

import java.util.List;
import java.util.Map;

import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.model.TalkUiSetting;

public interface TimelineView {
    void refreshTalkInfo();

    void showKeyboard();

    void onVideoPostSuccess(@NonNull String videoFilePath);

    /**
     * loadType is a plain int whose values this interface does not define.
     */
    void onLoadTimelineSuccess(@NonNull List<NGGPost> nggTalkPosts, int loadType);

    void onLoadTimelineError(Throwable e);

    void updatePostSummary();

    /**
     * The pair bundles an Integer with a map from Integer keys to posts.
     */
    void onGetPostSummary(Pair<Integer, Map<Integer, NGGPost>> postHashMapPair);

    void onLoadDuration(Uri uri, int duration);

    /**
     * The flag separates an out-of-memory failure from other duration load errors.
     */
    void onLoadDurationError(boolean isOutOfMemoryError);

    void onLoadPreviousPostSuccess(@NonNull List<NGGPost> nggTalkPosts);

    void onLoadHashTagList(List<String> hashTags);

    void onLoadTutorialImages(List<String> imageUrls);

    void onLoadTalkCustomUiSetting(TalkUiSetting talkCustomUiSetting);

    /**
     * The error callback still receives a TalkUiSetting alongside the Throwable.
     */
    void onLoadTalkCustomUiSettingError(Throwable e, TalkUiSetting talkCustomUiSetting);

    void setOwnerHeaderHeight();

    void onLoadTalkInfoSuccess(NGGTalk nggTalk);

    void onLoadTalkInfoError(Throwable e);

    void onFirstTimeShow(boolean isFirstTime, boolean isRetalk);

    void onLoadFirstPostSuccess(@NonNull List<NGGPost> nggTalkPosts);

    void onFooterPagingSuccess(@NonNull List<NGGPost> nggTalkPosts);

    void onLoadLatestPostSuccess(@NonNull List<NGGPost> nggTalkPosts);

    void onStartLoading();

    void onFinishLoading();

    void onDummyPostCreated(@NonNull NGGPost post);

    void afterWait(boolean isRealStart);

    void onStartNotice(NGGPost nggTalkPost);

    /**
     * topPostNo comes with the locally read talk, which is non-null by annotation.
     */
    void onGetTalkEntityFromLocal(@NonNull NGGTalk nggTalk, int topPostNo);

    void onPostSuccess(@NonNull NGGPost post);

    void onPostError(NGGPost topPost);

    void setAlpha(float alpha);

    void onStartTalkNotice(NGGTalk talk);

    void onPostMessage(String msg);

    /**
     * Unlike the other members, this returns a value, the implementer's current View.
     */
    View getCurrentView();

    void toggleDrawer();
}
