/*
 * Opens a talk timeline from a launch URI. onCreate reports the push open, and then the URI path
 * picks one of two routes. The main-talk path asks the server for the logged-in user's main talk.
 * Any other path or query gives a share id and an optional post id, which TalkModelHandler
 * resolves to a talk. Both requests show a progress dialog, are added to the base class's
 * mCompositeSubscription, call openTalk on success and log the launch through LogTrackingManager;
 * an error or a null talk backs out of the screen.
 */
package jp.ixsavel.view.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.GrowthPushUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.MainActivity;

public class SchemaTimeLineActivity extends BaseTimeLineActivity {
    /**
     * launchActivityByScheme sets this to false, and nothing else in this class reads it.
     */
    private static final String BUNDLE_TARGET_FROM_SCHEME = "jp.ixsavel.scheme.start";

    /**
     * Read as an int extra that defaults to -1; only a value above 0 makes the talk open at that
     * comment.
     */
    public static final String BUNDLE_PARAMETER_COMMENT_ID = "jp.ixsavel.scheme.comment_id";

    /**
     * The scheme string becomes the intent's data URI, which every parsing helper below reads back
     * through getIntent().
     */
    public static void launchActivityByScheme(Context context, @NonNull String scheme) {
        Intent intent = new Intent(context, SchemaTimeLineActivity.class);
        intent.setData(Uri.parse(scheme));

        intent.putExtra(BUNDLE_TARGET_FROM_SCHEME, false);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before any routing, so the open is reported even when the activity finishes at
        // once for lack of a share id.
        GrowthPushUtil.sendGrowthPushOpenRate(getIntent());
        loadTimeLineFromLaunchSchema();
    }

    // 起動スキーマでトークを読み込む
    private void loadTimeLineFromLaunchSchema() {
        // The main-talk path is checked first, so its URI is never parsed for a share id or post
        // id.
        if (isMainTalkSchema()) {
            showMainTalk();
            return;
        }
        final String shareId = getShareIdFromIntent();
        final String postId = getPostIdFromIntent();
        // Without a share id there is nothing to load. If this activity is the only one in its
        // task, MainActivity is started first so that finishing still leaves a screen open.
        if (shareId == null) {
            if (isTaskRoot()) {
                Intent intent = new Intent(SchemaTimeLineActivity.this, MainActivity.class);
                startActivity(intent);
            }
            finish();
            return;
        }
        TalkModelHandler handler = new TalkModelHandler(this);
        showProgressDialog();
        mCompositeSubscription.add(
                handler.requestTalkShareIdInfo(shareId, postId)
                        .subscribe(new CrashlyticsObserver<NGGTalk>() {

                            @Override
                            public void onError(Throwable e) {
                                // On failure the screen is left through onBackPressed and the
                                // progress dialog is hidden.
                                super.onError(e);
                                onBackPressed();
                                dismissProgressDialog();
                            }

                            @Override
                            public void onNext(NGGTalk talk) {
                                super.onNext(talk);
                                if (talk == null) {
                                    onBackPressed();
                                    return;
                                }
                                if (getIntent() != null) {
                                    // A positive comment id extra selects the four-argument
                                    // openTalk with false. Otherwise, or when the intent is null,
                                    // only the talk id and the post id are passed. The post id
                                    // goes through Integer.parseInt, so "45" becomes 45, and -1 is
                                    // used when there is none.
                                    if (SchemaTimeLineActivity.this.getIntent().getIntExtra(BUNDLE_PARAMETER_COMMENT_ID, -1) > 0) {
                                        openTalk(talk.getTalkId(), (postId != null) ? Integer.parseInt(postId) : -1, SchemaTimeLineActivity.this.getIntent().getIntExtra(BUNDLE_PARAMETER_COMMENT_ID, -1), false);
                                    } else {
                                        openTalk(talk.getTalkId(), (postId != null) ? Integer.parseInt(postId) : -1);
                                    }
                                } else {
                                    openTalk(talk.getTalkId(), (postId != null) ? Integer.parseInt(postId) : -1);
                                }
                                dismissProgressDialog();
                                // Marks the app start as tracked, since the log call below records
                                // it.
                                mHasSentAppStartTracking = true;

                                // A launch whose first path segment is neither the LP path nor the
                                // talk path counts as a push launch and forwards the launch
                                // message and type extras. A missing type of -1 is sent as null.
                                if (isGCMSchema()) {
                                    String message = null;
                                    int type = -1;
                                    if (getIntent() != null) {
                                        message = getIntent().getStringExtra("base_activity_launch_message");
                                        type = getIntent().getIntExtra("base_activity_launch_type", -1);
                                    }
                                    LogTrackingManager.getManager(
                                            SchemaTimeLineActivity.this).logTrackingLaunchApp(SchemaTimeLineActivity.this,
                                            "push", message, talk.getTalkId(), type >= 0 ? type : null);
                                } else {
                                    LogTrackingManager.getManager(
                                            SchemaTimeLineActivity.this).logTrackingLaunchApp(SchemaTimeLineActivity.this,
                                            "schema", null, talk.getTalkId(), null);
                                }
                            }
                        })
        );
    }

