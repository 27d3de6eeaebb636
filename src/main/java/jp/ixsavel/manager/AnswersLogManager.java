package jp.ixsavel.manager;

import java.util.List;

import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.utils.LogUtil;

/**
 * 画面操作のイベントログ
 * Each event is written to the log as one line: the event name followed by key=value attributes,
 * e.g. "TalkRoomButtonCount tab=Talk button=Comment".
 */
public class AnswersLogManager {

    private static final String TAG = "AnswersLog";

    private static AnswersLogManager sInstance;

    public static synchronized AnswersLogManager getInstance() {
        if (sInstance == null) {
            sInstance = new AnswersLogManager();
        }
        return sInstance;
    }

    private AnswersLogManager() {
    }

    /**
     * トークのフォロー
     */
    public void followTalk(String referrer) {
        logEvent("FollowTalk", "referrer", referrer);
    }

    /**
     * ユーザのフォロー
     *
     * @param screen the screen the follow was made on, e.g. "profile"
     */
    public void followUser(String referrer, String screen) {
        logEvent("FollowUser", "referrer", referrer, "screen", screen);
    }

    public void sendLikeReaction(String screen) {
        logEvent("LikeReaction", "screen", screen);
    }

    public void sendCommentReaction(String screen) {
        logEvent("CommentReaction", "screen", screen);
    }

    public void sendRetalkReaction(String screen) {
        logEvent("RetalkReaction", "screen", screen);
    }

    public void sendSearch(String query, int hitCount) {
        logEvent("Search", "query", query, "hitCount", String.valueOf(hitCount));
    }

    public void sendReadQRCode() {
        logEvent("ReadQRCode");
    }

    public void sendShowQRCode() {
        logEvent("ShowQRCode");
    }

    public void sendSendEmoji() {
        logEvent("SendEmoji");
    }

    /**
     * スタンプ送信: one event per stamp in the body
     */
    public void sendSendStamp(List<BodyDto.BaseBodyType> body) {
        if (body == null) {
            return;
        }
        for (BodyDto.BaseBodyType item : body) {
            if (item instanceof BodyDto.BodyType2) {
                BodyDto.BodyType2 stamp = (BodyDto.BodyType2) item;
                logEvent("SendStamp", "packId", String.valueOf(stamp.packId), "stampId", String.valueOf(stamp.stampId));
            }
        }
    }

    public void sendTabCenterPlusButton() {
        logEvent("TabCenterPlusButton");
    }

    public void tapKeyboardButton() {
        logEvent("TapKeyboardButton");
    }

    /**
     * @param action "tap" or "cancel"
     */
    public void sendTalkCustomHomeTutorialAction(String action) {
        logEvent("TalkCustomHomeTutorial", "action", action);
    }

    public void sendTalkCustomTalkMenuCell(String action) {
        logEvent("TalkCustomTalkMenuCell", "action", action);
    }

    public void sendTalkCustomTalkroomUpperButton(String action) {
        logEvent("TalkCustomTalkroomUpperButton", "action", action);
    }

    public void sendTalkRoomSavedBackground(String backgroundName, String colorName) {
        logEvent("TalkRoomSavedBackground", "background", backgroundName, "color", colorName);
    }

    public void sendTalkRoomButtonCount(String tab, String button) {
        logEvent("TalkRoomButtonCount", "tab", tab, "button", button);
    }

    public void sendTalkRoomFlickCount(String from, String to) {
        logEvent("TalkRoomFlickCount", "from", from, "to", to);
    }

    public void sendTalkRoomNewButtonShow() {
        logEvent("TalkRoomNewButtonShow");
    }

    public void sendTalkRoomNewButtonTap() {
        logEvent("TalkRoomNewButtonTap");
    }

    public void sendTalkRoomVerticalPaging() {
        logEvent("TalkRoomVerticalPaging");
    }

    /**
     * @param attributes key, value, key, value, ...
     */
    private void logEvent(String eventName, String... attributes) {
        StringBuilder builder = new StringBuilder(eventName);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            builder.append(' ').append(attributes[i]).append('=').append(attributes[i + 1]);
        }
        LogUtil.i(TAG, builder.toString());
    }
}
