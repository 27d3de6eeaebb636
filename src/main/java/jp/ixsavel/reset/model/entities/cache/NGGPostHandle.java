/*
 * Caches posts as greenDAO NGGPost rows and answers paged reads over them. Incoming OldPost lists
 * are matched to stored rows by localId. They are then merged through insertWithDto or
 * updateWithDto, and both paths end in convertDtoTONGGPost, which fills the body JSON, counters,
 * time, sender and a Base64 link. Reads select a postId window and filter by talkId, falling back
 * to talkCode when nothing matches. They can fill in talkCode on the rows returned through
 * addTalkCode. getMinusPostIdsCommaDelimited uses one such window to list the ids a page lacks in
 * the cache. NGGPostComparator orders results by postId, with sending or failed posts last.
 */
package jp.ixsavel.reset.model.entities.cache;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGPostDao;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.model.api.OldPost;
import jp.ixsavel.reset.provider.database.DatabaseManager;
import jp.ixsavel.utils.Base64Util;
import jp.ixsavel.utils.TwitterUtil;
import jp.ixsavel.utils.UrlUtil;

public class NGGPostHandle {

    /**
     * Shared Jackson mapper that serializes post bodies into the JSON string stored on each row.
     */
    private final static ObjectMapper sObjectMapper = ObjectMapperProxy.getPropertyIgnoreInstance();

    private DatabaseManager mDatabaseManager;

    /**
     * Number of post ids in one page window for getMinusPostIdsCommaDelimited.
     */
    private static final int PAGE_SIZE = 15;

    public NGGPostHandle(DatabaseManager mDatabaseManager) {
        this.mDatabaseManager = mDatabaseManager;
    }

    public void deletePost(String talkId, long postId) {
        if (TextUtils.isEmpty(talkId) || postId <= 0) return;
        // Deletes by the talkId + postId string, the same form insertWithDto stores as postKey. An
        // empty talkId or a non-positive postId does nothing.
        mDatabaseManager.getDaoSessionWritable().getNGGPostDao().deleteByKey(talkId + postId);
    }

    @Nullable
    public List<NGGPost> updateWatchInfoTx(List<OldPost> oldDtoPostList) {
        // Refreshes only counters on stored rows and never creates rows. Posts without localId,
        // posts that are not cached, and sending or failed rows are skipped.
        if (oldDtoPostList.size() == 0) return null;

        Map<String, OldPost> mappedDtoPosts = new HashMap<String, OldPost>();
        for (OldPost oldDtoPost : oldDtoPostList) {
            if (oldDtoPost.localId != null) {
                mappedDtoPosts.put(oldDtoPost.localId, oldDtoPost);
            }
        }

        List<NGGPost> existNGGPosts = mDatabaseManager.getDaoSessionReadable().getNGGPostDao()
                .queryBuilder().where(NGGPostDao.Properties.LocalId.in(mappedDtoPosts.keySet()))
                .list();
        Map<String, NGGPost> mappedNGGPosts = new HashMap<String, NGGPost>();
        for (NGGPost nggPost : existNGGPosts) {
            if (nggPost.getLocalId() != null) {
                mappedNGGPosts.put(nggPost.getLocalId(), nggPost);
            }
        }

        // 変更処理
        List<NGGPost> changed = new ArrayList<>();
        for (OldPost oldDtoPost : oldDtoPostList) {
            if (oldDtoPost.localId == null) continue;
            NGGPost nggPost = mappedNGGPosts.get(oldDtoPost.localId);
            if (nggPost == null || nggPost.isSending() || nggPost.isError()) continue;

            boolean dataChanged = false;
            // 最新のデータに更新する
            if (oldDtoPost.good != null) {
                if (nggPost.getGood() == null) {
                    nggPost.setGood(oldDtoPost.good.longValue());
                    dataChanged = true;
                } else {
                    // good and rtCount only ever rise. A stored good of 5 with an incoming 3 stays
                    // 5, while an incoming 8 sets 8.
                    if (nggPost.getGood() < oldDtoPost.good) {
                        nggPost.setGood(oldDtoPost.good.longValue());
                        dataChanged = true;
                    }
                }
            }
            if (oldDtoPost.rtCount > 0) {
                if (nggPost.getRtCount() == null) {
                    nggPost.setRtCount((long) oldDtoPost.rtCount);
                    dataChanged = true;
                } else if (nggPost.getRtCount() < oldDtoPost.rtCount) {
                    nggPost.setRtCount((long) oldDtoPost.rtCount);
                    dataChanged = true;
                }
            }
            // commentCount is overwritten by any positive incoming value, even one lower than the
            // stored count.
            if (oldDtoPost.commentCount > 0) {
                nggPost.setCommentCount((long) oldDtoPost.commentCount);
                dataChanged = true;
            }

            if (dataChanged) {
                changed.add(nggPost);
            }
        }

        if (changed.size() > 0) {
            mDatabaseManager.getDaoSessionWritable().getNGGPostDao().insertOrReplaceInTx(changed);
            // Returns only the rows that changed. When none changed it returns every matched
            // stored row, which were not rewritten.
            return changed;
        }
        return existNGGPosts;
    }