    private void showMainTalk() {
        // A logged-in user id is needed; with none, no request is made and the screen is left.
        String userId = UserUtil.loadLoginUserId(this);
        if (TextUtils.isEmpty(userId)) {
            onBackPressed();
            return;
        }
        UserModelHandler userModelHandler = new UserModelHandler(this);
        showProgressDialog();
        mCompositeSubscription.add(
                userModelHandler.requestMainTalk(userId)
                        .subscribe(new CrashlyticsObserver<NGGTalk>() {
                            @Override
                            public void onError(Throwable e) {
                                dismissProgressDialog();
                                super.onError(e);
                                onBackPressed();
                            }

                            @Override
                            public void onNext(NGGTalk talk) {
                                super.onNext(talk);
                                if (talk == null) {
                                    onBackPressed();
                                    return;
                                }
                                // -1 means no post to jump to, the same value used when a share
                                // link has no post id.
                                openTalk(talk.getTalkId(), -1);
                                dismissProgressDialog();

                                Intent intent = getIntent();
                                String message = null;
                                int type = -1;
                                if (intent != null) {
                                    message = getIntent().getStringExtra("base_activity_launch_message");
                                    type = getIntent().getIntExtra("base_activity_launch_type", -1);
                                }
                                // This route is always logged as a push launch, however the URI
                                // arrived.
                                LogTrackingManager.getManager(
                                        SchemaTimeLineActivity.this).logTrackingLaunchApp(SchemaTimeLineActivity.this,
                                        "push", message, talk.getTalkId(), type >= 0 ? type : null);
                            }
                        })
        );
    }

    private String getShareIdFromIntent() {
        // Because the path starts with a slash, the split gives an empty first element. So
        // "/talk/abc/45" gives ["", "talk", "abc", "45"], and the share id is paths[2] = "abc".
        // Shorter paths fall back to the shareId query parameter.
        String[] paths = getPathFromIntent();
        if (paths == null) {
            return null;
        }
        if (paths.length >= 3) {
            return paths[2];
        } else if (getIntent() != null && getIntent().getData() != null) {
            return getIntent().getData().getQueryParameter("shareId");
        }
        return null;
    }

    @Nullable
    private String getPostIdFromIntent() {
        String[] paths = getPathFromIntent();
        if (paths == null) {
            return null;
        }
        if (paths.length >= 3) {
            // Only a path of exactly four elements carries a post id: "/talk/abc/45" gives "45",
            // while "/talk/abc" or a longer path gives null. Paths with fewer than three elements
            // read the postId query parameter instead.
            if (paths.length == 4) {
                return paths[3];
            }
        } else if (getIntent() != null && getIntent().getData() != null) {
            return getIntent().getData().getQueryParameter("postId");
        } else {
            return null;
        }
        return null;
    }

    private boolean isMainTalkSchema() {
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            // This compares the decoded path, whereas the other helpers split the encoded path.
            if (uri != null && "/showMainTalk".equals(uri.getPath())) {
                return true;
            }
        }
        return false;
    }

    private boolean isGCMSchema() {
        String[] paths = getPathFromIntent();
        // paths[1] is the first path segment. With no intent, no URI, no path, or nothing after
        // the leading slash, the launch is treated as a push launch.
        if (paths != null && paths.length > 1) {
            return !(paths[1].equals(ApplicationConst.LP_URL_PATH) ||
                    paths[1].equals(ApplicationConst.TALK_URL_PATH));
        }
        return true;
    }

    private String[] getPathFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        Uri intentData = intent.getData();
        if (intentData == null) {
            return null;
        }
        // The encoded path keeps its percent-escapes, so the share and post ids are returned still
        // encoded.
        String path = intentData.getEncodedPath();
        if (path == null) {
            return null;
        }
        // String.split drops trailing empty strings, so a trailing slash adds no element:
        // "/talk/abc/" gives three elements.
        return path.split("/");
    }
}
