/*
 * Sends Google Analytics events through one static Tracker shared by every method. Most public
 * methods build an event, usually with createEventBuilder, which copies category, action and
 * optional ids into numbered custom dimensions. They hand it to sendTrackEvent, which drops the
 * event when the tracker is still null. The tracker is created only on the private Long trackEvent
 * path, reached through trackRunEvent, trackWebSocketEvent, trackHttpEvent and the debug methods.
 * Until one of those has run, show, click, send and user events are discarded without error.
 */
package jp.ixsavel.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.manager.IxsavelApplication;

public final class TrackingUtil {

    /**
     * Null until initTracker succeeds; initTracker resets it to null first, so a failed init
     * leaves no stale tracker.
     */
    private static Tracker mGaTracker;

    public static void trackRunEvent() {
        // An empty action and label with a long value resolve to the private Long overload of
        // trackEvent, so this call also creates the tracker when needed.
        trackEvent("System_Run", "", "", 0L);
    }

    public static void trackWebSocketEvent(String action, String label, Long value) {
        trackEvent("System_WebSocket", action, label, value);
    }

    public static void trackHttpEvent(String action, String label, Long value) {
        trackEvent("System_Http", action, label, value);
    }

    public static void trackShowPublicTalkEvent(String screenName) {
        final String action = "show";

        // Unlike createEventBuilder, this sets no custom dimensions and does not reject an empty
        // screenName.
        final HitBuilders.EventBuilder gaEventBuilder = new HitBuilders.EventBuilder()
                .setCategory(screenName)
                .setAction(action);

        sendTrackEvent(mGaTracker, gaEventBuilder);
    }

    public static void trackShowEvent(String screenName) {

        // An empty or null screenName makes createEventBuilder throw IllegalStateException out of
        // this and every other show, click and send method, since nothing catches it.
        final HitBuilders.EventBuilder gaEventBuilder = createEventBuilder(screenName,
                "show", null, null, null,
                null, null, null, null, null);

        sendTrackEvent(mGaTracker, gaEventBuilder);
    }

    public static void trackShowEvent(String screenName, String action) {
        // Null, empty or "show" become "show", and anything else gets "_show" appended, so
        // "profile" becomes "profile_show".
        if (TextUtils.isEmpty(action) || action.equals("show")) {
            action = "show";
        }else{
            action = action + "_show";
        }

        final HitBuilders.EventBuilder gaEventBuilder = createEventBuilder(screenName,
                action, null, null, null,
                null, null, null, null, null);

        sendTrackEvent(mGaTracker, gaEventBuilder);
    }

    public static void trackShowEvent(String screenName, String action, String actionLabel) {
        if (TextUtils.isEmpty(action) || action.equals("show")) {
            action = "show";
        }else{
            action = action + "_show";
        }

        final HitBuilders.EventBuilder gaEventBuilder = createEventBuilder(screenName,
                action, actionLabel, null, null,
                null, null, null, null, null);

        sendTrackEvent(mGaTracker, gaEventBuilder);
    }

    public static void trackShowEvent(String screenName, String action, String actionLabel, String broadcastId) {
        if (TextUtils.isEmpty(action) || action.equals("show")) {
            action = "show";
        }else{
            action = action + "_show";
        }

        final HitBuilders.EventBuilder gaEventBuilder = createEventBuilder(screenName,
                action, actionLabel, broadcastId, null,
                null, null, null, null, null);

        sendTrackEvent(mGaTracker, gaEventBuilder);
    }

    public static void trackShowEvent(String screenName, String action, String actionLabel, String broadcastId,
                                      Integer postType, Integer status, boolean followStatus, String postId) {
        if (TextUtils.isEmpty(action) || action.equals("show")) {
            action = "show";
        }else{
            action = action + "_show";
        }

        // The primitive followStatus is boxed to a non-null Boolean, so the member-status
        // dimension is set whenever status is non-null.
        final HitBuilders.EventBuilder gaEventBuilder = createEventBuilder(screenName,
                action, actionLabel, broadcastId, postId,
                postType, status, followStatus, null, null);

        sendTrackEvent(mGaTracker, gaEventBuilder);
    }

    public static void trackClickEvent(String screenName, String action) {
        // Follows the same rule as show: null, empty or "click" become "click", so "share" becomes
        // "share_click".
        if (TextUtils.isEmpty(action) || action.equals("click")) {
            action = "click";
        }else{
            action = action + "_click";
        }

        final HitBuilders.EventBuilder gaEventBuilder = createEventBuilder(screenName,
                action, null, null, null,
                null, null, null, null, null);

        sendTrackEvent(mGaTracker, gaEventBuilder);
    }