    public NGGPost forceInsertOrUpdate(NGGPost post) {
        mDatabaseManager.getDaoSessionWritable().getNGGPostDao().insertOrReplace(post);
        return post;
    }

    @Nullable
    public List<NGGPost> insertOrUpdateTx(List<OldPost> oldDtoPostList) {
        return insertOrUpdateTx(oldDtoPostList, true);
    }

    @Nullable
    public List<NGGPost> insertOrUpdateTx(List<OldPost> oldDtoPostList, boolean insert) {
        if (oldDtoPostList.size() == 0) return null;

        Map<String, OldPost> mappedDtoPosts = new HashMap<String, OldPost>();
        for (OldPost oldDtoPost : oldDtoPostList) {
            // Posts without talkId or localId are left out of both the query and the merge loop.
            if (TextUtils.isEmpty(oldDtoPost.talkId) || oldDtoPost.localId == null) continue;
            mappedDtoPosts.put(oldDtoPost.localId, oldDtoPost);
        }

        List<NGGPost> existNGGPosts = mDatabaseManager.getDaoSessionReadable().getNGGPostDao()
                .queryBuilder().where(NGGPostDao.Properties.LocalId.in(mappedDtoPosts.keySet()))
                .list();
        Map<String, NGGPost> mappedNGGPosts = new HashMap<String, NGGPost>();
        for (NGGPost nggPost : existNGGPosts) {
            if (nggPost.getLocalId() != null) {
                mappedNGGPosts.put(nggPost.getLocalId(), nggPost);
            }
        }

        List<NGGPost> insertedPosts = new ArrayList<>();
        for (OldPost oldDtoPost : oldDtoPostList) {
            if (TextUtils.isEmpty(oldDtoPost.talkId) || oldDtoPost.localId == null) continue;
            NGGPost nggPost = mappedNGGPosts.get(oldDtoPost.localId);
            // A missing row, or one still sending or failed, gets a fresh entity built from the
            // server copy.
            if (nggPost == null || nggPost.isSending() || nggPost.isError()) {
                insertedPosts.add(insertWithDto(oldDtoPost));
            } else {
                insertedPosts.add(updateWithDto(nggPost, oldDtoPost));
            }
            // The pending row is deleted through its own DAO link as soon as it has been replaced,
            // before the batch save. This also happens when insert is false.
            if (nggPost != null && (nggPost.isSending() || nggPost.isError())) {
                // 更新できないため削除
                nggPost.delete();
            }
        }

        // With insert false the entities are returned unsaved, and the caller must write them.
        if (insert) {
            mDatabaseManager.getDaoSessionWritable().getNGGPostDao()
                    .insertOrReplaceInTx(insertedPosts);
        }
        return insertedPosts;

    }

    private NGGPost insertWithDto(OldPost oldDtoPost) {
        NGGPost nggPost = new NGGPost();
        // Key is plain concatenation, so talkId "t1" and postId 42 give "t142".
        nggPost.setPostKey(oldDtoPost.talkId + oldDtoPost.postId);
        nggPost.setTalkId(oldDtoPost.talkId);
        nggPost.setPostId(oldDtoPost.postId);
        return convertDtoTONGGPost(nggPost, oldDtoPost);
    }

