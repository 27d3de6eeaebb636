/*
 * Handles Firebase data messages. Each payload is copied into an Intent and passed to notify. If
 * the payload has no dto field, notify posts a simple notification from the message and sound
 * fields. Otherwise it parses the dto JSON and builds a typed notification whose tap opens a
 * screen chosen by the type. notify creates the builder, task stack and manager fields fresh, and
 * the helper methods add to those same instances, so the helpers work only after notify has set
 * them up. A conversation message is dropped or sent to the bus instead when its conversation or
 * the conversation list is already in front.
 */
package jp.ixsavel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.growthpush.GrowthPush;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ixsavel.data.gson.ConversationMessageContentDeserializer;
import jp.ixsavel.data.gson.DateDeserializer;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.User;
import jp.ixsavel.data.model.response.BaseContent;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.manager.NGGLifecycleListener;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.model.gcm.ExtendInfoDto;
import jp.ixsavel.model.gcm.MessageDto;
import jp.ixsavel.model.gcm.NotificationMessageType;
import jp.ixsavel.model.gcm.PostLike;
import jp.ixsavel.model.view.dto.ReadMoreDto;
import jp.ixsavel.push.GrowthPushReceiveHandler;
import jp.ixsavel.reset.model.event.PushNotificationEvent;
import jp.ixsavel.reset.model.event.UpdateConversationListEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.ConversationUtil;
import jp.ixsavel.utils.LogUtil;
import jp.ixsavel.view.activity.FindFriendActivity;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.activity.PostDetailActivity;
import jp.ixsavel.view.activity.SplashActivity;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.activity.talk.MoreTalkActivity;
import jp.ixsavel.view.activity.talk.SchemaTimeLineActivity;
import jp.ixsavel.view.conversation.ConversationActivity;
import jp.ixsavel.view.conversation.ConversationListActivity;

public class GrowthBeatReceiver extends FirebaseMessagingService {

    /**
     * Recreated on each notify call; growthPushNotify and setConversationIntent add to this same
     * instance before it is built.
     */
    private NotificationCompat.Builder mBuilder;
    private TaskStackBuilder mTaskStackBuilder;
    private NotificationManager mNotificationManager;

    /**
     * Supplies ids for every notification except conversation messages. It starts at 50, so the
     * first id handed out is 51, and each call gives a new id so earlier notifications are not
     * replaced.
     */
    private static final AtomicInteger atomicInteger = new AtomicInteger(50);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String messageType = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        // Flattens the string map into a Bundle so notify can read the values through the usual
        // Intent extra getters.
        Bundle bundle = new Bundle();

        for (Map.Entry<String, String> entry: data.entrySet()){
            bundle.putString(entry.getKey(), entry.getValue());
        }

        GrowthPush.getInstance().getLogger().info("###onMessageReceived: from=" + messageType);
        GrowthPush.getInstance().getLogger().info("###onMessageReceived: data=" + data.toString());


        Intent intent = new Intent();
        intent.putExtras(bundle);

        // A new receive handler is registered on each incoming message, before any notification is
        // built.
        GrowthPush.getInstance().setReceiveHandler(new GrowthPushReceiveHandler());

