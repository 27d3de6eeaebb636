/*
 * A greenDAO entity for a single chat post that also implements Parcelable and Comparable. The
 * post's content is stored as a JSON string in body; getBodyList parses it into BodyDto elements
 * and caches them, and most accessors (thumbnail, news, video, comment, text) scan that list for
 * the first element of a given type. The talk, sender and open-graph rows are to-one relations
 * that need a DaoSession, set through __setDaoSession or taken from BaseModelHandler by the
 * *SafeWay helpers. A post of type 5 points to another post through a BodyType7 element, and
 * getRootPost resolves it so that RT-aware methods can read the root's media and counts. convert
 * builds an unsaved instance from an API Post.
 */
package jp.ixsavel.dao;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.models.Tweet;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import jp.ixsavel.R;
import jp.ixsavel.data.model.post.BasePostBody;
import jp.ixsavel.data.model.post.Post;
import jp.ixsavel.data.model.post.TextPostBody;
import jp.ixsavel.data.model.post.UrlPostBody;
import jp.ixsavel.manager.TweetCacheManager;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.reset.model.entities.cache.NGGPostHandle;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.utils.Base64Util;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.utils.JsonUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.utils.TwitterUtil;
import jp.ixsavel.utils.UrlUtil;
import jp.ixsavel.utils.UserUtil;

import org.json.JSONException;

public class NGGPost implements Comparable<NGGPost>, Parcelable {
    /**
     * Sentinel epoch-millisecond value written into time by setError; isError recognises a failed
     * post by this exact value.
     */
    public static final long ERROR = -1000;
    /**
     * Sentinel time value written by setSending; isSending and getBodyList treat a post whose time
     * equals it as still being sent.
     */
    public static final long SENDING = -2000;
    public static final int MINI_LAST_POST_ID = 1;

    private int postType;
    /**
     * JSON text of the body elements; getBodyList parses it, and convert fills it by serialising
     * the API body with Gson.
     */
    private String body;
    private Long good;
    private Long rtCount;
    private Long commentCount;
    private java.util.Date time;
    private String localId;
    private Boolean delete;
    private java.util.Date creationDate;
    /**
     * Primary key used by the DAO load calls; convert builds it by joining talkId and postId as
     * strings, and getRootPost loads by the same joined form.
     */
    private String postKey;
    private long postId;
    private String talkId;
    private String sender;
    /**
     * Used for active entity operations.
     */
    private transient NGGPostDao myDao;
    private NGGUser postSender;
    /**
     * The key that postSender was last loaded for; getPostSender reloads when this no longer
     * matches sender.
     */
    private String postSender__resolvedKey;
    private NGGOpenGraph postOpenGraph;
    private String postOpenGraph__resolvedKey;
    private NGGTalk postTalk;
    private String postTalk__resolvedKey;

    /**
     * Set by updateWathInfoNoSave when a count rises; it is carried through the parcel but not
     * written to the database by any code shown.
     */
    private boolean mShouldUpdate = false;
    /**
     * -1 means the day key has not been computed yet; getYearMonthDay fills it once and then keeps
     * it.
     */
    private int mYearMonthDay = -1;

    @Nullable
    private String talkCode;

    private Boolean twitterFlag;

    /**
     * Base64 of the first URL in the body; it is the key for the open-graph relation and, for
     * Twitter posts, the source of the tweet URL and id.
     */
    private String urlBase64;

    @Nullable
    private Tweet mTweet;
    
    @Nullable
    private List<BodyDto.BaseBodyType> mBodyDtoList;

    /**
     * Local counter only; it is set by callers and kept across parcelling, with no database column
     * in the constructor.
     */
    private int mClappedCount = 0;

    // KEEP FIELDS - put your custom fields here

    // KEEP FIELDS END

    private transient DaoSession daoSession;

    /**
     * Empty constructor, used by convert and by code that fills fields through setters.
     */
    public NGGPost() {
    }

    /**
     * Full constructor that sets every persisted column in one step; no session is attached, so
     * relation getters throw until __setDaoSession is called.
     */
    public NGGPost(int postType, String body, Long good, Long rtCount, Long commentCount, Date time, String localId, Boolean delete, Date creationDate, Boolean twitterFlag, String talkCode, String postKey, long postId, String talkId, String sender, String urlBase64) {
        this.postType = postType;
        this.body = body;
        this.good = good;
        this.rtCount = rtCount;
        this.commentCount = commentCount;
        this.time = time;
        this.localId = localId;
        this.delete = delete;
        this.creationDate = creationDate;
        this.twitterFlag = twitterFlag;
        this.talkCode = talkCode;
        this.postKey = postKey;
        this.postId = postId;
        this.talkId = talkId;
        this.sender = sender;
        this.urlBase64 = urlBase64;
    }