    /**
     * Fills talkCode only on posts that have none. If any post already carries a different
     * non-empty talkCode, the method returns without changing anything; otherwise the filled posts
     * are updated in one transaction.
     */
    private void addTalkCode(List<NGGPost> posts, String talkCode) {
        if (posts.size() == 0) return;
        List<NGGPost> updatePosts = new ArrayList<>();
        for (NGGPost post : posts) {
            if (TextUtils.isEmpty(post.getTalkCode())) {
                updatePosts.add(post);
            } else if (!post.getTalkCode().equals(talkCode)) {
                return;
            }
        }
        if (updatePosts.size() == 0) return;

        for (NGGPost post : updatePosts) {
            post.setTalkCode(talkCode);
        }
        mDatabaseManager.getDaoSessionWritable().getNGGPostDao().updateInTx(updatePosts);
    }

    private NGGPost updateWithDto(NGGPost nggPost, OldPost oldDtoPost) {
        if (nggPost.getPostId() == oldDtoPost.postId
                && nggPost.getTalkId().equals(oldDtoPost.talkId)) {
            // postKeyが異なる場合は更新する
            String postKey = nggPost.getPostKey();
            // When the stored postKey differs from talkId + postId, the old row is deleted under
            // its old key and the key is rebuilt. The later insertOrReplace then writes the row
            // under the new key.
            if (postKey != null && !postKey.equals(oldDtoPost.talkId + oldDtoPost.postId)) {
                mDatabaseManager.getDaoSessionWritable().getNGGPostDao().deleteByKey(postKey);
                nggPost.setPostKey(oldDtoPost.talkId + oldDtoPost.postId);
            }
            return convertDtoTONGGPost(nggPost, oldDtoPost);
        }
        // A row matched by localId but belonging to a different post is returned as is, so it
        // still ends up in the caller's list.
        return nggPost;
    }

