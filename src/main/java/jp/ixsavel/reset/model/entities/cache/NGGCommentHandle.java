/*
 * Stores comments received as OldComment objects in greenDAO NGGComment rows and reads them back
 * by talk or by post. insertOrUpdateTx keys each comment as talkId + commentId and loads the
 * stored rows with those keys. Each comment then becomes either a new entity (insertWithDto) or a
 * refresh of the stored one (updateWithDto), and both paths finish in convertDtoToNGGComment. The
 * resulting list is saved in one transaction. The read queries tell talk comments from post
 * comments by sourceType.
 */
package jp.ixsavel.reset.model.entities.cache;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGCommentDao;
import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.reset.provider.database.DatabaseManager;

public class NGGCommentHandle {

    /**
     * Shared Jackson mapper that serializes comment bodies into the JSON string stored on each
     * row.
     */
    static final ObjectMapper sObjectMapper = ObjectMapperProxy.getPropertyIgnoreInstance();
    private DatabaseManager mDatabaseManager;

    @Nullable
    public List<NGGComment> getTalkCommentList(@Nonnull String talkId, @Nonnull String talkCode,
                                               @Nullable Integer id) {
        // Returns non-post comments from this talk whose sender equals talkCode, in ascending
        // commentId then time order. When id is given, only comments with a larger commentId are
        // returned.
        QueryBuilder<NGGComment> qb =
                mDatabaseManager.getDaoSessionReadable().getNGGCommentDao().queryBuilder();
        qb.where(NGGCommentDao.Properties.TalkId.eq(talkId));
        qb.where(NGGCommentDao.Properties.Sender.eq(talkCode));
        qb.where(NGGCommentDao.Properties.SourceType.notEq(OldComment.SOURCE_TYPE_POST));
        if (id != null) {
            qb.where(NGGCommentDao.Properties.CommentId.gt(id));
        }
        qb.orderAsc(NGGCommentDao.Properties.CommentId, NGGCommentDao.Properties.Time);
        return qb.list();
    }

    @Nullable
    public List<NGGComment> getPostCommentList(@Nonnull String talkId, @Nonnull String talkCode,
                                               @Nonnull Long postId, @Nullable Integer id,
                                               boolean maxCommentId) {
        QueryBuilder<NGGComment> qb =
                mDatabaseManager.getDaoSessionReadable().getNGGCommentDao().queryBuilder();
        // Post comments must match talk, sender, post and source type, and must not be flagged
        // deleted. Rows whose time equals -2000 ms are also left out.
        qb.where(NGGCommentDao.Properties.TalkId.eq(talkId));
        qb.where(NGGCommentDao.Properties.Sender.eq(talkCode));
        qb.where(NGGCommentDao.Properties.SourceType.eq(OldComment.SOURCE_TYPE_POST));
        qb.where(NGGCommentDao.Properties.PostId.eq(postId));
        qb.where(NGGCommentDao.Properties.Delete.notEq(true));
        qb.where(NGGCommentDao.Properties.Time.notEq(new Date(-2000).getTime()));
        // With maxCommentId true the query fetches comments newer than id, and with false it
        // fetches older ones. Either way the results come back newest first.
        if (id != null) {
            if (maxCommentId) {
                qb.where(NGGCommentDao.Properties.CommentId.gt(id));
            } else {
                qb.where(NGGCommentDao.Properties.CommentId.lt(id));
            }
        }
        qb.orderDesc(NGGCommentDao.Properties.CommentId, NGGCommentDao.Properties.Time);
        return qb.list();
    }

    public NGGCommentHandle(@Nonnull DatabaseManager mDatabaseManager) {
        this.mDatabaseManager = mDatabaseManager;
    }

    @Nullable
    public NGGComment getTalkComment(@Nonnull String talkId, int commentId) {
        return mDatabaseManager.getTalkCommentByTalkIdAndCommentId(talkId, commentId);
    }

    @Nullable
    public NGGComment getPostComment(@Nonnull String talkId, int commentId, long postId) {
        return mDatabaseManager.getPostComment(talkId, commentId, postId);
    }

    @Nullable
    public List<NGGComment> insertOrUpdateTx(@Nonnull List<OldComment> comments) {
        return insertOrUpdateTx(comments, true);
    }