    public static void trackClickEvent(String screenName, String action, String actionLabel) {
        if (TextUtils.isEmpty(action) || action.equals("click")) {
            action = "click";
        }else{
            action = action + "_click";
        }

        final HitBuilders.EventBuilder gaEventBuilder = createEventBuilder(screenName,
                action, actionLabel, null, null,
                null, null, null, null, null);

        sendTrackEvent(mGaTracker, gaEventBuilder);
    }

    public static void trackCommentEntryEvent(String videoId, String broadcastId, String streamId,
                                                   Integer postType, Integer status, @Nullable Boolean followStatus) {
        // videoId travels as the event label and streamId as the post id dimension, under category
        // "talk_comment" with action "send".
        trackSendEvent("talk_comment", videoId, broadcastId,
                streamId, postType, status, followStatus);
    }

    private static void trackSendEvent(String screenName, String actionLabel, String broadcastId,
                               String postId, Integer postType, Integer status,
                               @Nullable Boolean followStatus) {
        if (TextUtils.isEmpty(broadcastId)) {
            // postIdは無い場合もある
            return;
        }

        final String action = "send";

        final HitBuilders.EventBuilder gaEventBuilder = createEventBuilder(screenName,
                action, actionLabel, broadcastId, postId,
                postType, status, followStatus, null, null);

        sendTrackEvent(mGaTracker, gaEventBuilder);
    }

    /**
     * Unlike the private overload, this never creates the tracker. A preTagName "menu" with action
     * "open" yields action "menu_open", value 1, and the user id in custom dimension 11.
     */
    public static void trackEvent(String category, @Nullable String preTagName, @NonNull String action, String userId) {

        if (!TextUtils.isEmpty(preTagName)) {
            action = preTagName + "_" + action;
        }

        final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder(category, action);
        eventBuilder.setValue(1L);
        eventBuilder.setCustomDimension(11, userId);

        sendTrackEvent(mGaTracker, eventBuilder);
    }

    private static String convertMemberStatusValue(Integer talkStatus,
                                                   @Nullable Boolean followStatus) {
        // Maps talk status to a member-status label: 1 gives "member", 0 gives "follow" only when
        // followStatus is true, and 2, null or any other code gives "watcher".
        String convertedValue = "watcher";

        if (talkStatus != null) {
            switch (talkStatus) {
                case 1:
                    convertedValue = "member";
                    break;

                case 0:
                    if (followStatus != null && followStatus) {
                        convertedValue = "follow";
                    } else {
                        convertedValue = "watcher";
                    }
                    break;

                case 2:
                    convertedValue = "watcher";
                    break;
            }
        }

        return convertedValue;
    }

    private static String convertPostTypeValue(Integer value) {
        // Unboxing in the switch needs a non-null value, which createEventBuilder checks first.
        // Codes 1 and 10 map to "entryText"; 2, 3, 4, 5 and 6 map to the stamp, photo, comment, Rt
        // and video labels; any other code maps to "comment".
        String convertedValue = "comment";

        switch (value) {
            case 1:
            case 10:
                convertedValue = "entryText";
                break;

            case 3:
                convertedValue = "entryPhoto";
                break;

            case 5:
                convertedValue = "entryRt";
                break;

            case 6:
                convertedValue = "entryVideo";
                break;

            case 4:
                convertedValue = "entryComment";
                break;

            case 2:
                convertedValue = "entryStamp";
                break;
        }

        return convertedValue;
    }

    public static void trackDebugException(String action, String actionLabel, long value) {
        final String preTag = "debug_exception";
        // The long value boxes to Long, so this resolves to the private trackEvent overload with
        // category "debug_exception".
        trackEvent(preTag, action, actionLabel, value);
    }

    public static void trackDebugBadParam(String action, String actionLabel, long value) {
        final String preTag = "debug_badparam";
        // Prefix the action with the caller's file name and line number
        final String curClass = Thread.currentThread().getStackTrace()[3].getFileName() + ":"
                + Thread.currentThread().getStackTrace()[3].getLineNumber() + " ";
        trackEvent(preTag, curClass + action, actionLabel, value);
    }

    private static void trackEvent(String screenName, String action, String actionLabel, Long value) {
        final HitBuilders.EventBuilder eventBuilder
                = new HitBuilders.EventBuilder()
                .setCategory(screenName)
                .setAction(action)
                .setLabel(actionLabel)
                .setValue(value);

        // The tracker is created lazily. If initialization leaves it null, the send throws a
        // NullPointerException that lands in the catch below.
        try {
            if (mGaTracker == null) {
                initTracker();
            }
            mGaTracker.send(eventBuilder.build());
        } catch (Exception e) {
            LogUtil.mrt("#BAD_PARAM NOT_OBJECT");
            // Recovery is one rebuild and one retry through sendTrackEvent, which skips a null
            // tracker, so a persistent failure cannot loop.
            initTracker();
            sendTrackEvent(mGaTracker, eventBuilder);
        }
    }

