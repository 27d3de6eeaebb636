/*
 * Turns an incoming push's extras into one system notification whose tap opens an app screen.
 * onReceive drops pushes with a non-empty dto extra, creates fresh builders in the three fields,
 * and passes the extras to generateNotification. That method picks one of three builders in fixed
 * priority: a review prompt, a scheme URI route, or a share landing. Each builder fills the shared
 * NotificationCompat builder, pushes intents onto the shared task stack and returns the built
 * notification, which onReceive may give a custom sound before posting. The fields hold state for
 * a single push, so generateNotification needs onReceive to have set them first.
 */
package jp.ixsavel.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.model.api.UserSettingDto;
import jp.ixsavel.model.view.dto.ReadMoreDto;
import jp.ixsavel.utils.LogUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.FindFriendActivity;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.activity.talk.MoreTalkActivity;
import jp.ixsavel.view.activity.talk.SchemaTimeLineActivity;
import jp.ixsavel.view.activity.talk.SearchActivity;
import jp.ixsavel.view.hashtag.HashTagFeedActivity;

public class GrowthPushReceiveHandler extends BaseReceiveHandler {

    /**
     * Extra key set to true on the default MainActivity intent in the scheme route; intents
     * replaced by an IntentBuilder in the hashtag and search routes do not carry it.
     */
    public static final String BUNDLE_TARGET_FROM_GROWTH_PUSH = "jp.ixsavel.scheme.growthpush";

    /**
     * Per-push back stack: the builders add parent stacks and the target intent, then take one
     * PendingIntent from it.
     */
    private TaskStackBuilder mTaskStackBuilder;
    private NotificationCompat.Builder mBuilder;
    /**
     * Used only by the review route, to set tags.
     */
    private GrowthPush mGrowthPush;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Pushes with no extras have nothing to route, so they are dropped before any builder is
        // made.
        if (context == null || intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (isGcmFromIxsavel(extras)) {
            return;
        }
        // Builders are recreated on every push, so settings and stacked intents from the previous
        // push do not carry over.
        mGrowthPush = GrowthPush.getInstance();
        mTaskStackBuilder = TaskStackBuilder.create(context);
        mBuilder = new NotificationCompat.Builder(context);
        // Any runtime failure while building is caught here and only printed, so no notification
        // is shown. One example is the IndexOutOfBoundsException from a scheme URI with no path
        // segments.
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = generateNotification(context, extras);
            if (notification != null) {
                UserSettingDto userSetting = UserUtil.loadUserSetting(context);
                // Sound is set only when the setting is explicitly true; a missing setting or a
                // null flag leaves the sound as built.
                if(userSetting != null && userSetting.enableNotificationSound != null && userSetting.enableNotificationSound) {
                    notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ganguru);
                }
                // Tag plus the fixed id 1 means each new push replaces the notification still
                // shown from the previous one rather than stacking.
                notificationManager.notify("GrowthPush" + context.getPackageName(), 1, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generates a notification from the extras of a push.
     *
     * @param context
     * @param extras
     * @return the notification, or null if the extras carry no known content
     */
    public Notification generateNotification(Context context, Bundle extras) {
        LogUtil.mins();
        // Review pushes take priority, but all three review extras must be non-empty; otherwise
        // the code falls through to the generic title and message defaults.
        String title = extras.getString("reviewTitle");
        String message = extras.getString("reviewMessage");
        final String reviewId = extras.getString("reviewId");
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message) && !TextUtils.isEmpty(reviewId)) {
            return buildReviewNotification(context, title, message, reviewId);
        }
        message = ((TextUtils.isEmpty(extras.getString("message"))) ? "755からのお知らせです。" : extras.getString("message"));
        String contentTitle = (TextUtils.isEmpty(extras.getString("title")) ? "755" : extras.getString("title"));
        // A non-empty scheme wins over shareId. An empty shareId still counts because only null is
        // rejected below, and postId defaults to 0 when absent.
        String schemaString = extras.getString("scheme");
        if (!TextUtils.isEmpty(schemaString)) {
            return buildSchemaNotification(context, message, contentTitle, schemaString);
        }
        final String shareId = extras.getString("shareId");
        int postId = extras.getInt("postId", 0);
        if (shareId != null) {
            return buildGrowthPushNotification(context, message, contentTitle, shareId, postId);
        }
        // Returning null tells onReceive to post nothing.
        return null;
    }