    private NGGPost convertDtoTONGGPost(NGGPost nggPost, OldPost oldDtoPost) {
        try {
            String bodyString = sObjectMapper.writeValueAsString(oldDtoPost.body);
            if (bodyString != null) {
                nggPost.setBody(bodyString);
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        if (oldDtoPost.postType != null) {
            nggPost.setPostType(oldDtoPost.postType);
        }
        // good, rtCount and commentCount only increase here, and a null stored value always takes
        // the incoming one.
        if (oldDtoPost.good != null
                && (nggPost.getGood() == null || nggPost.getGood() < oldDtoPost.good)) {
            nggPost.setGood((long) oldDtoPost.good);
        }
        if (nggPost.getRtCount() == null || nggPost.getRtCount() < oldDtoPost.rtCount) {
            nggPost.setRtCount((long) oldDtoPost.rtCount);
        }
        if (nggPost.getCommentCount() == null
                || nggPost.getCommentCount() < oldDtoPost.commentCount) {
            nggPost.setCommentCount((long) oldDtoPost.commentCount);
        }
        if (oldDtoPost.time != null) {
            nggPost.setTime(new Date(oldDtoPost.time * 1000L));
        }
        if (oldDtoPost.localId != null) {
            nggPost.setLocalId(oldDtoPost.localId);
        }
        // delete is copied on every merge, unlike the other optional fields.
        nggPost.setDelete(oldDtoPost.delete);
        if (oldDtoPost.sender != null
                && (nggPost.getSender() == null
                    || !nggPost.getSender().equals(oldDtoPost.sender))) {
            nggPost.setSender(oldDtoPost.sender);
        }

        // urlBase64 and twitterFlag are only set when the body yields a link, so a body without
        // one leaves the previous values in place.
        String urlBase64 = getUrlBase64(oldDtoPost.body);
        if (!TextUtils.isEmpty(urlBase64)) {
            nggPost.setUrlBase64(urlBase64);
            nggPost.setTwitterFlag(
                    TwitterUtil.isTwitterUrl(Base64Util.decode(urlBase64))
            );
        }

        return nggPost;
    }

    /**
     * A url from a BodyType10 entry takes priority over a link found in text. Given [text
     * containing link L, BodyType10 with url U], the result is the Base64 of U. Scanning stops at
     * the first BodyType10 with an empty url, and in that case only a link from text seen earlier
     * can be returned. Only the first text entry that yields a link counts, while a later
     * BodyType10 replaces an earlier one.
     */
    public static String getUrlBase64(List<BodyDto.BaseBodyType> bodies) {
        if (bodies == null || bodies.size() == 0) return null;

        String bodyUrl = null;
        String foundUrl = null;
        for (BodyDto.BaseBodyType body : bodies) {
            if (body instanceof BodyDto.BodyType10) {
                bodyUrl = ((BodyDto.BodyType10) body).url;
                if (TextUtils.isEmpty(bodyUrl)) {
                    break;
                }
            } else if (body instanceof BodyDto.BodyType1 && TextUtils.isEmpty(foundUrl)) {
                foundUrl = UrlUtil.extractFirstLink(((BodyDto.BodyType1) body).text);
            }
        }
        if (!TextUtils.isEmpty(bodyUrl)) {
            return Base64Util.encode(bodyUrl);
        }
        if (!TextUtils.isEmpty(foundUrl)) {
            return Base64Util.encode(foundUrl);
        }
        return null;
    }

    // キャッシュに無いpostIdをカンマ区切りで返す
    public String getMinusPostIdsCommaDelimited(String talkId, Integer maxOrMinPostId,
                                              boolean maxPostId) {
        // The lookup passes desc true, so deleted rows count as cached. The rows come back in
        // ascending postId order, which lets the queue below be matched against an increasing
        // counter.
        List<NGGPost> cachedPosts = this.getPosts(talkId, "", maxOrMinPostId, PAGE_SIZE, maxPostId,
                true);
        // Returns "" when the id is below PAGE_SIZE and the number of cached rows equals that id.
        // For example, id 5 with 5 rows returned needs nothing fetched.
        if (maxOrMinPostId < PAGE_SIZE
                && cachedPosts.size() != 0
                && maxOrMinPostId == cachedPosts.size()) {
            return "";
        }
        // A full page of cached rows means nothing is missing.
        if (cachedPosts.size() == PAGE_SIZE) {
            return "";
        }
        // Backward from id 40, the window is 25..39, and the start is raised to 1 when it would
        // fall to zero or below. Forward from 40, the window is 41..55, the same ids getPosts
        // queried.
        int startOffset = maxPostId ?
                maxOrMinPostId - PAGE_SIZE : maxOrMinPostId + 1;
        if (startOffset <= 0) {
            startOffset = 1;
        }
        int endOffset = maxPostId ? maxOrMinPostId : maxOrMinPostId + PAGE_SIZE + 1;

        Queue<NGGPost> queue = new ArrayDeque<NGGPost>(cachedPosts);
        StringBuilder sb = new StringBuilder();
        int i = startOffset;
        // endOffset is exclusive, so maxOrMinPostId itself is never listed going backward, while
        // maxOrMinPostId + PAGE_SIZE is included going forward.
        while (i < endOffset) {
            NGGPost cachePost = queue.peek();
            // Each cached post consumes the matching id. If rows 25, 26 and 28 are cached going
            // backward from 40, the output is "27,29,30,...,39".
            if (cachePost != null && cachePost.getPostId() == i) {
                queue.poll();
            } else {
                sb.append(",").append(i);
            }
            i++;
        }
        // Drops the leading comma added before the first id.
        return sb.length() > 0 ? sb.toString().substring(1) : "";
    }

    public List<NGGPost> getPosts(String talkId, @Nullable String talkCode, int maxOrMinPostId,
                                  int pageSize, boolean maxPostId, boolean desc) {
        // A negative page size returns an empty list without querying.
        if (pageSize < 0) return new ArrayList<>();
        QueryBuilder<NGGPost> qb = mDatabaseManager.getDaoSessionReadable().getNGGPostDao()
                .queryBuilder();
        WhereCondition lower;
        WhereCondition upper;
        // Forward reads take ids above maxOrMinPostId up to pageSize beyond it, and 0 gives
        // 1..pageSize. Backward reads take up to pageSize ids below it, never under 1, so id 10
        // with page size 15 gives 1..9.
        if (!maxPostId) {
            lower = NGGPostDao.Properties.PostId.gt(maxOrMinPostId > 0 ? maxOrMinPostId : 0);
            upper = NGGPostDao.Properties.PostId.le(maxOrMinPostId > 0
                    ? (maxOrMinPostId + pageSize) : pageSize);
        } else {
            lower = NGGPostDao.Properties.PostId
                    .ge(maxOrMinPostId - pageSize > 0 ? maxOrMinPostId - pageSize : 1);
            upper = NGGPostDao.Properties.PostId.lt(maxOrMinPostId);
        }
        qb.where(lower, upper);
        // This call always orders by ascending postId. The desc argument only decides whether
        // deleted rows are kept.
        List<NGGPost> posts = loadPosts(qb, pageSize, false, desc, false, talkId);
        if (posts.size() == 0) {
            // When nothing matches talkId, the query falls back to matching by talkCode and stamps
            // the talkId into talkCode on those rows. A fresh QueryBuilder with the same id range
            // is used for this.
            qb = mDatabaseManager.getDaoSessionReadable().getNGGPostDao().queryBuilder();
            qb.where(lower, upper);
            posts = loadPosts(qb, pageSize, false, desc, true, talkCode);
            addTalkCode(posts, talkId);
        } else if (posts.size() > 0 && !TextUtils.isEmpty(talkCode)) {
            addTalkCode(posts, talkCode);
        }
        if (posts == null) {
            posts = new ArrayList<>();
        }
        return posts;
    }

    public List<NGGPost> getLatestPosts(String talkId, String talkCode, int limit, boolean desc) {
        QueryBuilder<NGGPost> qb = mDatabaseManager.getDaoSessionReadable().getNGGPostDao()
                .queryBuilder();
        // Sorts by descending postId so the limit keeps the newest posts. The comparator then puts
        // them back in ascending order, with sending or failed posts last.
        List<NGGPost> posts = loadPosts(qb, limit, true, desc, false, talkId);
        if (posts.size() == 0) {
            qb = mDatabaseManager.getDaoSessionReadable().getNGGPostDao().queryBuilder();
            posts = loadPosts(qb, limit, true, desc, true, talkCode);
            addTalkCode(posts, talkId);
        } else if (posts.size() > 0 && !TextUtils.isEmpty(talkCode)) {
            addTalkCode(posts, talkCode);
        }
        Collections.sort(posts, new NGGPostComparator());
        return posts;
    }

    private List<NGGPost> loadPosts(QueryBuilder<NGGPost> qb, int limit, boolean maxPostId,
                                    boolean desc, boolean talkKey, String talkId) {
        // talkKey chooses whether the value is matched against the TalkCode column or the TalkId
        // column.
        qb.where(talkKey ? NGGPostDao.Properties.TalkCode.eq(talkId)
                : NGGPostDao.Properties.TalkId.eq(talkId));
        qb.limit(limit);
        if (maxPostId) {
            qb.orderDesc(NGGPostDao.Properties.PostId, NGGPostDao.Properties.CreationDate);
        } else {
            qb.orderAsc(NGGPostDao.Properties.PostId, NGGPostDao.Properties.CreationDate);
        }
        // Deleted rows are filtered out only when desc is false. Delete is compared with 0 because
        // the flag is stored as an integer column.
        if (!desc) {
            qb.where(NGGPostDao.Properties.Delete.eq(0));
        }
        return qb.list();
    }

    public List<NGGPost> getErrorOrSendingPosts(String talkId) {
        QueryBuilder<NGGPost> qb = mDatabaseManager.getDaoSessionReadable().getNGGPostDao()
                .queryBuilder();
        qb.where(NGGPostDao.Properties.TalkId.eq(talkId));
        // Selects this talk's rows whose postId is Integer.MAX_VALUE. Since all of them share that
        // id, the comparator's creationDate order decides the final order.
        qb.where(NGGPostDao.Properties.PostId.eq(Integer.MAX_VALUE));
        qb.orderDesc(NGGPostDao.Properties.PostId, NGGPostDao.Properties.CreationDate);
        List<NGGPost> posts = qb.list();
        Collections.sort(posts, new NGGPostComparator());
        return posts;
    }

    /**
     * usage) Collections.sort(ngg_posts, new NGGPostComparator());
     */
    public static class NGGPostComparator implements Comparator<NGGPost> {

        @Override
        public int compare(NGGPost lhs, NGGPost rhs) {
            // Null or zero ids compare as equal. Sending or error posts sort after the others, the
            // oldest first. The int cast of the difference can overflow when ids are far apart.
            if (lhs == null || rhs == null || lhs.getPostId() == 0 || rhs.getPostId() == 0) {
                return 0;
            }
            if (lhs.isSending() || lhs.isError()) {
                // When both posts are sending or failed, creationDate decides. Both dates must
                // then be non-null, or compareTo throws.
                return (rhs.isSending() || rhs.isError())
                        ? lhs.getCreationDate().compareTo(rhs.getCreationDate()) : 1;
            } else if (rhs.isSending() || rhs.isError()) {
                return -1;
            }
            return (int) (lhs.getPostId() - rhs.getPostId());
        }
    }

}
