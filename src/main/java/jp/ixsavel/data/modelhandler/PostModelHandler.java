/*
 * Saves a post to the local greenDAO cache and records the talk code it belongs to. A lookup by
 * talk id and post id comes first, then a lookup by talk code and post id. A new row is created
 * only when both miss and a talk code and post id are present. Any row found or created then gets
 * its talk code set to the given value and is updated.
 */
package jp.ixsavel.data.modelhandler;

import android.content.Context;
import android.text.TextUtils;

import de.greenrobot.dao.query.QueryBuilder;

import jp.ixsavel.dao.DaoSession;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGPostDao;
import jp.ixsavel.data.model.post.Post;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;

public class PostModelHandler {
    private DaoSession mDaoSession;

    public PostModelHandler(Context context) {
        // The Context is not used. The session may be null, and cachePost then writes nothing.
        mDaoSession = BaseModelHandler.getWritableDaoSession();
    }

    public void cachePost(Post post, String talkCode) {
        if (mDaoSession == null) {
            return;
        }

        NGGPostDao postDao = mDaoSession.getNGGPostDao();

        QueryBuilder<NGGPost> queryBuilder = mDaoSession.getNGGPostDao().queryBuilder();
        queryBuilder.where(
                NGGPostDao.Properties.TalkId.eq(post.talkId),
                NGGPostDao.Properties.PostId.eq(post.postId));

        NGGPost cache = queryBuilder.unique();
        // The second lookup and the insert happen only with a non-empty talk code and a non-null
        // post id. Without them, a post that has no cached row is dropped.
        if (cache == null && !TextUtils.isEmpty(talkCode) && post.postId != null) {
            // Fall back to a separate lookup by talk code
            cache = postDao.queryBuilder().where(
                    NGGPostDao.Properties.TalkCode.eq(talkCode),
                    NGGPostDao.Properties.PostId.eq(post.postId)).unique();
            if (cache == null) {
                cache = NGGPost.convert(post, talkCode);
                postDao.insert(cache);
            }
        }

        if (cache == null) {
            return;
        }

        // Also runs on a row found by talk id, so its stored talk code is replaced with whatever
        // was passed, including an empty value.
        cache.setTalkCode(talkCode);
        postDao.update(cache);
    }
}
