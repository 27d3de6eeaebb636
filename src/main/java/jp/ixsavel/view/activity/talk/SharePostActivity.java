/*
 * Composes a post into a chosen talk, either from content shared by another app or from a tweet
 * opened in this app. onCreate wires the views and presenter, reads the post type from the launch
 * intent, then passes that same intent through onNewIntent so ACTION_SEND text, images and
 * /postRequest query links fill the message, image and link preview. The presenter reports back
 * through the SharePostView methods with the selected talk, shared images, the loaded tweet and
 * the post result, and the post and tweet-error outcomes finish the activity. Emoji and emoticon
 * clicks arrive over the Otto bus, registered in onCreate and unregistered in onDestroy.
 */
package jp.ixsavel.view.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CompactTweetView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.manager.TweetCacheManager;
import jp.ixsavel.presenters.SharePostPresenter;
import jp.ixsavel.presenters.views.SharePostView;
import jp.ixsavel.reset.model.event.ClickEmojiEvent;
import jp.ixsavel.reset.model.event.ClickEmoticonEvent;
import jp.ixsavel.reset.model.event.PostSuccessEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.utils.TwitterUtil;
import jp.ixsavel.view.activity.BaseProgressBarActivity;
import jp.ixsavel.view.activity.SplashActivity;
import jp.ixsavel.view.component.OpenGraphView;
import jp.ixsavel.view.component.TweetContainer;
import jp.ixsavel.view.component.keyboard.RichKeyboard;

public class SharePostActivity extends BaseProgressBarActivity implements SharePostView {
    /**
     * Intent extra keys; POST_TYPE holds one of the two POST_TYPE_* values, and an intent without
     * it is treated as a URL share.
     */
    private static final String POST_TYPE = "SharePostActivity.post.type";
    private static final String TWEET_ID = "SharePostActivity.tweet.id";
    private static final int POST_TYPE_SHARE_URL = 1;
    private static final int POST_TYPE_TWITTER = 2;
    private static final String QUERY_URL = "url";
    private static final String QUERY_TEXT = "text";
    private static final String PATH = "/postRequest";
    private static final String DECODE_UTF8 = "UTF-8";
    private static final String MIME_IMAGE = "image/";
    private static final String MIME_TEXT = "text/plain";
    private NGGTalk mTalk;
    private SharePostPresenter mPresenter;
    private EditText mShareMessage;
    private SimpleDraweeView mSharePostImage;
    private TweetContainer mTweetContainer;
    /**
     * Null outside Twitter mode, true while the tweet is being fetched and false once it is shown
     * or has failed; the send button checks for both null and true, so a Twitter post waits until
     * the tweet has loaded.
     */
    private Boolean mLoadingTweet = null;
    private OpenGraphView mOgView;
    /**
     * Defaults to a URL share; onCreate overwrites it from the launch intent, and it picks the
     * tracking label and what happens after a successful post.
     */
    private int mPostType = POST_TYPE_SHARE_URL;

    /**
     * Starts Twitter mode for the given tweet; a null id starts nothing.
     */
    public static void launchActivity(Context context, Long tweetId) {
        if (tweetId == null) {
            return;
        }
        Intent intent = new Intent(context, SharePostActivity.class);
        intent.putExtra(TWEET_ID, tweetId);
        intent.putExtra(POST_TYPE, POST_TYPE_TWITTER);

        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String mimeType = intent.getType();
        String action = intent.getAction();
        Uri uri = intent.getData();

        if (Intent.ACTION_SEND.equals(action)) {
            getExtra(intent, mimeType);
            getQuery(uri);
        }
    }