        // The Intent built here carries only extras, no target; the target screen is chosen later
        // in notify.
        notify(intent);
    }

    public void notify(Intent intent) {
        Log.d("onMessageReceived", "###onHandleIntent:" + intent);
        // Guards direct callers of this public method, since onMessageReceived always passes a
        // non-null Intent.
        if (intent == null) {
            return;
        }

        // Posted for every non-null intent before any parsing, so subscribers hear about pushes
        // even when no notification ends up shown.
        BusProvider.getInstance().post(new PushNotificationEvent());

        // Created before the dto check because growthPushNotify relies on all three.
        mTaskStackBuilder = TaskStackBuilder.create(getApplicationContext());
        mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String dto = intent.getStringExtra("dto");

        // With no dto payload this is a plain push. It is shown only when both message and sound
        // are present; otherwise nothing happens.
        if (TextUtils.isEmpty(dto)) {
            String message = intent.getStringExtra("message");
            String sound = intent.getStringExtra("sound");
            Log.d("onMessageReceived", "###message:" + message);
            Log.d("onMessageReceived", "###sound:" + sound);

            if (message != null && sound != null) {
                growthPushNotify(message, sound);
            }
            return;
        }

        ObjectMapper om = ObjectMapperProxy.getPropertyIgnoreInstance();
        MessageDto messageDto;
        ExtendInfoDto extendDto;
        Intent wakeIntent = new Intent();

        try {
            // Parsing has two stages. The dto JSON gives title, message and an extendInfo JSON
            // string, and that string is parsed again into ExtendInfoDto.
            messageDto = om.readValue(dto, MessageDto.class);
            if (messageDto == null) {
                return;
            }

            // Without extendInfo there is no type to route on, so no notification is shown.
            if (TextUtils.isEmpty(messageDto.extendInfo)) {
                return;
            }

            extendDto = om.readValue(messageDto.extendInfo, ExtendInfoDto.class);
            if (extendDto == null) {
                return;
            }

            // t is the numeric notification type; zero or a negative value stops here.
            if (extendDto.t <= 0) {
                return;
            }
        } catch (IOException e) {
            LogUtil.me(e);
            return;
        }

        // Defaults for every type; the conversation branch later replaces the large icon, title
        // and text.
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(
                getApplicationContext().getResources(), R.drawable.icon_launcher));
        mBuilder.setSmallIcon(R.drawable.icon_notification);

        mBuilder.setContentTitle(messageDto.title);
        mBuilder.setContentText(messageDto.message);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .setBigContentTitle(messageDto.title)
                .bigText(messageDto.message));
        mBuilder.setAutoCancel(true);

        // A null result here skips the whole block below, so nothing is shown.
        NotificationMessageType notificationMessageType = NotificationMessageType.getType(extendDto.t);
        Log.d("onMessageReceived", "###type:" + notificationMessageType);

        // A conversation message always passes this check. Any other type passes only while
        // currentIsNGG is false, that is, while the front activity's name does not start with the
        // app's package prefix.
        if (notificationMessageType != null
                && (notificationMessageType == NotificationMessageType.CONVERSATION_MESSAGE
                    || !currentIsNGG())) {
            switch (notificationMessageType) {
                case CONVERSATION_MESSAGE:
                    // extendInfo is parsed a third time here, with Gson adapters for message
                    // content and dates, to get the ConversationMessage.
                    ConversationMessage cm = deserializeMessage(messageDto.extendInfo);
                    Log.d("onMessageReceived", "###cm:" + cm);

                    // Unparseable data and the user's own messages produce no notification.
                    if (cm == null || cm.isMine) {
                        return;
                    }

                    // If this exact conversation is already open, nothing is shown.
                    if (NGGLifecycleListener.getCurrentActivityName().equals(ConversationActivity.NAME) &&
                            ((IxsavelApplication) getApplication()).getCurrentConversationCode()
                                    .equals(cm.conversationCode)) {
                        return;
                    }

                    // While the conversation list is in front, the message goes to the bus for the
                    // list to refresh instead of a notification; extendInfo is parsed once more
                    // for that event.
                    if (NGGLifecycleListener.getCurrentActivityName().equals(ConversationListActivity.NAME)) {
                        BusProvider.getInstance().post(new UpdateConversationListEvent(deserializeMessage(messageDto.extendInfo)));
                        return;
                    }

                    // Besides building the intent, this replaces the large icon with the sender's
                    // thumbnail and sets the conversation title and text on mBuilder.
                    wakeIntent = setConversationIntent(cm);
                    Log.d("onMessageReceived","###wakeIntent:" + wakeIntent);
                    if (wakeIntent == null) {
                        return;
                    }

                    // When the app is not in front, the main screen and the conversation list are
                    // pushed beneath the conversation. Tapping the notification then opens the
                    // conversation with those two screens below it.
                    if (!currentIsNGG()) {
                        mTaskStackBuilder.addNextIntent(
                                new Intent(getApplicationContext(), MainActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        mTaskStackBuilder.addNextIntent(
                                new Intent(getApplicationContext(), ConversationListActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    Log.d("onMessageReceived","###break");
                    break;
                // These types all go to setTalkIntent, which returns wakeIntent unchanged when the
                // extend info has neither a share id nor a data object.
                case REMIND:
                case TALK_COMMENT:
                case TALK_FOLLOW:
                case RE_TALKED:
                case TALK_CREATE:
                case TALK:
                case JOIN_TALK_MEMBER:
                case ADD_TALK_MEMBER:
                case COMMENT_QUOTE:
                case MEMBER_TALK_START:
                case ADMIN:
                    wakeIntent = setTalkIntent(extendDto, wakeIntent, messageDto.extendInfo);
                    break;

                case PICKUP_POST:
                    // Without a path there is nothing to open, so no notification is shown.
                    if (TextUtils.isEmpty(extendDto.path)) {
                        return;
                    }

                    ReadMoreDto readMoreDto = new ReadMoreDto(extendDto.sectionId, extendDto.categoryTitle, extendDto.path);

                    // ReadMoreDto carries the section id, category title and path for
                    // MoreTalkActivity.
                    wakeIntent.putExtra("jp.ixsavel.bundle.read_more", readMoreDto);
                    wakeIntent.setClass(getApplicationContext(), MoreTalkActivity.class);
                    break;

                case POST_COMMENT:
                    // wakeIntent is passed in rather than replaced, so the same instance receives
                    // the launch extras added below.
                    PostDetailActivity.setIntentForPushNotification(
                            getApplicationContext(), wakeIntent, extendDto.shareId, extendDto.postId, extendDto.commentId);
                    break;

                case USER_FOLLOW:
                case START_FRIEND_BY_TWITTER:
                case START_FRIEND_BY_ADDRESS:
                case START_FRIEND_BY_FACEBOOK:
                    // Follow and friend types need a user id to open a profile; without one,
                    // nothing is shown.
                    if (TextUtils.isEmpty(extendDto.userId)) {
                        return;
                    }

                    wakeIntent.setClass(getApplicationContext(), TabProfileActivity.class);
                    wakeIntent.putExtra("TabProfileActivity.user_id", extendDto.userId);
                    break;

                case FIND_FRIEND:
                    wakeIntent.setClass(getApplicationContext(), FindFriendActivity.class);
                    wakeIntent.putExtra("FindFriendActivity.frome_push_notification", true);
                    break;

                // Handled the same way as the talk types above.
                case RECOMMEND:
                case FOLLOW_TALK_START:
                    wakeIntent = setTalkIntent(extendDto, wakeIntent, messageDto.extendInfo);
                    break;

                case POST_LIKE:
                    wakeIntent = setTalkIntent(extendDto, wakeIntent, messageDto.extendInfo);
                    break;

                // Any other type opens the splash screen as a normal main launch.
                default:
                    wakeIntent.setClass(getApplicationContext(), SplashActivity.class);
                    wakeIntent.setAction("android.intent.action.MAIN");
                    break;
            }

            // Every routed intent carries the launch type pt and, when there is one, the message
            // text.
            wakeIntent.putExtra("base_activity_launch_type", extendDto.pt);

            if (messageDto.message != null) {
                wakeIntent.putExtra("base_activity_launch_message", messageDto.message);
            }

            // The target screen goes on top of any parent screens pushed for conversations.
            mTaskStackBuilder.addNextIntent(wakeIntent);
            Intent[] intents = mTaskStackBuilder.getIntents();

            // setFlags replaces any flags already on the first intent rather than adding to them.
            if (currentIsNGG()) intents[0].setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // From Android O a notification needs a channel; the app name string is used as the
            // channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId(getString(R.string.app_name));
            }
            // FLAG_CANCEL_CURRENT cancels any matching existing PendingIntent before this one is
            // created.
            PendingIntent pendingIntent = PendingIntent.getActivities(getApplicationContext(), 0,
                    intents, PendingIntent.FLAG_CANCEL_CURRENT);


            // Set on the builder for conversations only; the built object's field is cleared again
            // below.
            if (notificationMessageType == NotificationMessageType.CONVERSATION_MESSAGE) {
                mBuilder.setFullScreenIntent(pendingIntent, true);
            }
            mBuilder.setContentIntent(pendingIntent);
            Notification notification = mBuilder.build();
            // Any non-empty sound value selects the bundled ganguru raw sound; the value itself is
            // not used.
            if (!TextUtils.isEmpty(extendDto.sound)) {
                // raw notification sound resource id
                notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" + getPackageName() + "/" + R.raw.ganguru);
            }
            // Cleared on the built notification, so no notification launches full screen.
            notification.fullScreenIntent = null;

            // Every conversation notification uses t as its id, so a second conversation message
            // replaces the first. Other types take a new id from the counter, e.g. 51, then 52, so
            // they stack.
            mNotificationManager.notify(
                    (notificationMessageType == NotificationMessageType.CONVERSATION_MESSAGE ? extendDto.t
                            : atomicInteger.incrementAndGet()),
                    notification);
        }
    }

    /**
     * Called from notify only after the shared builder, stack and manager exist. It opens the
     * splash screen with launch type 0. Only the big-text title is set here, with no content title
     * or text.
     */
    private void growthPushNotify(String message, String sound) {
        Intent wakeIntent = new Intent();

        mBuilder.setLargeIcon(BitmapFactory.decodeResource(
                getResources(), R.drawable.icon_launcher));
        mBuilder.setSmallIcon(R.drawable.icon_notification);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .setBigContentTitle(message));
        mBuilder.setAutoCancel(true);

        wakeIntent.setClass(getApplicationContext(), SplashActivity.class);
        wakeIntent.setAction("android.intent.action.MAIN");

        wakeIntent.putExtra("base_activity_launch_type", 0);
        if (message != null) {
            wakeIntent.putExtra("base_activity_launch_message", message);
        }

        mTaskStackBuilder.addNextIntent(wakeIntent);
        Intent[] intents = mTaskStackBuilder.getIntents();

        // In front, the single splash intent on the stack gets NEW_TASK, replacing its flags.
        if (currentIsNGG()) intents[0].setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(getString(R.string.app_name));
        }

        PendingIntent pendingIntent = PendingIntent.getActivities(getApplicationContext(), 0,
                intents, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        if (!TextUtils.isEmpty(sound)) {
            notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + getPackageName() + "/" + R.raw.ganguru);
        }
        notification.fullScreenIntent = null;

        // Each plain push gets a new id, so plain pushes never replace one another.
        mNotificationManager.notify(atomicInteger.incrementAndGet(), notification);

    }

    /**
     * Sets wakeIntent to open SchemaTimeLineActivity at a talk, and optionally a post. The talk
     * code is shareId when it is set; otherwise it comes from the data object read from the raw
     * extendInfo JSON. The talk code is URL-decoded as UTF-8. For example, shareId abc with postId
     * 12 gives the path showTalk/abc/12, and postId 0 leaves the post segment off.
     */
    private Intent setTalkIntent(ExtendInfoDto extendDto, Intent wakeIntent, String message) {
        if (TextUtils.isEmpty(extendDto.shareId) && extendDto.data == null) {
            return wakeIntent;
        }
        Gson gson = new Gson();
        Type responseType = new TypeToken<ExtendInfoDto<PostLike>>(){}.getType();
        // message is the raw extendInfo JSON, parsed again with PostLike as the data type.
        ExtendInfoDto<PostLike> response = gson.fromJson(message, responseType);
        PostLike postLike = response.data;

        wakeIntent.setClass(getApplicationContext(), SchemaTimeLineActivity.class);
        String talkCode = TextUtils.isEmpty(extendDto.shareId) ? postLike.talkCode : extendDto.shareId;
        try {
            wakeIntent.setData(Uri.parse(String.format("jp7gogo://7gogo.jp/showTalk/%s", URLDecoder.decode(talkCode, "UTF-8") + (extendDto.postId == 0 ? "" : "/" + extendDto.postId))));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A comment id is attached only for type 8 with a positive comment id.
        if (extendDto.t == 8 && extendDto.commentId > 0) {
            wakeIntent.putExtra("jp.ixsavel.scheme.comment_id", extendDto.commentId);
        }

        return wakeIntent;
    }
    /**
     * Sets the sender's thumbnail, title, ticker and text on the shared builder, then builds a
     * conversation-opening intent with NEW_TASK. The thumbnail is downloaded on the calling
     * thread. If the download fails, the error is printed and the launcher icon set in notify
     * stays.
     */
    @Nullable
    private Intent setConversationIntent(final ConversationMessage cm) {
        Intent wakeIntent;
        User user = cm.user;

        try {
            InputStream in = new URL(user.thumbnailUrl).openStream();
            try {
                mBuilder.setLargeIcon(BitmapFactory.decodeStream(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The title is the sender's name followed by the received_message string; the same text is
        // used for the ticker and the big-text title.
        mBuilder.setContentTitle(user.name + getString(R.string.received_message));
        mBuilder.setTicker(user.name + getString(R.string.received_message));
        mBuilder.setContentText(ConversationUtil.convertMessageToText(this, cm));
        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .setBigContentTitle(user.name + getString(R.string.received_message))
                .bigText(ConversationUtil.convertMessageToText(this, cm)));

        ConversationActivity.IntentBuilder builder = new ConversationActivity.IntentBuilder(getApplicationContext());

        builder.code(cm.conversationCode);
        builder.message(cm);

        wakeIntent = builder.build();
        wakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return wakeIntent;
    }

    /**
     * Uses adapters for the BaseContent type and for Date, and returns the data field, which is
     * null when the JSON has no data.
     */
    private ConversationMessage deserializeMessage(String rawMessage) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(BaseContent.class, new ConversationMessageContentDeserializer())
                .registerTypeAdapter(Date.class, new DateDeserializer()).create();
        Type responseType = new TypeToken<ExtendInfoDto<ConversationMessage>> (){}.getType();
        ExtendInfoDto<ConversationMessage> response = gson.fromJson(rawMessage, responseType);

        if (response.data == null) {
            return null;
        }
        return response.data;
    }

    /**
     * True when the tracked front activity's name starts with the package prefix, that is, when
     * one of the app's own screens is showing.
     */
    private boolean currentIsNGG() {
        return NGGLifecycleListener.getCurrentActivityName().startsWith("jp.ixsavel");
    }

}