    private Notification buildSchemaNotification(Context context, String message, String contentTitle, String schemaString) {
        mBuilder.setSmallIcon(R.drawable.icon_notification);
        mBuilder.setContentText(message);
        mBuilder.setTicker(message);
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);

        try {
            // The scheme extra arrives URL-encoded and is decoded before parsing. For example, a
            // value that decodes to a URI with path /showTalk/42 gives the segments showTalk and
            // 42.
            Uri uri = Uri.parse(URLDecoder.decode(schemaString, "UTF-8"));
            List<String> segmentList = null;

            // Default target when no route below matches: MainActivity with no data, marked as
            // launched from a push.
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(context, MainActivity.class);
            intent.putExtra(BUNDLE_TARGET_FROM_GROWTH_PUSH, true);

            segmentList = uri.getPathSegments();
            // The first path segment selects the route. An empty path makes get(0) throw, and that
            // exception reaches the catch in onReceive.
            String target = segmentList.get(0);

            try {
                String talkId = null;
                // Only the showTalk route passes an id to tracking: for /showTalk/42 the talk id
                // is 42, and for every other route it stays null.
                if ("showTalk".equals(target) && segmentList.size() >= 2) {
                    talkId = segmentList.get(1);
                }
                // Tracking has its own try, so a failure there is only printed; the routing in
                // finally runs either way.
                LogTrackingManager.getManager(context).logTrackingPushReceive(context, message, talkId, 0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // 友達コマンド
                if ("showFriends".equals(target) && segmentList.size() == 1) {
                    // These size checks match exactly: showFriends, showMyTalk, showTop and
                    // showMainTalk need exactly one segment, so /showTop/x falls through to the
                    // default MainActivity intent without data.
                    intent.setClass(context, FindFriendActivity.class);
                    mTaskStackBuilder.addParentStack(MainActivity.class);
                } else
                    // マイ避難所
                    if ("showMyTalk".equals(target) && segmentList.size() == 1) {
                        // MainActivityがマイ避難所なので、直にuriを渡す
                        intent.setClass(context, MainActivity.class);
                        intent.setData(uri);
                    } else
                        // トップ画面
                        if ("showTop".equals(target) && segmentList.size() == 1) {
                            // MainActivityがマイ避難所なので、直にuriを渡す
                            intent.setClass(context, MainActivity.class);
                            intent.setData(uri);
                        } else
                            // 避難所コマンド
                            if ("showTalk".equals(target) && segmentList.size() >= 2) {
                                intent.setClass(context, SchemaTimeLineActivity.class);
                                intent.setData(uri);
                                mTaskStackBuilder.addParentStack(MainActivity.class);
                            } else
                                // ナナトークコマンド
                                if ("showMainTalk".equals(target) && segmentList.size() == 1) {
                                    intent.setClass(context, SchemaTimeLineActivity.class);
                                    intent.setData(uri);
                                    mTaskStackBuilder.addParentStack(MainActivity.class);
                                } else
                                    // もっと見るコマンド
                                    if ("showMoreTalk".equals(target) && segmentList.size() >= 3) {
                                        // Segments are positional. For example,
                                        // /showMoreTalk/u1/k9 gives to u1, key k9 and the default
                                        // title, and a fourth segment overrides the title.
                                        String to = segmentList.get(1);
                                        String key = segmentList.get(2);
                                        String title = "755";
                                        if (segmentList.size() >= 4) {
                                            title = segmentList.get(3);
                                        }
                                        intent.setClass(context, MoreTalkActivity.class);
                                        intent.putExtra("jp.ixsavel.bundle.read_more", new ReadMoreDto(to, title, key));
                                        mTaskStackBuilder.addParentStack(MainActivity.class);
                                    } else
                                        // もっと見るコマンド
                                        if ("showPublishedTalk".equals(target) && !TextUtils.isEmpty(uri.getQueryParameter("key"))) {
                                            // The key comes back already decoded by
                                            // getQueryParameter and is used as it is.
                                            String key = uri.getQueryParameter("key");
                                            // This route reads the same values from query
                                            // parameters instead. Only key is required to enter
                                            // the branch, so a missing id gives a null to.
                                            String to = uri.getQueryParameter("id");
                                            String title = uri.getQueryParameter("title");
                                            if (TextUtils.isEmpty(title)) {
                                                title = "755";
                                            }
                                            intent.setClass(context, MoreTalkActivity.class);
                                            intent.putExtra("jp.ixsavel.bundle.read_more", new ReadMoreDto(to, title, key));
                                            mTaskStackBuilder.addParentStack(MainActivity.class);
                                        } else
                                            if (target.equals("showHashTagFeed") && !TextUtils.isEmpty(uri.getQueryParameter("word"))) {
                                                HashTagFeedActivity.IntentBuilder intentBuilder = new HashTagFeedActivity.IntentBuilder(context);
                                                intentBuilder.hashTag(uri.getQueryParameter("word"));
                                                // The builder's intent replaces the default,
                                                // dropping its extras and class. NEW_TASK is set
                                                // again here, while the search route below sets no
                                                // flag itself.
                                                intent = intentBuilder.build();
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                mTaskStackBuilder.addParentStack(HashTagFeedActivity.class);
                                            } else
                                                if (target.equals("showSearchResult") && !TextUtils.isEmpty(uri.getQueryParameter("to")) && !TextUtils.isEmpty(uri.getQueryParameter("word"))) {
                                                    SearchActivity.IntentBuilder intentBuilder = new SearchActivity.IntentBuilder(context);
                                                    intentBuilder.to(uri.getQueryParameter("to"));
                                                    intentBuilder.word(uri.getQueryParameter("word"));
                                                    intent = intentBuilder.build();
                                                    mTaskStackBuilder.addParentStack(SearchActivity.class);
                                                }
                // The chosen intent goes last on the stack, above any parent stack the matched
                // route added; the default route adds none.
                mTaskStackBuilder.addNextIntent(intent);

                // These extras go on the same intent object already added to the stack, before the
                // PendingIntent is taken.
                intent.putExtra("base_activity_launch_type", 0);
                if (message != null) {
                    intent.putExtra("base_activity_launch_message", message);
                }

                // Request code 0 with FLAG_UPDATE_CURRENT means a newer push's pending intent
                // updates the extras of a matching one already issued.
                PendingIntent resultPendingIntent = mTaskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
            }
        } catch (UnsupportedEncodingException e) {
            // If decoding fails, the notification is still returned but has no content intent.
            LogUtil.me(e);
        }
        return mBuilder.build();
    }