    private void getExtra(Intent intent, String mimeType) {
        // Does nothing while the message view or presenter is still null, or when the intent has
        // no MIME type.
        if (intent == null || TextUtils.isEmpty(mimeType) || mShareMessage == null || mPresenter == null) {
            return;
        }
        if (mimeType.equals(MIME_TEXT)) {
            // Plain text replaces whatever the message field held.
            mShareMessage.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
        } else if (mimeType.startsWith(MIME_IMAGE)) {
            // Any image/ subtype, such as image/png, hands the EXTRA_STREAM URI to the presenter,
            // which reports back through onReceiveImage.
            mPresenter.setShareImage(intent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    private void getQuery(Uri uri) {
        // Only URIs whose path is exactly /postRequest are read, and only once the preview view,
        // message field and presenter exist.
        if (uri == null || !uri.getPath().equals(PATH) || mOgView == null || mShareMessage == null || mPresenter == null) {
            return;
        }

        String query_url = uri.getQueryParameter(QUERY_URL);
        String query_text = uri.getQueryParameter(QUERY_TEXT);
        // At least one of url or text must be present. A missing parameter is treated as "". The
        // values are already decoded by getQueryParameter.
        if (TextUtils.isEmpty(query_url) && TextUtils.isEmpty(query_text)) {
            return;
        }
        String url = null, text = null;
        url = query_url == null ? "" : query_url;
        text = query_text == null ? "" : query_text;
        // When only text is given, the preview is asked to load an empty URL.
        mOgView.loadOpenGraphData(url, false);
        // Appends rather than replaces, e.g. shared text "Look " plus query text "here" gives
        // "Look here".
        String shareMessage = mShareMessage.getText() + text;
        mShareMessage.setText(shareMessage);

        // Passes the query value as returned by getQueryParameter, which may be null.
        mPresenter.setShareUrl(query_url);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
        mPresenter = new SharePostPresenter(this, this);
        setPresenter(mPresenter);
        setContentView(R.layout.activity_share_post);
        initToolbar();
        mPresenter.loadMemberTalkList();
        mSharePostImage = (SimpleDraweeView)findViewById(R.id.share_post_image);
        mShareMessage = (EditText)findViewById(R.id.share_post_text);
        mTweetContainer = (TweetContainer)findViewById(R.id.tweet_container);

        int padding_left = getResources().getDimensionPixelSize(R.dimen.dp20);
        int padding_top = getResources().getDimensionPixelSize(R.dimen.dp14);
        mShareMessage.setPadding(padding_left, padding_top, padding_left, padding_top);

        findViewById(R.id.share_talk_title).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                SelectTalkActivity.launchActivity(SharePostActivity.this);
            }
        });

        mOgView = (OpenGraphView)findViewById(R.id.share_og_view);

        mPresenter.loadMemberTalkList();

        // Twitter mode shows a cached tweet right away; otherwise it fetches it and leaves
        // mLoadingTweet true until onLoadTweetSuccess or onLoadTweetError.
        if (getIntent() != null) {
            mPostType = getIntent().getIntExtra(POST_TYPE, POST_TYPE_SHARE_URL);
            if (mPostType == POST_TYPE_TWITTER) {
                mLoadingTweet = true;
                // A missing id reads as 0 and is looked up like any other id.
                long tweetId = getIntent().getLongExtra(TWEET_ID, 0);
                if (TweetCacheManager.getInstance().hasTweet(tweetId)) {
                    mLoadingTweet = false;
                    Tweet tweet = TweetCacheManager.getInstance().getTweet(tweetId);
                    setTweet(TwitterUtil.createTweetUrl(tweet), tweet);
                } else {
                    mPresenter.loadTweet(tweetId);
                }
            }
        }
        // Runs the launch intent through the same share handling as later intents; this has to
        // come after the views and presenter are set, since getExtra and getQuery return early
        // while they are null.
        onNewIntent(getIntent());
        // Must follow the post type being read above, because the tracking label depends on it.
        sendTrackingLog();

        // 初始化richkeyboard
        RichKeyboard keyboard = (RichKeyboard)findViewById(R.id.rich_keyboard);
        // The keyboard is optional in the layout; when present its input is directed into the
        // message field.
        if (keyboard != null) {
            keyboard.hideMediaPallet();
            keyboard.hideStamp();
            keyboard.hideTwitter();
            keyboard.setRichKeyboardEditText(mShareMessage);
        }
    }