    /**
     * Creates a post that holds only its primary key, with every other field left at its default.
     */
    public NGGPost(String postKey) {
        this.postKey = postKey;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh then throw DaoException.
        myDao = daoSession != null ? daoSession.getNGGPostDao() : null;
    }

    public int getPostType() {
        return postType;
    }

    public void setPostType(int postType) {
        this.postType = postType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Long getGood() {
        return good;
    }

    public void setGood(Long good) {
        this.good = good;
    }

    public Long getRtCount() {
        return rtCount;
    }

    public void setRtCount(Long rtCount) {
        this.rtCount = rtCount;
    }

    public Long getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(Long commentCount) {
        this.commentCount = commentCount;
    }

    public java.util.Date getTime() {
        return time;
    }

    public void setTime(java.util.Date time) {
        this.time = time;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }

    public java.util.Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(java.util.Date creationDate) {
        this.creationDate = creationDate;
    }

    public Boolean getTwitterFlag() {
        return twitterFlag;
    }

    public void setTwitterFlag(Boolean twitterFlag) {
        this.twitterFlag = twitterFlag;
    }

    public String getTalkCode() {
        return talkCode;
    }

    public void setTalkCode(String talkCode) {
        this.talkCode = talkCode;
    }

    public String getPostKey() {
        return postKey;
    }

    public void setPostKey(String postKey) {
        this.postKey = postKey;
    }

    public long getPostId() {
        return postId;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

    public String getTalkId() {
        return talkId;
    }

    public void setTalkId(String talkId) {
        this.talkId = talkId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getUrlBase64() {
        return urlBase64;
    }

    public void setUrlBase64(String urlBase64) {
        this.urlBase64 = urlBase64;
    }

    /** To-one relationship, resolved on first access. */
    public NGGTalk getPostTalk() {
        // Reloads when nothing has been resolved yet or talkId has changed since the last load;
        // otherwise the cached NGGTalk is returned without a query.
        String __key = this.talkId;
        if (postTalk__resolvedKey == null || postTalk__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NGGTalkDao targetDao = daoSession.getNGGTalkDao();
            NGGTalk postTalkNew = targetDao.load(__key);
            // Sets the entity and its key together under the lock, so a concurrent reader does not
            // see a new talk paired with an old key.
            synchronized (this) {
                postTalk = postTalkNew;
            	postTalk__resolvedKey = __key;
            }
        }
        return postTalk;
    }

    public void setPostTalk(NGGTalk postTalk) {
        // talkId is non-null in the schema, so clearing this relation is rejected instead of
        // leaving talkId null.
        if (postTalk == null) {
            throw new DaoException("To-one property 'talkId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.postTalk = postTalk;
            talkId = postTalk.getTalkId();
            postTalk__resolvedKey = talkId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public NGGUser getPostSender() {
        String __key = this.sender;
        if (postSender__resolvedKey == null || postSender__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NGGUserDao targetDao = daoSession.getNGGUserDao();
            NGGUser postSenderNew = targetDao.load(__key);
            synchronized (this) {
                postSender = postSenderNew;
            	postSender__resolvedKey = __key;
            }
        }
        return postSender;
    }

    public void setPostSender(NGGUser postSender) {
        synchronized (this) {
            this.postSender = postSender;
            // Unlike the talk relation, the sender may be cleared; passing null sets sender and
            // the resolved key to null.
            sender = postSender == null ? null : postSender.getUserId();
            postSender__resolvedKey = sender;
        }
    }

    /** To-one relationship, resolved on first access. */
    public NGGOpenGraph getPostOpenGraph() {
        String __key = this.urlBase64;
        if (postOpenGraph__resolvedKey == null || postOpenGraph__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NGGOpenGraphDao targetDao = daoSession.getNGGOpenGraphDao();
            NGGOpenGraph postOpenGraphNew = targetDao.load(__key);
            synchronized (this) {
                postOpenGraph = postOpenGraphNew;
            	postOpenGraph__resolvedKey = __key;
            }
        }
        return postOpenGraph;
    }

    public void setPostOpenGraph(NGGOpenGraph postOpenGraph) {
        synchronized (this) {
            this.postOpenGraph = postOpenGraph;
            // Keeps urlBase64 in step with the attached open-graph row, so getTweetId and
            // getTweetUrl read the new value.
            urlBase64 = postOpenGraph == null ? null : postOpenGraph.getUrlBase64();
            postOpenGraph__resolvedKey = urlBase64;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    @Nullable
    public NGGOpenGraph getPostOpenGraphSafeWay(){
        try{
            if(daoSession == null){
                daoSession = BaseModelHandler.getWritableDaoSession();
            }
            return getPostOpenGraph();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills urlBase64 once from the parsed body and saves it; a post that already has a value
     * returns at once, and an empty result leaves the post unchanged and unsaved.
     */
    public void updateUrlBase64(){
        try {
            if(getUrlBase64() != null){
                return;
            }
            List<BodyDto.BaseBodyType> list = getBodyList();
            if (list != null && list.size() > 0) {
                String urlBase64 = NGGPostHandle.getUrlBase64(list);
                if (!TextUtils.isEmpty(urlBase64)) {
                    setUrlBase64(urlBase64);
                    // Attaches both the session and myDao when the post was created without a
                    // session, so update() can persist the value.
                    if (daoSession == null) {
                        __setDaoSession(BaseModelHandler.getWritableDaoSession());
                    }
                    update();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Nullable
    public NGGUser getPostSenderSafeWay(){
        try{
            if(daoSession == null){
                daoSession = BaseModelHandler.getWritableDaoSession();
            }
            return getPostSender();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public NGGTalk getPostTalkSafety() {
        try {
            return daoSession != null ? getPostTalk() : getTalk();
        }catch (DaoException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * this post's talk
     * @return talk
     */
    @Nullable
    public NGGTalk getTalk(){
        try {
            DaoSession daoSession = BaseModelHandler.getWritableDaoSession();
            if(daoSession != null){
                NGGTalkDao talkDao = daoSession.getNGGTalkDao();
                if(talkDao != null) {
                    return talkDao.queryBuilder().where(
                            NGGTalkDao.Properties.TalkId.in(this.talkId)).unique();
                }
            }
        }catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public List<BodyDto.BaseBodyType> getBodyList() {
        // Posts in the error or sending state are re-parsed on every call, so a changed body is
        // seen while a send is pending; other posts parse once, and a later setBody is not
        // reflected in the cached list. On a JSONException the previous cache, null on the first
        // call, is returned.
        if(mBodyDtoList == null || isError() || isSending()){
            try {
                mBodyDtoList = JsonUtil.postBodyMapper(body);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mBodyDtoList;
    }

    /**
     * Counts only move upward and nothing is saved. Example: good stored as 5 and an incoming 3
     * leaves 5; an incoming 8 stores 8 and sets mShouldUpdate.
     */
    public void updateWathInfoNoSave(@Nonnull Integer good, @Nonnull Integer rtCount) {
        if (this.good == null || this.good < good) {
            this.good = (long) good;
            mShouldUpdate = true;
        }
        if (this.rtCount == null || this.rtCount < rtCount) {
            this.rtCount = (long) rtCount;
            mShouldUpdate = true;
        }
    }

    /**
     * For a type 4 post, returns the commentId of the first BodyType4 element; every other case
     * gives 0.
     */
    public long getCommentId(){
        if (postType == 4) {
            List<BodyDto.BaseBodyType> list = getBodyList();
            if (list != null) {
                for (BodyDto.BaseBodyType base : list) {
                    if (base instanceof BodyDto.BodyType4) {
                        return ((BodyDto.BodyType4) base).commentId;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * The comment key is talkId followed by the comment id as text, e.g. talkId "t1" and id 42
     * give "t142". A detached post, or a comment id of 0 or less, yields null.
     */
    public NGGComment getComment(){
        if (postType == 4) {
            long commentId = getCommentId();
            if(commentId > 0){
                return (daoSession != null) ? daoSession.getNGGCommentDao().queryBuilder().
                        where(NGGCommentDao.Properties.CommentKey.eq(talkId + commentId)).unique()
                        : null;
            }
        }
        return null;
    }

    /***
     * 最新の投稿内容 カスタムコメントのトークリスト用
     */
    public Spannable getLatestPost(Context context, boolean removeInnerLink){
        // Retalk branch: a root post with text and a named sender produces the sender name, a
        // colon and the root text, led by a retalk icon. Any case that fails a check inside this
        // branch falls through to EMPTY.
        if(postType == 5){
            NGGPost post = getRootPost();
            if(post != null) {
                String text = post.getBody();
                if (!TextUtils.isEmpty(text)) {
                    SpannableStringBuilder spannableStringBuilder = SpannableUtil.getPostString(text, false, removeInnerLink);
                    NGGUser nggUser = post.getPostSenderSafeWay();
                    if (nggUser != null && nggUser.getName() != null) {
                        // With name "Ann" and text "hi", the builder now holds "Ann:hi".
                        spannableStringBuilder.insert(0, String.format("%s:", nggUser.getName()));
                        Drawable d = ContextCompat.getDrawable(context, R.drawable.vector_retalk);
                        // The top edge is offset by 4 pixels, which moves the icon down relative
                        // to its intrinsic box.
                        d.setBounds(0, 4, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                        ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
                        // Two spaces are inserted; the image span covers only index 0, and the
                        // second space separates the icon from the name, giving the icon, a space
                        // and then "Ann:hi".
                        spannableStringBuilder.insert(0, "  ");
                        spannableStringBuilder.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return spannableStringBuilder;
                    }
                }
            }
        }else if(postType < 100){
            // Ordinary posts below type 100 are formatted from the raw body; types 100 and above
            // fall through to EMPTY.
            return SpannableUtil.getPostString(body, true, removeInnerLink);
        }
        return SpannableUtil.EMPTY;
    }

    /**
     * Text used when a post is commented on; retalk posts and types 100 and above yield an empty
     * spannable.
     */
    public Spannable getBodyInfoForPostComment(){
        if(postType == 5){
            return SpannableUtil.EMPTY;
        } else if(postType < 100){
            return SpannableUtil.getPostString(body, true, false);
        } else {
            return SpannableUtil.EMPTY;
        }
    }

    /**
     * Only an attached retalk post whose body is exactly one BodyType7 element can resolve;
     * everything else gives null. The first attempt loads by the joined key, e.g. talkId "t1" and
     * postId 12 give "t112", the same form that convert writes.
     */
    public NGGPost getRootPost(){
        if (postType == 5 && daoSession != null) {
            List<BodyDto.BaseBodyType> list = getBodyList();
            if(list != null && list.size() == 1){
                BodyDto.BaseBodyType base = list.get(0);
                if(base instanceof BodyDto.BodyType7) {
                    BodyDto.BodyType7 bodyType7 = (BodyDto.BodyType7) base;
                    NGGPost post = daoSession.getNGGPostDao().load(bodyType7.talkId + bodyType7.postId);
                    if(post != null){
                        return post;
                    } else {
                        // When the key lookup misses, rows with the same postId are scanned, and
                        // the first whose talkId or talkCode equals the referenced talk id is
                        // taken.
                        QueryBuilder<NGGPost> queryBuilder = daoSession.getNGGPostDao().queryBuilder();
                        queryBuilder.where(NGGPostDao.Properties.PostId.eq(bodyType7.postId));
                        List<NGGPost> posts = queryBuilder.list();
                        
                        for (NGGPost p : posts) {
                            if(p.talkId.equals(bodyType7.talkId) || (p.talkCode != null && p.talkCode.equals(bodyType7.talkId))){
                                return p;
                            }
                        }

                        // This second query runs only when no row with that postId was found;
                        // conditions added to a greenDAO QueryBuilder are combined with those
                        // already on it.
                        if(posts.size() == 0){
                            queryBuilder.where(NGGPostDao.Properties.TalkCode.eq(bodyType7.talkId));
                            posts = queryBuilder.list();
                            for (NGGPost p : posts) {
                                if(p.postId == bodyType7.postId){
                                    return p;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Types 7 and 3 count as image posts; a retalk follows its root, so the result reflects the
     * root post's type.
     */
    public boolean isImagePostWithRTPost(){
        if(postType == 7 || postType == 3) {
            return true;
        } else if (postType == 5) {
            NGGPost rootPost = getRootPost();
            return rootPost != null && rootPost.isImagePostWithRTPost();
        }
        return false;
    }

    /**
     * Types 8 and 6 count as video posts; a retalk is judged by its root post, while isVideoPost
     * below looks only at this post's own type.
     */
    public boolean isVideoPostWithRTPost() {
        if(postType == 8 || postType == 6){
            return true;
        } else if (postType == 5) {
            NGGPost rootPost = getRootPost();
            return rootPost != null && rootPost.isVideoPostWithRTPost();
        }
        return false;
    }

    public boolean isVideoPost(){
        return postType == 8 || postType == 6;
    }

    public boolean isRTPost() {
        return postType == 5;
    }

    public boolean isDeleted() {
        return delete != null && delete;
    }

    @Nullable
    public String getThumbnail() {
        // Only image and video types are scanned; the first BodyType3 gives its thumbnail and the
        // first BodyType8 gives its thumbnailUrl, whichever comes first in the list.
        if (postType == 7 || postType == 3
                || postType == 8 || postType == 6) {
            List<BodyDto.BaseBodyType> list = getBodyList();
            if (list != null) {
                for (BodyDto.BaseBodyType base : list) {
                    if (base instanceof BodyDto.BodyType3) {
                        return ((BodyDto.BodyType3) base).thumbnail;
                    } else if(base instanceof BodyDto.BodyType8) {
                        return ((BodyDto.BodyType8) base).thumbnailUrl;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    public String getImage() {
        // Same scan as getThumbnail, except that a BodyType3 gives its full image; a BodyType8
        // still gives its thumbnailUrl.
        if (postType == 7 || postType == 3
                || postType == 8 || postType == 6) {
            List<BodyDto.BaseBodyType> list = getBodyList();
            if (list != null) {
                for (BodyDto.BaseBodyType base : getBodyList()) {
                    if (base instanceof BodyDto.BodyType3) {
                        return ((BodyDto.BodyType3) base).image;
                    } else if(base instanceof BodyDto.BodyType8) {
                        return ((BodyDto.BodyType8) base).thumbnailUrl;
                    }
                }
            }
        }
        return null;
    }

    public boolean isStamp() {
        return postType == 2;
    }

    public boolean isNews(){
        return postType == 9;
    }

    public boolean isCommentPost() {
        return postType == 4;
    }

    public boolean isSharedOpenGraphPost(){
        // Twitter posts never count as shared open-graph posts, even when the body holds a
        // BodyType10 element.
        if(isTwitterPost()){
            return false;
        }
        List<BodyDto.BaseBodyType> list = getBodyList();
        if(list == null){
            return false;
        }
        for(BodyDto.BaseBodyType ogpBodyType:list){
            if(ogpBodyType instanceof BodyDto.BodyType10){
                return true;
            }
        }
        return false;
    }

    @Nullable
    public String getNewsImage(){
        // Reads the image of the first BodyType9 element of a type 9 post; any other type, or no
        // such element, gives null.
        if(isNews()){
            List<BodyDto.BaseBodyType> list = getBodyList();
            if(list != null) {
                for (BodyDto.BaseBodyType newsBodyType : list) {
                    if (newsBodyType instanceof BodyDto.BodyType9) {
                        return ((BodyDto.BodyType9) newsBodyType).image;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    public String getNewsTitle(){
        // Like getNewsImage, it takes the title of the first BodyType9 element.
        if(isNews()){
            List<BodyDto.BaseBodyType> list = getBodyList();
            if(list != null) {
                for (BodyDto.BaseBodyType newsBodyType : list) {
                    if (newsBodyType instanceof BodyDto.BodyType9) {
                        return ((BodyDto.BodyType9) newsBodyType).title;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    public String getNewsUrl(){
        // Like getNewsImage, it takes the url of the first BodyType9 element.
        if(isNews()){
            if(getBodyList() != null) {
                for (BodyDto.BaseBodyType newsBodyType : getBodyList()) {
                    if (newsBodyType instanceof BodyDto.BodyType9) {
                        return ((BodyDto.BodyType9) newsBodyType).url;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    public String getVideoUrl() {
        // Only a BodyType8 element supplies a video URL, its HLS movie URL; image-only bodies give
        // null.
        if (postType == 7 || postType == 3
                || postType == 8 || postType == 6) {
            List<BodyDto.BaseBodyType> list = getBodyList();
            if (list != null) {
                for (BodyDto.BaseBodyType base : list) {
                    if (base instanceof BodyDto.BodyType8) {
                        return ((BodyDto.BodyType8) base).movieUrlHls;
                    }
                }
            }
        }
        return null;
    }

    /***
     * only for system message
     * if your person delete,this person is null
     * @return user list for system message
     */
    @Nullable
    public List<NGGUser> getSystemMessageUserList(){
        // Applies only to types 101 and 102. Each body element is cast to BodyType6, so every
        // element must be that type; users missing from the local table are simply absent from the
        // returned list. A detached post or an empty id list gives null.
        if(postType == 101 || postType == 102){
            List<String> list = new ArrayList<>();
            for (BodyDto.BaseBodyType b : getBodyList()) {
                BodyDto.BodyType6 bodyType6 = (BodyDto.BodyType6) b;
                list.add(bodyType6.userId);
            }
            if(list.size() > 0 && daoSession != null) {
                return daoSession.getNGGUserDao().queryBuilder().where(NGGUserDao.Properties.UserId.in(list)).list();
            }
        }
        return null;
    }

    /***
     * 一般用のサムネイル
     * @return サムネイル
     */
    @Nullable
    public String getThumbnailWithRTPost() {
        // A retalk shows its root post's thumbnail, or null when the root cannot be resolved;
        // other posts use their own thumbnail.
        if (postType == 5) {
            NGGPost rootPost = getRootPost();
            return rootPost != null ? rootPost.getThumbnail() : null;
            
        }
        return getThumbnail();
    }

    public boolean isError() {
        // The error state lives in the time field, so setError and setSending replace the post's
        // real timestamp with a sentinel value.
        return time != null && time.getTime() == ERROR;
    }

    public boolean isSending() {
        return time != null && time.getTime() == SENDING;
    }

    public void setError(){
        setTime(new Date(ERROR));
    }

    public void setSending() {
        setTime(new Date(SENDING));
    }

    /**
     * Like update(), but any exception, including a detached entity, is printed and ignored, so
     * the caller cannot tell whether the row was saved.
     */
    public void safeUpdate() {
        try {
            update();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only types 1, 3, 4, 7, 8, 9 and 10 are sharable; retalks, stamps, type 6 and system types
     * are not.
     */
    public boolean isSharable() {
        return postType == 1
                || postType == 4
                || postType == 3
                || postType == 7
                || postType == 8
                || postType == 9
                || postType == 10;
    }

    /**
     * 投稿本文のテキスト
     * @return 文字列
     */
    public String getPostText() {
        // The root post is looked up even when the body has no retalk element; a body that fails
        // to parse gives an empty string.
        List<BodyDto.BaseBodyType> body = getBodyList();
        NGGPost rootPost = getRootPost();
        if (body != null) {
            return getPostText(body, rootPost);
        }
        return "";
    }

    /**
     * Joins the text pieces with no separator: BodyType1 text, the BodyType1 texts of the root
     * post for a BodyType7 element, and BodyType9 titles. Example: a body of text "a" and a news
     * element titled "b" gives "ab". Other element types add nothing.
     */
    private String getPostText(@NonNull List<BodyDto.BaseBodyType> body, @Nullable NGGPost rootPost) {
        StringBuilder text = new StringBuilder();
        for (BodyDto.BaseBodyType postBody : body) {
            if (postBody instanceof BodyDto.BodyType1){
                text.append(((BodyDto.BodyType1) postBody).text);
            } else if(postBody instanceof BodyDto.BodyType7 && rootPost != null) {
                List<BodyDto.BaseBodyType> rootBodyList = rootPost.getBodyList();
                for (BodyDto.BaseBodyType rootPostBody : rootBodyList) {
                    if (rootPostBody instanceof  BodyDto.BodyType1) {
                        text.append(((BodyDto.BodyType1) rootPostBody).text);
                    }
                }
            } else if(postBody instanceof BodyDto.BodyType9){
                text.append(((BodyDto.BodyType9) postBody).title);
            }
        }
        return text.toString();
    }

    public boolean isOwnerPost(@NonNull Context context) {
        // A post with no sender is treated as not owned, and the comparison uses the stored login
        // user id.
        if (getSender() == null) return false;
        return getSender().equals(UserUtil.loadLoginUserId(context));
    }

    public boolean isTwitterPost(){
        // A null flag, as set by convert when no URL was found, counts as not a Twitter post.
        return getTwitterFlag() != null && getTwitterFlag();
    }

    @Nullable
    public Tweet getTweet(){
        // Tweets come from TweetCacheManager and are cached here; a lookup that returns null is
        // tried again on the next call. A tweet id of 0, meaning no Twitter URL, skips the lookup.
        if(mTweet == null){
            long tweetId = getTweetId();
            if(tweetId > 0) {
                mTweet = TweetCacheManager.getInstance().getTweet(tweetId);
            }
        }
        return mTweet;
    }

    public void setTweet(Tweet tweet){
        mTweet = tweet;
    }

    public long getTweetId(){
        // The tweet id is parsed from the decoded URL, so it depends on urlBase64 holding the
        // tweet's own link.
        if(isTwitterPost() && !TextUtils.isEmpty(getUrlBase64())){
            return TwitterUtil.getTweetId(Base64Util.decode(getUrlBase64()));
        }
        return 0;
    }

    @Nullable
    public String getTweetUrl() {
        if(isTwitterPost() && !TextUtils.isEmpty(getUrlBase64())) {
            return Base64Util.decode(getUrlBase64());
        }
        return null;
    }

    public int getYearMonthDay(){
        // Computed once from time and cached, so a later setTime, setError or setSending does not
        // change the returned value.
        if(mYearMonthDay == -1 && getTime() != null){
            mYearMonthDay = DateParseUtil.getYearMonthDay(getTime().getTime());
        }
        return mYearMonthDay;
    }

    public Long fetchGood() {
        // For a retalk the larger of its own count and the root's count is returned. Example: own
        // 3 and root 10 give 10. A null own count takes the root's value, even if that is also
        // null; a null root count leaves the own value.
        if (isRTPost()) {
            NGGPost rootPost = getRootPost();
            if(rootPost != null){
                if(getGood() == null){
                    return rootPost.getGood();
                }
                if(rootPost.getGood() != null){
                    return (rootPost.getGood() > getGood()) ? rootPost.getGood() : getGood();
                }
            }
        }
        return getGood();
    }

    public Long fetchRtCount() {
        // Same rule as fetchGood, applied to the retalk count.
        if (isRTPost()) {
            NGGPost rootPost = getRootPost();
            if(rootPost != null){
                if(getRtCount() == null){
                    return rootPost.getRtCount();
                }
                if(rootPost.getRtCount() != null){
                    return (rootPost.getRtCount() > getRtCount()) ? rootPost.getRtCount() : getRtCount();
                }
            }
        }
        return getRtCount();
    }

    public Long fetchCommentCount(){
        // Same rule as fetchGood, applied to the comment count.
        if (isRTPost()) {
            NGGPost rootPost = getRootPost();
            if(rootPost != null){
                if(getCommentCount() == null){
                    return rootPost.getCommentCount();
                }
                if(rootPost.getCommentCount() != null){
                    return (rootPost.getCommentCount() > getCommentCount()) ? rootPost.getCommentCount() : getCommentCount();
                }
            }
        }
        return getCommentCount();
    }

    public void setClappedCount(int clappedCount) {
        mClappedCount = clappedCount;
    }

    public void incrementClappedCount(){
        ++mClappedCount;
    }

    public int getClappedCount() {
        return mClappedCount;
    }

    // KEEP METHODS END

    public static NGGPost convert(@NonNull Post post, String talkCode) {
        NGGPost nggPost = new NGGPost();
        nggPost.setPostKey(post.talkId + post.postId);
        nggPost.setTalkId(post.talkId);
        nggPost.setTalkCode(talkCode);
        nggPost.setPostId((int) (long) post.postId);
        // The body list is serialised back to JSON so that getBodyList can parse it later into
        // BodyDto elements.
        nggPost.setBody(new com.google.gson.Gson().toJson(post.body));
        if(post.postType != null) {
            nggPost.setPostType(post.postType);
        }
        if (post.good != null) {
            // On a new instance the stored counts are null, so the API values are copied whenever
            // they are present.
            if (nggPost.getGood() == null || nggPost.getGood() < post.good) {
                nggPost.setGood((long) post.good);
            }
        }
        if (nggPost.getRtCount() == null || nggPost.getRtCount() < post.rtCount) {
            nggPost.setRtCount((long) post.rtCount);
        }
        if (nggPost.getCommentCount() == null || nggPost.getCommentCount() < post.commentCount) {
            nggPost.setCommentCount((long) post.commentCount);
        }
        if (post.time != null) {
            nggPost.setTime(new java.util.Date(((long) post.time) * 1000));
        }
        if (post.localId != null) {
            nggPost.setLocalId(post.localId);
        }
        nggPost.setDelete(post.delete);
        if (post.sender != null) {
            if (nggPost.getSender() == null || !nggPost.getSender().equals(post.sender)) {
                nggPost.setSender(post.sender);
            }
        }

        // urlBase64 and twitterFlag are set only when the body yields a URL; otherwise both stay
        // null and the post is not treated as a Twitter post.
        String encodedBase64 = encodeUrlToBase64(post.body);
        if(!TextUtils.isEmpty(encodedBase64)){
            nggPost.setUrlBase64(encodedBase64);
            nggPost.setTwitterFlag(TwitterUtil.isTwitterUrl(Base64Util.decode(encodedBase64)));
        }

        return nggPost;
    }
    
    /**
     * An explicit UrlPostBody wins and ends the scan; otherwise the first link found in a text
     * element is used. Example: a text containing a link followed by a UrlPostBody encodes the
     * UrlPostBody's URL. An empty or null list, or one with no link, gives null.
     */
    private static String encodeUrlToBase64(List<BasePostBody> bodyList){
        if(bodyList == null || bodyList.size() == 0){
            return null;
        }
        String url = null;
        String extractUrl = null;
        for(BasePostBody basePostBody:bodyList){
            if(basePostBody instanceof UrlPostBody){
                url = ((UrlPostBody)basePostBody).url;
                break;
            } else if(basePostBody instanceof TextPostBody && TextUtils.isEmpty(extractUrl)) {
                extractUrl = UrlUtil.extractFirstLink(((TextPostBody)basePostBody).text);
            }
        }
        if(!TextUtils.isEmpty(url)){
            return Base64Util.encode(url);
        } else if(!TextUtils.isEmpty(extractUrl)) {
            return Base64Util.encode(extractUrl);
        }
        return null;
    }

    /**
     * Rebuilds posts through the private Parcel constructor below.
     */
    public static final Parcelable.Creator<NGGPost> CREATOR = new Parcelable.Creator<NGGPost>() {
        public NGGPost createFromParcel(Parcel source) {
            return new NGGPost(source);
        }

        public NGGPost[] newArray(int size) {
            return new NGGPost[size];
        }
    };

    @Override
    public String toString() {
        // Debug text that includes the full raw body JSON.
        return "ngg postType:" + postType + " body:" + body + " postId:" + postId + " talkCode:" + talkCode + " talkId:" + talkId;
    }

    @Override
    public int compareTo(NGGPost another) {
        // A null argument compares as equal. Posts with the same postId and both creation dates
        // present are ordered by creation date; all others are ordered by postId difference, e.g.
        // 12 and 10 give 2.
        if (another == null) {
            return 0;
        } else if (getPostId() == another.getPostId() && getCreationDate() != null && another.getCreationDate() != null) {
            return getCreationDate().compareTo(another.getCreationDate());
        } else {
            return (int) (getPostId() - another.getPostId());
        }
    }

    @SuppressWarnings("unchecked")
    private NGGPost(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them; a -1 time stands for
        // null.
        this.postType = in.readInt();
        this.body = in.readString();
        this.good = (Long) in.readValue(Long.class.getClassLoader());
        this.rtCount = (Long) in.readValue(Long.class.getClassLoader());
        this.commentCount = (Long) in.readValue(Long.class.getClassLoader());
        long tmpTime = in.readLong();
        this.time = tmpTime == -1 ? null : new Date(tmpTime);
        this.localId = in.readString();
        this.delete = (Boolean) in.readValue(Boolean.class.getClassLoader());
        long tmpCreationDate = in.readLong();
        this.creationDate = tmpCreationDate == -1 ? null : new Date(tmpCreationDate);
        this.postKey = in.readString();
        this.postId = in.readLong();
        this.talkId = in.readString();
        this.sender = in.readString();
        // A rebuilt post is attached to the writable session straight away, so lazy relations and
        // update() work in the receiving component.
        this.daoSession = BaseModelHandler.getWritableDaoSession();
        this.myDao = daoSession != null ? daoSession.getNGGPostDao() : null;
        this.postTalk__resolvedKey = in.readString();
        this.postSender = in.readParcelable(NGGUser.class.getClassLoader());
        this.postSender__resolvedKey = in.readString();
        this.mShouldUpdate = in.readByte() != 0;
        this.urlBase64 = in.readString();
        this.twitterFlag = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.mClappedCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Boxed counts and flags go through writeValue so that null survives; dates are written as
        // epoch millis, with -1 for null.
        dest.writeInt(this.postType);
        dest.writeString(this.body);
        dest.writeValue(this.good);
        dest.writeValue(this.rtCount);
        dest.writeValue(this.commentCount);
        dest.writeLong(time != null ? time.getTime() : -1);
        dest.writeString(this.localId);
        dest.writeValue(this.delete);
        dest.writeLong(creationDate != null ? creationDate.getTime() : -1);
        dest.writeString(this.postKey);
        dest.writeLong(this.postId);
        dest.writeString(this.talkId);
        dest.writeString(this.sender);
        dest.writeString(this.postTalk__resolvedKey);
        // The sender entity is parcelled itself, while the talk is carried only as its resolved
        // key.
        dest.writeParcelable(this.postSender, 0);
        dest.writeString(this.postSender__resolvedKey);
        dest.writeByte(this.mShouldUpdate ? (byte) 1 : (byte) 0);
        dest.writeString(this.urlBase64);
        dest.writeValue(this.twitterFlag);
        dest.writeInt(this.mClappedCount);
    }
}
