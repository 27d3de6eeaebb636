/*
 * Writes server DTO lists for talks, posts, users, comments and Open Graph data into the local
 * cache, and reads some talk lists back from it. Each call builds a fresh handle object over the
 * caller's DatabaseManager, and no state is kept between calls. The update methods skip the
 * database entirely when their input is null or empty and then return null, so callers must read
 * null as "nothing written" rather than as a failure. Otherwise they return whatever the handle's
 * insertOrUpdate call returns.
 */
package jp.ixsavel.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGOpenGraph;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.OldPost;
import jp.ixsavel.model.api.TalkDto;
import jp.ixsavel.reset.model.entities.NGGOpenGraphHandle;
import jp.ixsavel.reset.model.entities.cache.NGGCommentHandle;
import jp.ixsavel.reset.model.entities.cache.NGGPostHandle;
import jp.ixsavel.reset.model.entities.cache.NGGTalkHandle;
import jp.ixsavel.reset.model.entities.cache.NGGUserHandle;
import jp.ixsavel.reset.model.entities.cache.dto.OGDto;
import jp.ixsavel.reset.provider.database.DatabaseManager;

public class CacheUtil {

    /**
     * Writes each non-empty list through its own handle in a fixed order: users, talks, comments,
     * then posts. Null or empty lists are skipped independently of one another, and the handles'
     * results are discarded.
     */
    public static void updateCacheDataWithDtos(
            @NonNull final DatabaseManager databaseManager,
            @Nullable final List<TalkDto> talks,
            @Nullable final List<OldPost> posts,
            @Nullable final List<OldUser> users,
            @Nullable final List<OldComment> comments
    ) {
        if (users != null && users.size() > 0) {
            NGGUserHandle userHandle = new NGGUserHandle(databaseManager);
            userHandle.insertOrUpdateTx(users);
        }

        if (talks != null && talks.size() > 0) {
            NGGTalkHandle talkHandle = new NGGTalkHandle(databaseManager);
            talkHandle.insertOrUpdateTx(talks);
        }

        if (comments != null && comments.size() > 0) {
            NGGCommentHandle commentHandle = new NGGCommentHandle(databaseManager);
            commentHandle.insertOrUpdateTx(comments);
        }

        if (posts != null && posts.size() > 0) {
            NGGPostHandle postHandle = new NGGPostHandle(databaseManager);
            postHandle.insertOrUpdateTx(posts);
        }
    }

    /**
     * Returns the handle's result for a non-empty list, or null when talks is null or empty, so an
     * empty input never yields an empty list.
     */
    @Nullable
    public static List<NGGTalk> updateTalkCacheDataWithDtos(
            @NonNull final DatabaseManager databaseManager,
            @Nullable final List<TalkDto> talks
    ) {
        List<NGGTalk> result = null;
        if (talks != null && talks.size() > 0) {
            NGGTalkHandle talkHandle = new NGGTalkHandle(databaseManager);
            result = talkHandle.insertOrUpdateTx(talks);
        }
        return result;
    }

    /**
     * Same contract as the talk variant: null for null or empty posts, otherwise the post handle's
     * result.
     */
    @Nullable
    public static List<NGGPost> updatePostCacheDataWithDtos(
            @NonNull final DatabaseManager databaseManager,
            @Nullable final List<OldPost> posts
    ) {
        List<NGGPost> result = null;
        if (posts != null && posts.size() > 0) {
            NGGPostHandle postHandle = new NGGPostHandle(databaseManager);
            result = postHandle.insertOrUpdateTx(posts);
        }
        return result;
    }

    /**
     * Same contract for users: null for null or empty input, otherwise the user handle's result.
     */
    @Nullable
    public static List<NGGUser> updateUserCacheDataWithDtos(
            @NonNull final DatabaseManager databaseManager,
            @Nullable final List<OldUser> users
    ) {
        List<NGGUser> result = null;
        if (users != null && users.size() > 0) {
            NGGUserHandle userHandle = new NGGUserHandle(databaseManager);
            result = userHandle.insertOrUpdateTx(users);
        }
        return result;
    }

    /**
     * Same contract for comments: null for null or empty input, otherwise the comment handle's
     * result.
     */
    @Nullable
    public static List<NGGComment> updateCommentCacheDataWithDtos(
            @NonNull final DatabaseManager databaseManager,
            @Nullable final List<OldComment> comments
    ) {
        List<NGGComment> result = null;
        if (comments != null && comments.size() > 0) {
            NGGCommentHandle commentHandle = new NGGCommentHandle(databaseManager);
            result = commentHandle.insertOrUpdateTx(comments);
        }
        return result;
    }

    /**
     * The whole map is passed to the handle in one call; a null or empty map returns null without
     * touching the database.
     */
    @Nullable
    public static List<NGGOpenGraph> updateOpenGraphCacheDataWithDtos(
            @NonNull final DatabaseManager databaseManager,
            @Nullable final Map<String, OGDto> listOGDto
    ) {
        List<NGGOpenGraph> result = null;
        if (listOGDto != null && listOGDto.size() > 0) {
            NGGOpenGraphHandle ogHandle = new NGGOpenGraphHandle(databaseManager);
            result = ogHandle.insertOrUpdateTx(listOGDto);
        }
        return result;
    }

    /**
     * Writes a single Open Graph entry; both url and ogDto must be non-null, or nothing is written
     * and null is returned.
     */
    @Nullable
    public static NGGOpenGraph updateOpenGraphCacheDataWithDto(
            @NonNull final DatabaseManager databaseManager,
            @Nullable final String url,
            @Nullable final OGDto ogDto
    ) {
        NGGOpenGraph result = null;
        if (url != null && ogDto != null) {
            NGGOpenGraphHandle ogHandle = new NGGOpenGraphHandle(databaseManager);
            result = ogHandle.insertOrUpdate(url, ogDto);
        }
        return result;
    }

    /**
     * Delegates straight to the talk handle's home query; no null or empty filtering happens here.
     */
    public static List<NGGTalk> getHomeTalkList(@NonNull final DatabaseManager databaseManager) {
        NGGTalkHandle talkHandle = new NGGTalkHandle(databaseManager);
        return talkHandle.getHomeTalkList();
    }

    /**
     * Narrows the home talk query to the given ids, passed unchanged to getHomeTalkListByIdList.
     */
    public static List<NGGTalk> getHomeTalkList(@NonNull final DatabaseManager databaseManager,
            @NonNull ArrayList<String> ids) {
        NGGTalkHandle talkHandle = new NGGTalkHandle(databaseManager);
        return talkHandle.getHomeTalkListByIdList(ids);
    }

    /**
     * Delegates to the talk handle's member query with no extra filtering.
     */
    public static List<NGGTalk> getMyMemberTalkList(
            @NonNull final DatabaseManager databaseManager
    ) {
        NGGTalkHandle talkHandle = new NGGTalkHandle(databaseManager);
        return talkHandle.getMyMemberTalkList();
    }

    /**
     * 投稿の削除を行う。
     *
     * @param databaseManager
     * @param talkId
     * @param postId
     */
    public static void deletePost(
            @NonNull final DatabaseManager databaseManager,
            @NonNull final String talkId,
            final long postId
    ) {
        // The post is identified by talkId and postId together, both handed to the post handle.
        final NGGPostHandle postHandle = new NGGPostHandle(databaseManager);
        postHandle.deletePost(talkId, postId);
    }
}