    @Override public void onDestroy() {
        // Pairs with the register call in onCreate so the bus stops delivering events to this
        // destroyed activity.
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.share_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.send_post_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Sending needs a selected talk with an id and, in Twitter mode, a finished tweet
                // load.
                if (mTalk == null || TextUtils.isEmpty(mTalk.getTalkId())) {
                    return;
                }
                if (mLoadingTweet != null && mLoadingTweet) {
                    return;
                }

                // The dialog stays up until onPostSucceed or onPostFailed dismisses it.
                showProgressDialog();
                mPresenter.sendPost(mTalk.getTalkId(), mShareMessage.getText().toString());
            }
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // SelectTalkActivity returns the chosen talk in the "talk" extra.
                case SelectTalkActivity.RESULT_CODE:
                    NGGTalk talk = data.getParcelableExtra("talk");
                    onTalkSelected(talk);
                    break;
            }
        }
    }

    @Override public void onTalkSelected(NGGTalk talk) {
        mTalk = talk;

        // 把話題名與話題icon放到UI上面
        if (!TextUtils.isEmpty(mTalk.getThumbnail())) {
            SimpleDraweeView icon = (SimpleDraweeView)findViewById(R.id.share_talk_thumbnail);
            icon.setImageURI(Uri.parse(mTalk.getThumbnail()));
        }
        TextView name = (TextView)findViewById(R.id.share_talk_title);
        name.setText(mTalk.getName());
    }

    @Override public void onReceiveImage(@NonNull Uri uri) {
        // A URI without a scheme hides the image view instead of loading it.
        boolean hideImage = TextUtils.isEmpty(uri.getScheme());
        if (!hideImage){
            mSharePostImage.setImageURI(uri);
        }
        mSharePostImage.setVisibility(hideImage ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onEmptyTalk() {
        // With no talk to post to, the user is sent to the splash screen and this screen closes.
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPostSucceed(NGGPost post) {
        dismissProgressDialog();
        // Twitter shares announce the new post on the bus; other shares open the talk timeline at
        // the new post. The activity closes in every case, even when the post came back null or
        // without a talk id.
        if (post != null && !TextUtils.isEmpty(post.getTalkId())) {
            if (mPostType == POST_TYPE_TWITTER) {
                BusProvider.getInstance().post(new PostSuccessEvent(post));
            } else {
                BaseTimeLineActivity.launchActivityByPostId(SharePostActivity.this, post.getTalkId(),
                        (int) post.getPostId(), "");
            }
        }
        finish();
    }

    @Override public void onPostFailed() {
        dismissProgressDialog();
        // The screen closes after the toast, so the typed message is not kept.
        Toast.makeText(SharePostActivity.this, R.string.label_share_post_error, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override public void onLoadTweetSuccess(Result<Tweet> result) {
        // A result without data is handled as a failed load, which closes the screen.
        if (result == null || result.data == null) {
            onLoadTweetError();
            return;
        }
        mLoadingTweet = false;
        Tweet tweet = result.data;
        // Caching lets a later launch for the same id skip the fetch in onCreate.
        TweetCacheManager.getInstance().addTweet(tweet);
        setTweet(TwitterUtil.createTweetUrl(tweet), tweet);
    }

    @Override
    public void onLoadTweetError() {
        mLoadingTweet = false;
        Toast.makeText(this, R.string.label_share_tweet_load_error, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Subscribe
    public void onClickEmoji(ClickEmojiEvent event) {
        // Only a resumed instance handles the event, so another SharePostActivity still registered
        // on the bus does not insert the emoji too.
        if (mIsResumed && mShareMessage != null) {
            SpannableUtil.handleClickEmojiEvent(event, mShareMessage);
        }
    }

    @Subscribe
    public void onClickEmoticon(ClickEmoticonEvent event) {
        if (mIsResumed && mShareMessage != null) {
            SpannableUtil.handleClickEmoticonEvent(event, mShareMessage);
        }
    }

    private void sendTrackingLog() {
        // The URL-share label also covers intents launched without a post type, since that is the
        // default.
        if (mPostType == POST_TYPE_TWITTER) {
            LogTrackingManager.getManager(this).logTrackingView(this, "post", "post/twitter");
        } else if (mPostType== POST_TYPE_SHARE_URL) {
            LogTrackingManager.getManager(this).logTrackingView(this, "external", "external/post");
        }
    }

    private void setTweet(String url, Tweet tweet) {
        // A missing container, URL or tweet is reported as a load error, which closes the screen.
        if (mTweetContainer == null || url == null || tweet == null) {
            onLoadTweetError();
            return;
        }
        // The tweet URL becomes the share URL sent with the post.
        mPresenter.setShareUrl(url);
        mTweetContainer.setVisibility(View.VISIBLE);
        // Clears any earlier tweet view so the container holds just the current one.
        mTweetContainer.removeAllViews();
        CompactTweetView tweetView = new CompactTweetView(this, tweet);
        mTweetContainer.addView(tweetView);
    }
}