    private Notification buildGrowthPushNotification(Context context, String message, String contentTitle, String shareId, int postId) {
        mBuilder.setSmallIcon(R.drawable.icon_notification);
        mBuilder.setContentText(message);
        mBuilder.setTicker(message);
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        // An empty shareId skips the block below, leaving an intent to SchemaTimeLineActivity with
        // no data and no tracking call.
        Intent intent = new Intent(context, SchemaTimeLineActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 招待ランディング
        if (!TextUtils.isEmpty(shareId)) {
            try {
                // shareId is decoded, and postId is appended only when non-zero. For example,
                // shareId abc with postId 12 gives the path /growthpush/abc/12, and with postId 0
                // just /growthpush/abc.
                intent.setData(Uri.parse(String.format("jp7gogo://7gogo.jp/growthpush/%s", URLDecoder.decode(shareId, "UTF-8")) + ((postId==0)?"":"/"+postId)));
                LogTrackingManager.getManager(context).logTrackingPushReceive(context, message, shareId, 0);
            } catch (UnsupportedEncodingException e) {
                LogUtil.me(e);
            }
        }
        // Adds the parent chain declared for MainActivity beneath the target intent.
        mTaskStackBuilder.addParentStack(MainActivity.class);
        mTaskStackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = mTaskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        return mBuilder.build();
    }

    private Notification buildReviewNotification(Context context, String contentTitle, String message, String reviewId) {
        // Two tags are set per review push: a fixed one and the review id itself.
        mGrowthPush.setTag("suggestion_review_receive");
        mGrowthPush.setTag(reviewId);
        mBuilder.setSmallIcon(R.drawable.icon_notification);
        mBuilder.setContentText(message);
        mBuilder.setTicker(message);
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // No parent stack is added, so the stack holds only this intent, which carries the title
        // and message as extras.
        intent.setData(Uri.parse("review://7gogo.jp"));
        intent.putExtra("reviewTitle", contentTitle);
        intent.putExtra("reviewMessage", message);
        mTaskStackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = mTaskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        return mBuilder.build();
    }

    public boolean isGcmFromIxsavel(Bundle extras) {
        // A non-empty dto extra marks a push that onReceive skips entirely.
        return !TextUtils.isEmpty(extras.getString("dto"));
    }
}
