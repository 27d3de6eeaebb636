/*
 * Shows a web page in an embedded WebView for a URL passed in the launch intent, with a toolbar
 * that follows the page title and a progress bar that follows loading. The static launchers pack
 * the URL, the title and optional talk and post ids into extras, and onCreate reads them back with
 * the same keys. A talk id switches loading to a path that first fetches the talk and sends its
 * share URL as Referer. When a talk thumbnail is passed, a floating menu offers follow, retalk and
 * comment for the source talk. A successful follow leads to a notification prompt and then to a
 * retalk dialog, whose result returns through tapReTalk.
 */
package jp.ixsavel.view.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.manager.TalkManager;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.presenters.views.ReTalkView;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.ApplicationInfoUtil;
import jp.ixsavel.utils.InformationUtil;
import jp.ixsavel.utils.LogUtil;
import jp.ixsavel.utils.ShareUtil;
import jp.ixsavel.utils.TrackingUtil;
import jp.ixsavel.utils.UrlUtil;
import jp.ixsavel.utils.WebViewUtil;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.component.ReTalkToastView;
import jp.ixsavel.view.component.dialog.ReTalkDialog;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * ウェブリソース表示アクティビティ
 */
public class WebViewActivity extends BaseProgressBarActivity implements ReTalkView {

    /**
     * Set up by initFab only when a talk thumbnail was passed. Otherwise it is hidden, although
     * animateFab can still move it.
     */
    private FloatingActionMenu mMenuFAB;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    /**
     * The page to show, from BUNDLE_URL. It is also the URL that openDefaultBrowser and the share
     * action use, even after the user has moved to other pages.
     */
    private String mUrl;
    private String mTalkId;
    /**
     * Defaults to -1 when the launcher did not put the extra; mSourcePostId uses the same default.
     */
    private int mPostId;
    private int mSourcePostId;
    private String mSourceTalkId;
    /**
     * Filled only by loadWithTalkUrl, from the fetched talk, and sent as the Referer header of the
     * first load.
     */
    private String mTalkShareUrl;
    private String mTalkThumbnail;
    /**
     * Starts from the extra and is overwritten by showRetalk once the source post has been
     * fetched.
     */
    private String mSourcePostLocalId;
    /**
     * True only when launchActivityForNews was called from a BaseTimeLineActivity context. It
     * picks the branch in talkImageViewClick.
     */
    private boolean mIsFromTimelineActivity = false;
    private boolean mShowShareMenu = true;
    /**
     * These extra keys are shared by the launchers and onCreate. Renaming one side alone makes
     * onCreate fall back to the defaults it passes to getXxxExtra.
     */
    private static final String BUNDLE_URL = "url";
    private static final String BUNDLE_TALK_ID = "talkId";
    private static final String BUNDLE_SOURCE_TALK_ID = "sourceTalkId";
    private static final String BUNDLE_POST_ID = "postId";
    private static final String BUNDLE_SOURCE_POST_ID = "sourcePostId";
    private static final String BUNDLE_TALK_THUMBNAIL = "talkThumbnail";
    private static final String BUNDLE_TITLE = "title";
    private static final String BUNDLE_FROM_TIMELINE_ACTIVITY = "from_timeline_activity";
    private static final String BUNDLE_SHOW_SHARE_MENU = "showShareMenu";
    private static final String BUNDLE_SOURCE_LOCAL_ID = "sourcePostLocalId";
    /**
     * Matched exactly in onPageStarted and shouldOverrideUrlLoading, where it opens the support
     * mail composer instead of loading a page.
     */
    private static final String HOOK_URL_MAIL = "jp7gogo://launchMailerToSupport";
    private static final String CUSTOM_SCHEMA = "jp7gogo://";
    /**
     * Set by the toolbar navigation button so onBackPressed closes the activity at once instead of
     * stepping back through the WebView history.
     */
    private boolean mIsToolbarBackKey = false;