    protected static void initTracker() {
        try {
            mGaTracker = null;
            // Uses the application-wide context in IxsavelApplication.gAppContext and the app's
            // tracking id; any exception here is logged and leaves the tracker null.
            final GoogleAnalytics analytics = GoogleAnalytics.getInstance(IxsavelApplication.gAppContext);
            if (analytics == null) {
                LogUtil.mrt("#BAD_PARAM NOT_OBJECT");
                return;
            } else {
                mGaTracker = analytics.newTracker(ApplicationConst.GA_TRACKING_ID);
            }
        } catch (Exception e) {
            LogUtil.me(e);
            LogUtil.mrt("#BAD_PARAM NOT_OBJECT");
            mGaTracker = null;
        }
    }


    /**
     * Category and action are also written to custom dimensions 2 and 3. Optional values fill 4
     * label, 5 broadcast id, 6 post id, 7 post type label, 8 member status, 9 poster id and 10
     * debug info, each only when present.
     */
    private static HitBuilders.EventBuilder createEventBuilder(@NonNull String screenName,
                                                               @NonNull String action,
                                                               @Nullable String actionLabel,
                                                               @Nullable String broadcastId,
                                                               @Nullable String postId,
                                                               @Nullable Integer postType,
                                                               @Nullable Integer status,
                                                               @Nullable Boolean followStatus,
                                                               @Nullable String postById,
                                                               @Nullable Integer debugInfo) {
        if (TextUtils.isEmpty(screenName) || TextUtils.isEmpty(action)) {
            throw new IllegalStateException("Category or action is NotNull");
        }
        final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(screenName)
                .setCustomDimension(2, screenName)
                .setAction(action)
                .setCustomDimension(3, action);

        if (!TextUtils.isEmpty(actionLabel)) {
            eventBuilder.setLabel(actionLabel)
                    .setCustomDimension(4, actionLabel);
        }

        if (!TextUtils.isEmpty(broadcastId)) {
            eventBuilder.setCustomDimension(5, broadcastId);
        }

        if (!TextUtils.isEmpty(postId)) {
            eventBuilder.setCustomDimension(6, postId);
        }

        if (postType != null) {
            eventBuilder.setCustomDimension(7,
                    convertPostTypeValue(postType));
        }

        // Both status and followStatus must be non-null, so a null followStatus leaves dimension 8
        // unset even for a member.
        if (status != null && followStatus != null) {
            eventBuilder.setCustomDimension(8,
                    convertMemberStatusValue(status, followStatus));
        }

        if (!TextUtils.isEmpty(postById)) {
            eventBuilder.setCustomDimension(9, postById);
        }

        if (debugInfo != null) {
            eventBuilder.setCustomDimension(10,
                    String.valueOf(debugInfo));
        }

        return eventBuilder;
    }

    private static HitBuilders.EventBuilder createEventBuilder(@NonNull String screenName,
                                                               @NonNull String action,
                                                               @Nullable String actionLabel,
                                                               @Nullable String broadcastId,
                                                               @Nullable String postId,
                                                               @Nullable Integer postType,
                                                               boolean isMember,
                                                               boolean followStatus,
                                                               @Nullable String postById,
                                                               @Nullable Integer debugInfo) {
        if (TextUtils.isEmpty(screenName) || TextUtils.isEmpty(action)) {
            throw new IllegalStateException("Category or action is NotNull");
        }
        final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(screenName)
                .setCustomDimension(2, screenName)
                .setAction(action)
                .setCustomDimension(3, action);

        if (!TextUtils.isEmpty(actionLabel)) {
            eventBuilder.setLabel(actionLabel)
                    .setCustomDimension(4, actionLabel);
        }

        if (!TextUtils.isEmpty(broadcastId)) {
            eventBuilder.setCustomDimension(5, broadcastId);
        }

        if (!TextUtils.isEmpty(postId)) {
            eventBuilder.setCustomDimension(6, postId);
        }

        if (postType != null) {
            eventBuilder.setCustomDimension(7,
                    convertPostTypeValue(postType));
        }

        eventBuilder.setCustomDimension(8, "watcher");
        if (isMember) {
            eventBuilder.setCustomDimension(8, "member");
        }
        if (followStatus) {
            eventBuilder.setCustomDimension(8, "follow");
        }

        if (!TextUtils.isEmpty(postById)) {
            eventBuilder.setCustomDimension(9, postById);
        }

        if (debugInfo != null) {
            eventBuilder.setCustomDimension(10,
                    String.valueOf(debugInfo));
        }

        return eventBuilder;
    }

    /**
     * Most events pass through this send point, and a null tracker means the event is dropped
     * without error.
     */
    private static void sendTrackEvent(Tracker tracker, HitBuilders.EventBuilder builder) {
        if (tracker == null) {
            return;
        }
        tracker.send(builder.build());
    }
}