    @Nullable
    public List<NGGComment> insertOrUpdateTx(@Nonnull List<OldComment> comments, boolean insert) {
        // An empty list returns null rather than an empty list.
        if (comments.size() == 0) return null;

        // The map only collects the keys for the query. Comments without talkId or commentId get
        // no key and are skipped again in the loop below.
        Map<String, OldComment> mappedComments = new HashMap<String, OldComment>();
        for (OldComment oldComment : comments) {
            if (!TextUtils.isEmpty(oldComment.talkId) && oldComment.commentId != null) {
                // The key is plain concatenation, so talkId "t" and commentId 7 give "t7";
                // insertWithDto stores the same form as commentKey.
                mappedComments.put(oldComment.talkId + oldComment.commentId, oldComment);
            }
        }

        List<NGGComment> existComments = mDatabaseManager.getDaoSessionReadable()
                .getNGGCommentDao().queryBuilder()
                .where(NGGCommentDao.Properties.CommentKey.in(mappedComments.keySet())).list();
        Map<String, NGGComment> mappedCommentIds = new HashMap<String, NGGComment>();
        for (NGGComment comment : existComments) {
            mappedCommentIds.put(comment.getCommentKey(), comment);
        }

        List<NGGComment> insertedComments = new ArrayList<>();
        for (OldComment comment : comments) {
            if (TextUtils.isEmpty(comment.talkId) || comment.commentId == null) continue;

            NGGComment cached = mappedCommentIds.get(comment.talkId + comment.commentId);
            // A cached row that is still sending or failed is not refreshed; a fresh entity is
            // built from the server copy instead.
            if (cached == null || cached.isSending() || cached.isError()) {
                insertedComments.add(NGGCommentHandle.this.insertWithDto(comment));
            } else {
                insertedComments.add(NGGCommentHandle.this.updateWithDto(cached, comment));
            }
        }

        // With insert false the entities are built and returned but not written, so the caller
        // owns saving them.
        if (insert) {
            mDatabaseManager.getDaoSessionWritable().getNGGCommentDao()
                    .insertOrReplaceInTx(insertedComments);
        }
        return insertedComments;

    }

    private NGGComment insertWithDto(@Nonnull OldComment oldComment) {
        NGGComment comment = new NGGComment();
        comment.setCommentKey(oldComment.talkId + oldComment.commentId);
        if (oldComment.commentType != null) {
            comment.setCommentType(oldComment.commentType);
        }
        if (oldComment.sourceType != null) {
            comment.setSourceType(oldComment.sourceType);
        }
        // postId and commentPostKey are only set for post comments with a positive postId. The
        // commentPostKey is built as talkId + postId, so talkId "t" and postId 3 give "t3".
        if (oldComment.sourceType != null
                &&  oldComment.sourceType == OldComment.SOURCE_TYPE_POST
                &&  oldComment.postId != null
                &&  oldComment.postId > 0) {
            comment.setPostId((long) oldComment.postId);
            comment.setCommentPostKey(oldComment.talkId + String.valueOf(oldComment.postId));
        }
        comment.setTalkId(oldComment.talkId);
        comment.setCommentId(oldComment.commentId);
        return convertDtoToNGGComment(comment, oldComment);
    }

    private NGGComment updateWithDto(@Nonnull NGGComment comment, @Nonnull OldComment oldComment) {
        // The cached row is refreshed only when both commentId and talkId agree with the incoming
        // comment. Otherwise it is returned unchanged.
        if (comment.getCommentId() == oldComment.commentId
                && comment.getTalkId().equals(oldComment.talkId)) {
            return convertDtoToNGGComment(comment, oldComment);
        }
        return comment;
    }

    @Nonnull
    private NGGComment convertDtoToNGGComment(@Nonnull NGGComment comment,
                                              @Nonnull OldComment oldComment) {
        try {
            // If serialization fails, the stack trace is printed and the body keeps its previous
            // value.
            String bodyString = sObjectMapper.writeValueAsString(oldComment.body);
            if (bodyString != null) {
                comment.setBody(bodyString);
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        if (oldComment.time != null) {
            // Incoming time is in seconds, so 1500 becomes a Date at 1,500,000 ms.
            comment.setTime(new Date(oldComment.time * 1000L));
        }
        if (oldComment.delete != null) {
            comment.setDelete(oldComment.delete);
        }
        // Sender is only written when one is supplied and it differs from the stored sender. A
        // null sender never clears an existing one.
        if (oldComment.sender != null
                && (comment.getSender() == null || !comment.getSender().equals(oldComment.sender))) {
            comment.setSender(oldComment.sender);
        }
        return comment;
    }
}