    /**
     * Delegates with the share menu shown.
     */
    public static void launchActivityForAppSetting(@NonNull Context context, @NonNull String url, @NonNull String title) {
        WebViewActivity.launchActivityForAppSetting(context, url, title, true);
    }

    /**
     * Opens without the bottom slide animation the other launchers use. The title extra is only
     * put when it is non-empty, while the share flag is always put.
     */
    public static void launchActivityForAppSetting(@NonNull Context context, @NonNull String url, @NonNull String title, boolean isShowShareMenu) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(BUNDLE_URL, url);
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(BUNDLE_TITLE, title);
        }
        intent.putExtra(BUNDLE_SHOW_SHARE_MENU, isShowShareMenu);
        context.startActivity(intent);
    }

    /**
     * Puts no share flag, so onCreate keeps the share menu visible. A non-empty talkId makes
     * onCreate load through loadWithTalkUrl.
     */
    public static void launchActivity(@NonNull Context context, @NonNull String url, String talkId, @NonNull String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(BUNDLE_URL, url);
        if (!TextUtils.isEmpty(talkId)) {
            intent.putExtra(BUNDLE_TALK_ID, talkId);
        }
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(BUNDLE_TITLE, title);
        }

        AnimationUtil.startBottomActivityAnimation(context, intent);
        context.startActivity(intent);
    }

    /**
     * Both post ids are always put, even if the caller passes placeholder values. String extras
     * are only put when non-empty, so onCreate reads null for the others. A non-empty thumbnail is
     * what enables the floating menu.
     */
    public static void launchActivityForNews(@NonNull Context context, @NonNull String url,
                                             String talkId, String sourceTalkId, int postId, int sourcePostId, String sourcePostLocalId, String talkThumbnail,
                                             @NonNull String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(BUNDLE_URL, url);
        // Records whether the caller is a timeline screen, so the toolbar talk image can later
        // return to it instead of stacking a new one.
        if (context instanceof BaseTimeLineActivity) {
            intent.putExtra(BUNDLE_FROM_TIMELINE_ACTIVITY, true);
        } else {
            intent.putExtra(BUNDLE_FROM_TIMELINE_ACTIVITY, false);
        }
        if (!TextUtils.isEmpty(talkId)) {
            intent.putExtra(BUNDLE_TALK_ID, talkId);
        }
        if (!TextUtils.isEmpty(sourceTalkId)) {
            intent.putExtra(BUNDLE_SOURCE_TALK_ID, sourceTalkId);
        }
        intent.putExtra(BUNDLE_POST_ID, postId);
        intent.putExtra(BUNDLE_SOURCE_POST_ID, sourcePostId);
        if (!TextUtils.isEmpty(sourcePostLocalId)) {
            intent.putExtra(BUNDLE_SOURCE_LOCAL_ID, sourcePostLocalId);
        }
        if (!TextUtils.isEmpty(talkThumbnail)) {
            intent.putExtra(BUNDLE_TALK_THUMBNAIL, talkThumbnail);
        }
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(BUNDLE_TITLE, title);
        }

        AnimationUtil.startBottomActivityAnimation(context, intent);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        final Intent intent = getIntent();

        // Each read supplies the same default the launchers imply: false, null, -1, or true for
        // the share menu.
        mIsFromTimelineActivity = intent.getBooleanExtra(BUNDLE_FROM_TIMELINE_ACTIVITY, false);
        mUrl = intent.getStringExtra(BUNDLE_URL);
        mTalkId = intent.getStringExtra(BUNDLE_TALK_ID);
        mSourceTalkId = intent.getStringExtra(BUNDLE_SOURCE_TALK_ID);
        mPostId = intent.getIntExtra(BUNDLE_POST_ID, -1);
        mSourcePostId = intent.getIntExtra(BUNDLE_SOURCE_POST_ID, -1);
        mSourcePostLocalId = intent.getStringExtra(BUNDLE_SOURCE_LOCAL_ID);
        mTalkThumbnail = intent.getStringExtra(BUNDLE_TALK_THUMBNAIL);
        mShowShareMenu = intent.getBooleanExtra(BUNDLE_SHOW_SHARE_MENU, true);

        // A missing URL shows a failure toast and finishes the activity.
        if (TextUtils.isEmpty(mUrl)) {
            Toast.makeText(this, getResources().getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
            finish();
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.web_view_toolbar);
        setSupportActionBar(toolbar);
        // Routes the toolbar arrow through onBackPressed with the flag raised, so the arrow always
        // leaves the screen while the hardware back key steps through the page history first.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsToolbarBackKey = true;
                onBackPressed();
            }
        });

        mMenuFAB = (FloatingActionMenu) findViewById(R.id.menu);
        // A thumbnail marks a news launch, which gets the floating menu and a news view tracking
        // event.
        if (mTalkThumbnail != null) {
            initFab();
            LogTrackingManager.getManager(this).logTrackingView(this, "news", "news/web");
        } else {
            mMenuFAB.setVisibility(View.GONE);
        }

        mProgressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // If starting the mail activity throws, the error is logged and the usual handling
                // of the URL continues.
                if (url.equals(HOOK_URL_MAIL)) {
                    try {
                        startActivity(getSupportMailIntent());
                        return;
                    } catch (Exception e) {
                        LogUtil.me(e);
                    }
                }
                // Only HTTP URLs reset the title to the loading label and show the progress bar.
                // Other schemes leave the toolbar as it is.
                if (!WebViewUtil.isHttpProtocol(url)) {
                    return;
                }
                toolbar.setTitle(view.getContext().getResources().getString(R.string.label_common_loading));
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
                // While the activity is not resumed, the request is cancelled instead of showing a
                // dialog that could not be answered.
                if (!mIsResumed) {
                    handler.cancel();
                    return;
                }

                // The dialog has four exits. Show proceeds with the page. Cancel reopens mUrl in a
                // Custom Tab and finishes. The back key cancels the request and finishes without a
                // browser. Any other cancel, such as a touch outside, cancels the request, opens
                // the Custom Tab and finishes.
                AlertDialog dlg = new AlertDialog.Builder(WebViewActivity.this, R.style.DefaultDialogTheme)
                        .setMessage(R.string.web_site_attention)
                        .setPositiveButton(getString(R.string.show), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                handler.proceed();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // default browser で開き直して、webview は終了する
                                openDefaultBrowser();
                                finish();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                // Only the release of the back key is handled here. Returning
                                // false for other keys leaves them to the dialog's default
                                // handling.
                                if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK) {
                                    return false;
                                }
                                // default browser ではなく、終了する
                                handler.cancel();
                                dialogInterface.dismiss();
                                finish();
                                // Returning true consumes the back key, so the dialog's own cancel
                                // path, and with it the OnCancelListener that opens the browser,
                                // is not run.
                                return true;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // default browser で開き直して、webview は終了する
                                handler.cancel();
                                openDefaultBrowser();
                                finish();
                            }
                        })
                        .create();
                dlg.show();
                // AlertDialog creates its buttons during show, so the negative button is only
                // available after dlg.show, and the null check guards against a missing button.
                Button btn = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (btn != null) {
                    btn.setTextColor(ContextCompat.getColor(WebViewActivity.this, R.color.light_gray));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.equals(HOOK_URL_MAIL)) {
                    startActivity(getSupportMailIntent());
                    return true;
                } else if (!UrlUtil.isUrl(url)) {
                    // Other schemes are handed to whatever app handles ACTION_VIEW. If no app can
                    // handle them, the link is dropped without feedback.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no action
                    }
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Replaces the loading label set in onPageStarted with the page's own title.
                toolbar.setTitle(view.getTitle());
                mProgressBar.setVisibility(View.GONE);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(final WebView view, final String title) {
                toolbar.setTitle(view.getTitle());
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100, which fits the default range of the ProgressBar.
                mProgressBar.setProgress(newProgress);
            }
        });

        final WebSettings settings = mWebView.getSettings();
        // JavaScript, a wide viewport and overview mode make pages render at device width. Pinch
        // zoom stays on while the on-screen zoom buttons are hidden.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Pages see the app's own user agent string from WebViewUtil instead of the WebView
        // default.
        settings.setUserAgentString(WebViewUtil.getApplicationUserAgent(getApplicationContext()));
        // setMixedContentMode exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The Authorization header is added only in debug builds that have the API resource
        // bundle. If getString throws MissingResourceException, the puid header after it is
        // skipped as well, because both puts share one try.
        Map<String, String> headers = new HashMap<>();
        try {
            if (ApplicationConst.IS_DEBUG && ApplicationConst.resourceBundleApi != null) {
                headers.put("Authorization", ApplicationConst.resourceBundleApi.getString("AUTHORIZATION"));
            }
            headers.put("X-7gogo-Puid", AppSettingUtil.loadPublicUUID(getApplicationContext()));
        } catch (MissingResourceException e) {
            e.printStackTrace();
        }

        // The talk path ignores these headers and sends only a Referer header, or none, when it
        // loads.
        if (!TextUtils.isEmpty(mTalkId)) {
            loadWithTalkUrl();
        } else {
            mWebView.loadUrl(mUrl, headers);
        }

        // Opening the page with this fixed URL clears the new-information notice flag.
        if (InformationUtil.isNewInformationNotice(getApplicationContext()) && mUrl.equals("https://media.example/")) {
            InformationUtil.unSetNewInformationNotice(getApplicationContext());
        }
    }

    /**
     * Opens mUrl, not the page currently shown, in a Custom Tab with the page title shown and a
     * red toolbar.
     */
    private void openDefaultBrowser() {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setToolbarColor(ContextCompat.getColor(this, R.color.red))
                .build();

        customTabsIntent.launchUrl(this, Uri.parse(mUrl)
        );
    }

    /**
     * With the toolbar flag set, back always leaves. Otherwise the WebView history is walked back
     * first, and the activity closes only when there is no earlier page.
     */
    @Override
    public void onBackPressed() {
        if (mIsToolbarBackKey) {
            super.onBackPressed();
            return;
        }

        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Forwards the activity lifecycle to the WebView, so its processing resumes and pauses with
     * the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The talk image item is given a custom action view. Clicks on that view do not reach
        // onOptionsItemSelected, so the listener calls talkImageViewClick itself.
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        if (!TextUtils.isEmpty(mTalkThumbnail)) {
            MenuItem itemImage = menu.findItem(R.id.action_talk_image);
            MenuItemCompat.setActionView(itemImage, R.layout.toolbar_menu_talk_image);
            SimpleDraweeView talkImageView = (SimpleDraweeView) MenuItemCompat.getActionView(itemImage).findViewById(R.id.toolbar_talk_image_view);
            MenuItemCompat.getActionView(itemImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    talkImageViewClick();
                }
            });
            if (!TextUtils.isEmpty(mTalkThumbnail) && talkImageView != null) {
                talkImageView.setImageURI(Uri.parse(mTalkThumbnail));
            }
        } else {
            // Without a thumbnail the talk image item is hidden. The share item is hidden when the
            // launcher asked for no share menu.
            menu.findItem(R.id.action_talk_image).setVisible(false);
        }

        if (!mShowShareMenu) {
            menu.findItem(R.id.action_share).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share consumes the event. Home finishes and then still falls through to super, and so
        // does the talk image item.
        if (item.getItemId() == R.id.action_share) {
            startActivity(ShareUtil.createNewsShareIntent(this, mUrl));
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_talk_image) {
            talkImageViewClick();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Example: opened from a timeline with mTalkId "a" and mSourceTalkId "b", it launches the
     * timeline of "b" at mSourcePostId. With a null source id, or "A" against "a", it just
     * finishes back to the timeline. Opened from elsewhere, it launches the timeline of mTalkId at
     * mPostId.
     */
    private void talkImageViewClick() {
        if (!mIsFromTimelineActivity) {
            BaseTimeLineActivity.launchActivityByPostId(WebViewActivity.this, mTalkId, mPostId, "");
        } else {
            // equalsIgnoreCase is called on mTalkId, so this branch expects a talk id whenever the
            // screen was opened from a timeline.
            if (mSourceTalkId == null || mTalkId.equalsIgnoreCase(mSourceTalkId)) {
                finish();
            } else {
                BaseTimeLineActivity.launchActivityByPostId(WebViewActivity.this, mSourceTalkId, mSourcePostId, "");
            }
        }
    }

    /**
     * The message/rfc822 type limits the chooser to email apps. The recipient comes from a string
     * resource, and the subject and body carry device and app details.
     */
    private Intent getSupportMailIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_mail_address)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getMailTitle());
        intent.putExtra(Intent.EXTRA_TEXT, getMailBody());
        return intent;
    }

    /**
     * The argument order (public UUID, OS release, app version) must match the placeholders in the
     * support_mail_title resource.
     */
    private String getMailTitle() {
        return String.format(getString(R.string.support_mail_title),
                AppSettingUtil.loadPublicUUID(getApplicationContext()),
                Build.VERSION.RELEASE,
                ApplicationInfoUtil.getVersionName(getApplicationContext()));
    }

    /**
     * Same arguments as the title plus the device model, in the order the support_mail_body
     * resource expects.
     */
    private String getMailBody() {
        return String.format(getString(R.string.support_mail_body),
                AppSettingUtil.loadPublicUUID(getApplicationContext()),
                Build.VERSION.RELEASE,
                ApplicationInfoUtil.getVersionName(getApplicationContext()),
                Build.MODEL);
    }

    /**
     * Loading waits for the talk lookup. Results are observed on the main thread because WebView
     * calls must run on the UI thread.
     */
    private void loadWithTalkUrl() {
        TalkManager talkManager = new TalkManager(this);
        mCompositeSubscription.add(talkManager.getTalkModel(mTalkId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NGGTalk>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a failed lookup the page still loads, only without extra headers.
                        LogUtil.me(e);
                        mWebView.loadUrl(mUrl);
                    }

                    @Override
                    public void onNext(NGGTalk talk) {
                        // A found talk sends its share URL as Referer. A null talk loads the plain
                        // URL. Neither path adds the puid header built in onCreate.
                        if (talk != null) {
                            mTalkShareUrl = talk.getShareUrl();
                            Map<String, String> request = new HashMap<>();
                            request.put("Referer", mTalkShareUrl);
                            mWebView.loadUrl(mUrl, request);
                        } else {
                            mWebView.loadUrl(mUrl);
                        }
                    }
                }));
    }

    /**
     * ReTalkView callback from the dialog opened by showRTDialog. It does nothing unless both the
     * target talk and the post to retalk are present.
     */
    @Override
    public void tapReTalk(NGGTalk talk, final NGGPost retalkPost) {
        if (talk == null || retalkPost == null) {
            return;
        }

        TrackingUtil.trackShowEvent("talk_entry_popup", "show", mTalkId);
        // The post body holds a single BodyType7 entry that points at the retalked post by its
        // post id, talk id and local id.
        List<BodyDto.BaseBodyType> bodyList = new ArrayList<>();
        BodyDto.BodyType7 bodyRetalk = new BodyDto.BodyType7();
        bodyRetalk.postId = (int) retalkPost.getPostId();
        bodyRetalk.talkId = retalkPost.getTalkId();
        bodyRetalk.localId = retalkPost.getLocalId();
        bodyList.add(bodyRetalk);

        // The parameter is not final, so this final copy lets the anonymous observer reach the
        // talk.
        final NGGTalk tempTalk = talk;

        TalkModelHandler handler = new TalkModelHandler(this);
        // A new random UUID string goes with each request. Only on success is the toast pointed at
        // the talk and the floating menu bumped.
        mCompositeSubscription.add(handler.requestTalkPost(talk.getTalkId(), UUID.randomUUID().toString(), 5, bodyList)
                .subscribe(new CrashlyticsObserver<NGGPost>() {
                    @Override
                    public void onNext(NGGPost post) {
                        ReTalkToastView reTalkToastView = (ReTalkToastView) WebViewActivity.this.findViewById(R.id.webview_retalk_toast);
                        reTalkToastView.setTalk(retalkPost.getTalkId(), tempTalk);
                        animateFab();
                    }
                }));
    }

    /**
     * Moves the menu up by the webview_fab_animation_distance_up dimension in 150 ms, then 3000 ms
     * later eases it back to its resting place in 300 ms.
     */
    private void animateFab() {
        mMenuFAB.animate().setDuration(150).translationY(-getResources().getDimension(R.dimen.webview_fab_animation_distance_up));

        mMenuFAB.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMenuFAB.animate().setDuration(300).translationY(0);
            }
        }, 3000);
    }

    /**
     * True while the icon scale-in runs. Menu button clicks are ignored during that time so a
     * toggle cannot start mid-animation.
     */
    private boolean mMenuAnimationStarted = false;

    /**
     * Builds the icon toggle: a 50 ms scale-out from 1.0 to 0.2, then a 150 ms scale-in back to
     * 1.0 with an overshoot interpolator of tension 2. The icon is swapped at the start of the
     * scale-in.
     */
    private void initFab() {
        if (mMenuFAB == null) {
            return;
        }
        mMenuFAB.setClosedOnTouchOutside(true);

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(mMenuFAB.getMenuIconView(), View.SCALE_X, 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(mMenuFAB.getMenuIconView(), View.SCALE_Y, 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(mMenuFAB.getMenuIconView(), View.SCALE_X, 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(mMenuFAB.getMenuIconView(), View.SCALE_Y, 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Picks the cancel icon when the menu reports itself open and the menu icon
                // otherwise, so the swap happens while the icon is smallest.
                mMenuFAB.getMenuIconView().setImageResource(mMenuFAB.isOpened() ? R.drawable.cancel_white : R.drawable.webview_menu);
                mMenuAnimationStarted = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mMenuAnimationStarted = false;
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // after(scaleOutX) makes the scale-in wait for the scale-out. The Y animators simply run
        // with their X partners.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        mMenuFAB.setIconToggleAnimatorSet(set);
        mMenuFAB.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuAnimationStarted) {
                    return;
                }
                mMenuFAB.toggle(true);
            }
        });

        View talkFollowView = findViewById(R.id.talk_follow);
        View reTalkView = findViewById(R.id.retalk);
        View commentView = findViewById(R.id.comment);

        // Reads the local copy of the source talk. If it is already followed, the follow item is
        // hidden. Otherwise the notification prompt is wired, so it is ready when a follow
        // succeeds.
        TalkModelHandler talkModelHandler = new TalkModelHandler(this);
        NGGTalk talk = talkModelHandler.getTalk(mSourceTalkId);
        if (talk != null && talk.isFollow()) {
            talkFollowView.setVisibility(View.GONE);
        } else {
            initNotificationSettingView();
        }

        // Each action first closes the menu without animation, then follows, opens the retalk
        // flow, or opens post detail for the source post.
        View.OnClickListener floatingOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.talk_follow:
                        mMenuFAB.close(false);
                        showProgressDialog();
                        talkFollow();
                        break;
                    case R.id.retalk:
                        mMenuFAB.close(false);
                        showRetalk();
                        break;
                    case R.id.comment:
                        mMenuFAB.close(false);
                        PostDetailActivity.launchActivity(WebViewActivity.this, mSourceTalkId, mSourcePostId, Integer.MAX_VALUE, true);
                        // Sets the animation type right after launching post detail, so the screen
                        // change uses the bottom in-out style.
                        setStartActivityAnimationType(StartActivityAnimationType.BOTTOM_IN_OUT);
                        break;
                }
            }
        };

        talkFollowView.setOnClickListener(floatingOnClick);
        reTalkView.setOnClickListener(floatingOnClick);
        commentView.setOnClickListener(floatingOnClick);
    }

    /**
     * Follows the source talk under the news tracking labels. On success it shows the notification
     * prompt, bumps the menu and hides the follow item. On either outcome it dismisses the
     * progress dialog opened by the click handler.
     */
    private void talkFollow() {
        final TalkModelHandler handler = new TalkModelHandler(this);
        mCompositeSubscription.add(handler.requestTalkFollow(mSourceTalkId, "news", "news/web", null)
                .subscribe(new CrashlyticsObserver<NGGTalk>() {
                    @Override
                    public void onNext(NGGTalk talk) {
                        super.onNext(talk);
                        // mNotificationSettingView is only assigned when the talk was not
                        // followed, which is also the only case in which the follow item is
                        // visible and can reach this call.
                        showNotificationView();
                        animateFab();
                        WebViewActivity.this.findViewById(R.id.talk_follow).setVisibility(View.GONE);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissProgressDialog();
                    }
                })
        );
    }

    /**
     * Fetches the source post by its id. The retalk dialog opens only when exactly one post with a
     * non-null local id comes back, and that local id is stored.
     */
    private void showRetalk() {
        final TalkModelHandler handler = new TalkModelHandler(this);
        mCompositeSubscription.add(handler.requestTalkPostList(mSourceTalkId, "" + mSourcePostId)
                .subscribe(new CrashlyticsObserver<List<NGGPost>>() {
                    @Override
                    public void onNext(List<NGGPost> posts) {
                        if (posts.size() == 1) {
                            NGGPost sourcePost = posts.get(0);
                            if (sourcePost.getLocalId() != null) {
                                mSourcePostLocalId = sourcePost.getLocalId();
                                showRTDialog(sourcePost);
                            }
                        }
                    }
                })
        );
    }

    /**
     * Passing this as listener sends the user's choice back to tapReTalk.
     */
    private void showRTDialog(NGGPost sourcePost) {
        new ReTalkDialog.Builder(this)
                .from(sourcePost, true)
                .setListener(this)
                .show();
        LogTrackingManager.getManager(this).logTrackingView(this, "post", "post/retalk/news");
    }
    /**
     * Assigned only by initNotificationSettingView, so it stays null for talks that were already
     * followed.
     */
    private View mNotificationSettingView;

    /**
     * The button sends the setting edit and ignores its result. It hides the prompt at once and
     * moves on to the retalk dialog without waiting for the request.
     */
    private void initNotificationSettingView() {
        mNotificationSettingView = findViewById(R.id.notification_setting);
        if (mNotificationSettingView != null) {
            View notificationButton = mNotificationSettingView.findViewById(R.id.notification_setting_button);
            if (notificationButton != null) {
                notificationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final TalkModelHandler handler = new TalkModelHandler(WebViewActivity.this);
                        mCompositeSubscription.add(handler.requestTalkSettingEdit(mSourceTalkId, 1)
                                .subscribe(new CrashlyticsObserver<NGGTalk>() {
                                    @Override
                                    public void onNext(NGGTalk talk) {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                    }
                                })
                        );
                        mNotificationSettingView.setVisibility(View.GONE);
                        showRetalk();
                    }
                });
            }
        }
    }

    /**
     * Shows the prompt and, after 3000 ms, hides it and opens the retalk flow if it is still
     * visible. Because the button hides the prompt first, showRetalk runs once whichever comes
     * first.
     */
    private void showNotificationView() {
        mNotificationSettingView.setVisibility(View.VISIBLE);

        // The last observeOn decides where onNext runs. Here that is the main thread, so the view
        // can be changed safely from the callback.
        mCompositeSubscription.add(Observable.timer(3000, TimeUnit.MILLISECONDS)
                .observeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        super.onNext(aLong);

                        if (mNotificationSettingView != null && mNotificationSettingView.getVisibility() == View.VISIBLE) {
                            mNotificationSettingView.setVisibility(View.GONE);
                            showRetalk();
                        }
                    }
                })
        );
    }
}
