/*
 * Declares callbacks for sharing a post: a received image Uri, talk selection, post outcome, an
 * empty talk state and a Twitter SDK tweet load result.
 */
package jp.ixsavel.presenters.views;

import android.net.Uri;

import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;

public interface SharePostView {
    void onReceiveImage(Uri uri);

    void onTalkSelected(NGGTalk talk);

    void onPostSucceed(NGGPost post);

    void onPostFailed();

    void onEmptyTalk();

    /**
     * The tweet arrives still wrapped in the Twitter SDK Result type.
     */
    void onLoadTweetSuccess(Result<Tweet> result);

    void onLoadTweetError();
}
