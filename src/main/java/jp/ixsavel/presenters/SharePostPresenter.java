/*
 * Backs a share-to-post screen: it picks a default talk, keeps the shared image URI and URL in
 * fields, and turns them plus typed text into one post sent without the web socket. setShareImage
 * and setShareUrl must run before sendPost, which reads both fields to choose the post type and
 * build the body. Tweet previews are loaded through the Twitter kit and reported to the view.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.TweetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.presenters.views.SharePostView;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;

public class SharePostPresenter extends BasePresenter<SharePostView> {
    private TalkModelHandler mTalkModelHandler;
    private Uri mImageUri;
    private String mShareUrl;

    public SharePostPresenter(Context context, SharePostView view) {
        super(context, view);
        mTalkModelHandler = new TalkModelHandler(context);
    }

    public void loadMemberTalkList() {
        mCompositeSubscription.add(
                mTalkModelHandler
                .getMemberTalkList()
                .subscribe(new CrashlyticsObserver<List<NGGTalk>>() {
                    @Override
                    public void onNext(List<NGGTalk> nggTalks) {
                        // Picks the first member talk as the default target; an empty list reports
                        // onEmptyTalk instead.
                        if (nggTalks.size() > 0) {
                            mView.onTalkSelected(nggTalks.get(0));
                        } else {
                            mView.onEmptyTalk();
                        }
                    }
                })
        );
    }

    public void setShareImage(Uri uri) {
        // Null is stored as well, so a failed load also clears any image set earlier before the
        // toast is shown.
        mImageUri = uri;

        if (uri == null) {
            showToast(R.string.label_share_post_image_load_failure);
        } else {
            mView.onReceiveImage(uri);
        }
    }

    public void setShareUrl(String shareUrl) {
        // Empty URLs are ignored, which leaves any earlier URL in place.
        if (TextUtils.isEmpty(shareUrl)) {
            return;
        }

        mShareUrl = shareUrl;
    }

    public void loadTweet(long tweetId) {
        TweetUtils.loadTweet(tweetId, new Callback<Tweet>() {
            @Override
            public void success(Result<Tweet> result) {
                mView.onLoadTweetSuccess(result);
            }

            @Override
            public void failure(TwitterException e) {
                e.printStackTrace();
                mView.onLoadTweetError();
            }
        });
    }

    public void sendPost(@NonNull String talkId, String bodyText) {
        List<BodyDto.BaseBodyType> bodyList = new ArrayList<>();

        // 種類によって postType を変える
        int postType = -1;

        // テキスト
        if (!TextUtils.isEmpty(bodyText)) {
            // Text alone gives type 1 and one text element in the body.
            postType = 1;

            BodyDto.BodyType1 type1 = new BodyDto.BodyType1();
            type1.text = bodyText;
            bodyList.add(type1);
        }

        // 画像投稿
        if (mImageUri != null) {
            // An image alone gives type 3; the image is not added to bodyList but is passed to the
            // request separately as mImageUri.
            postType = 3;
        }

        // テキストと画像
        if (!TextUtils.isEmpty(bodyText) && mImageUri != null) {
            // Text with an image changes the type to 7, but the body still holds only the text
            // element.
            postType = 7;
        }

        // URL
        if (!TextUtils.isEmpty(mShareUrl)) {
            // A URL keeps any type already chosen and sets 1 only when nothing else has. For
            // example, image plus URL stays 3, while a URL alone becomes 1 with just the link
            // element.
            if (postType < 0) postType = 1;
            BodyDto.BodyType10 type10 = new BodyDto.BodyType10();
            type10.url = mShareUrl;
            bodyList.add(type10);
        }

        // With no text, image or URL there is nothing to send, so the call ends without a request
        // or callback.
        if (postType < 0) return;

        // リクエストIDの作成
        String requestId = UUID.randomUUID().toString();

        mCompositeSubscription.add(
                mTalkModelHandler.requestTalkPostWithoutWebSocket(talkId, requestId, postType, bodyList, mImageUri)
                .subscribe(new CrashlyticsObserver<NGGPost>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        // Callbacks check mView for null before reporting the outcome.
                        if (mView != null) {
                            mView.onPostFailed();
                        }
                    }

                    @Override
                    public void onNext(NGGPost post) {
                        if (mView != null) {
                            mView.onPostSucceed(post);
                        }
                    }
                })
        );
    }

    public void showToast(int resId) {
        Toast.makeText(mContext, mContext.getString(resId), Toast.LENGTH_SHORT).show();
    }
}
