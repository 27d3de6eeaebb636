/*
 * Keeps talk-related input in one private SharedPreferences file named after the class: the last
 * re-talk target id and draft posts, plus int-code checks for talk status and membership. A draft
 * under a caller-supplied key is spread over up to four entries. The text is stored under the key
 * itself, and the video URL, comment JSON and comment-user JSON are stored under the key plus a
 * suffix. On save the comment part becomes two JSON strings through a shared Jackson ObjectMapper,
 * and on load it is read back into a CommentInfo.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.reset.model.entities.view.CommentInfo;

public class TalkUtil {

    private static final String PREVIOUS_RE_TALK_TARGET_ID_KEY =
            "jp.ixsavel.shared_pref.re_talk_target";

    private static final String DRAFT_POST_COMMENT_SUFFIX = "_comment";
    private static final String DRAFT_POST_COMMENT_USER_SUFFIX = "_comment_user";
    private static final String DRAFT_POST_VIDEO_SUFFIX = "_video";

    private static final String FILE_NAME = TalkUtil.class.getSimpleName();

    /**
     * Overwrites any earlier target; with Android preferences a null targetId removes the entry,
     * so the load then returns null.
     */
    public static void saveReTalkTarget(Context context, String targetId) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .edit().putString(PREVIOUS_RE_TALK_TARGET_ID_KEY, targetId)
                .apply();
    }

    @Nullable
    public static String loadReTalkTarget(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getString(PREVIOUS_RE_TALK_TARGET_ID_KEY, null);
    }

    public static void saveDraftPost(Context context, String key, String text, String videoUrl, CommentInfo commentInfo) {
        if (null == context || TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Each entry is committed with its own apply(), so these are separate edits. Null text and
        // video URL are stored as "", so a saved draft always has both entries.
        sharedPreferences.edit().putString(key, null == text ? "" : text)
                .apply();
        sharedPreferences.edit().putString(key + DRAFT_POST_VIDEO_SUFFIX, null == videoUrl ? "" : videoUrl)
                .apply();

        // Only the comment entry is blanked when the comment is absent or cannot be serialized,
        // and the comment-user entry may keep an older value. That is enough, because loading
        // requires both entries to be non-empty.
        if (null != commentInfo) {
            Pair<String, String> pair = commentInfoToString(commentInfo);
            if (null != pair) {
                sharedPreferences.edit().putString(key + DRAFT_POST_COMMENT_SUFFIX, pair.first)
                        .apply();
                sharedPreferences.edit().putString(key + DRAFT_POST_COMMENT_USER_SUFFIX, pair.second)
                        .apply();
            } else {
                sharedPreferences.edit().putString(key + DRAFT_POST_COMMENT_SUFFIX, "")
                        .apply();
            }
        } else {
            sharedPreferences.edit().putString(key + DRAFT_POST_COMMENT_SUFFIX, "")
                    .apply();
        }
    }

    @Nullable
    public static String loadDraftPost(Context context, String key) {
        if (null == context || TextUtils.isEmpty(key)) {
            return null;
        }
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    @Nullable
    public static String loadDraftPostVideo(Context context, String key) {
        if (null == context || TextUtils.isEmpty(key)) {
            return null;
        }
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key + DRAFT_POST_VIDEO_SUFFIX, null);
    }

    @Nullable
    public static CommentInfo loadDraftPostComment(Context context, String key) {
        if (null == context || TextUtils.isEmpty(key)) {
            return null;
        }
        String commentDto = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key + DRAFT_POST_COMMENT_SUFFIX, null);
        String commentUserDto = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key + DRAFT_POST_COMMENT_USER_SUFFIX, null);

        // A blank or missing entry in either half yields null, the same result as a failed parse.
        if (!TextUtils.isEmpty(commentDto) && !TextUtils.isEmpty(commentUserDto)) {
            return stringToCommentInfo(Pair.create(commentDto, commentUserDto));
        } else {
            return null;
        }
    }

    /**
     * The serializer and the parser share this one mapper, so drafts are written and read with the
     * same configuration.
     */
    static final ObjectMapper sObjectMapper = ObjectMapperProxy.getPropertyIgnoreInstance();
    private static Pair<String, String> commentInfoToString(CommentInfo commentInfo) {
        if (null == commentInfo) {
            return null;
        }
        try {
            // A pair is returned only when both DTOs are present and both serialize to non-empty
            // JSON; a JsonProcessingException is printed and also yields null.
            if (null != commentInfo.commentDto && null != commentInfo.userDto) {
                //set ObjectMapper to convert DTO to String
                String jsonInString = sObjectMapper.writeValueAsString(commentInfo.commentDto);
                String jsonInString2 = sObjectMapper.writeValueAsString(commentInfo.userDto);
                if (!TextUtils.isEmpty(jsonInString) && !TextUtils.isEmpty(jsonInString2)) {
                    return Pair.create(jsonInString, jsonInString2);
                }
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static CommentInfo stringToCommentInfo(Pair<String, String> commentInfo) {
        if (TextUtils.isEmpty(commentInfo.first) || TextUtils.isEmpty(commentInfo.second)) {
            return null;
        }
        try {
            // Both reads can throw IOException, which covers Jackson parse and mapping failures;
            // these are printed and the method returns null instead of propagating.
            OldComment commentDto = sObjectMapper.readValue(commentInfo.first, OldComment.class);
            OldUser userDto = sObjectMapper.readValue(commentInfo.second, OldUser.class);
            if (null != commentDto && null != userDto) {
                return CommentInfo.convertDtoToCommentInfo(commentDto, userDto);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Talk status codes tested here are 1 prepared, 2 started, 3 closed and 4 locked; any other
     * value matches none of these checks.
     */
    public static boolean isTalkPrepared(int talkStatus) {
        return 1 == talkStatus;
    }

    public static boolean isTalkStarted(int talkStatus) {
        return 2 == talkStatus;
    }

    public static boolean isTalkClosed(int talkStatus) {
        return 3 == talkStatus;
    }

    public static boolean isTalkLocked(int talkStatus) {
        return 4 == talkStatus;
    }

    /**
     * Membership codes are 1 member, 2 left and 0 watcher; every other value fails all three
     * checks.
     */
    public static boolean isMember(int membership) {
        return 1 == membership;
    }

    public static boolean isLeaveMember(int membership) {
        return 2 == membership;
    }

    public static boolean isWatcher(int membership) {
        return 0 == membership;
    }
}
