/*
 * Holds one comment row as a greenDAO entity that can also travel in an Android Parcel.
 * NGGCommentDao or the constructors fill the column fields. Once the DAO calls __setDaoSession,
 * the to-one getters load the sender user, talk and post lazily, and delete, update and refresh go
 * through the entity's own DAO. The body string is parsed into BodyDto parts on demand and cached
 * until setBody replaces it. The reply helpers read user ids from those parts to query NGGUser
 * rows. Negative marker values stored in time flag a comment as failed or still sending.
 */
package jp.ixsavel.dao;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.utils.JsonUtil;

import org.json.JSONException;

/**
 * Entity mapped to table "NGGCOMMENT".
 */
public class NGGComment implements Parcelable {

    /**
     * Marker instants stored in time instead of a real timestamp: setError stores new Date(-1000)
     * and isError checks getTime() == -1000, and SENDING works the same way with -2000.
     */
    public static final long ERROR = -1000;
    public static final long SENDING = -2000;

    /**
     * Column fields in the order of NGGCommentDao.Properties ordinals 0 to 10. body, sender and
     * talkId back NOT NULL columns, so they must be non-null before the entity is inserted or
     * updated.
     */
    private Integer sourceType;
    private Integer commentType;
    private String body;
    private Date time;
    private Boolean delete;
    private String commentKey;
    private String sender;
    private long commentId;
    private String talkId;
    private Long postId;
    private String commentPostKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient NGGCommentDao myDao;

    /**
     * Cached targets of the to-one relations. Each __resolvedKey holds the key its cached object
     * was loaded for, and the getter reloads when that key no longer matches the current
     * foreign-key field.
     */
    private NGGUser commentSender;
    private String commentSender__resolvedKey;

    private NGGTalk commentTalk;
    private String commentTalk__resolvedKey;

    private NGGPost commentPost;
    private String commentPost__resolvedKey;

    /**
     * Parsed form of body, filled lazily by getCommentBodyList; setBody clears it so the new
     * body is parsed on the next call.
     */
    private List<BodyDto.BaseBodyType> mBodyDtoList;

    public NGGComment() {
    }

    /**
     * Sets only the primary key; body, sender and talkId stay null until set.
     */
    public NGGComment(String commentKey) {
        this.commentKey = commentKey;
    }

    public NGGComment(Integer sourceType, Integer commentType, String body, Date time, Boolean delete, String commentKey, String sender, long commentId, String talkId, Long postId, String commentPostKey) {
        this.sourceType = sourceType;
        this.commentType = commentType;
        this.body = body;
        this.time = time;
        this.delete = delete;
        this.commentKey = commentKey;
        this.sender = sender;
        this.commentId = commentId;
        this.talkId = talkId;
        this.postId = postId;
        this.commentPostKey = commentPostKey;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // A null session leaves myDao null, so delete, update and refresh then throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getNGGCommentDao() : null;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public void setSourceType(Integer sourceType) {
        this.sourceType = sourceType;
    }

    public Integer getCommentType() {
        return commentType;
    }

    public void setCommentType(Integer commentType) {
        this.commentType = commentType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
        // Drops the parsed parts so getCommentBodyList parses the new text. The DAO's readEntity
        // into an existing entity also goes through here, so a refresh from the database resets
        // the cache.
        this.mBodyDtoList = null;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }

    public String getCommentKey() {
        return commentKey;
    }

    public void setCommentKey(String commentKey) {
        this.commentKey = commentKey;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public String getTalkId() {
        return talkId;
    }

    public void setTalkId(String talkId) {
        this.talkId = talkId;
    }

    public Long getPostId() {
        return postId;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }

    public String getCommentPostKey() {
        return commentPostKey;
    }

    public void setCommentPostKey(String commentPostKey) {
        this.commentPostKey = commentPostKey;
    }

    /** To-one relationship, resolved on first access. */
    public NGGUser getCommentSender() {
        String __key = this.sender;
        // The cached user is reused only while the resolved key is the same String instance as
        // sender, since != compares references. Otherwise it loads by sender, which needs an
        // attached session.
        if (commentSender__resolvedKey == null || commentSender__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NGGUserDao targetDao = daoSession.getNGGUserDao();
            // The result may be null when no NGGUser row has this id, and that null is cached
            // against the key too.
            NGGUser commentSenderNew = targetDao.load(__key);
            // Object and key are written together under the entity's monitor, the same lock the
            // setter takes, so the pair always matches.
            synchronized (this) {
                commentSender = commentSenderNew;
            	commentSender__resolvedKey = __key;
            }
        }
        return commentSender;
    }

    public void setCommentSender(NGGUser commentSender) {
        // The sender column is NOT NULL, so a null user is rejected here instead of writing a null
        // key.
        if (commentSender == null) {
            throw new DaoException("To-one property 'sender' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.commentSender = commentSender;
            // The foreign key is taken from the user and marked resolved, so the next
            // getCommentSender returns this object without a query.
            sender = commentSender.getUserId();
            commentSender__resolvedKey = sender;
        }
    }

    /** To-one relationship, resolved on first access. */
    public NGGTalk getCommentTalk() {
        // Same lazy scheme as getCommentSender, keyed by talkId.
        String __key = this.talkId;
        if (commentTalk__resolvedKey == null || commentTalk__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NGGTalkDao targetDao = daoSession.getNGGTalkDao();
            NGGTalk commentTalkNew = targetDao.load(__key);
            synchronized (this) {
                commentTalk = commentTalkNew;
            	commentTalk__resolvedKey = __key;
            }
        }
        return commentTalk;
    }

    public void setCommentTalk(NGGTalk commentTalk) {
        if (commentTalk == null) {
            throw new DaoException("To-one property 'talkId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.commentTalk = commentTalk;
            talkId = commentTalk.getTalkId();
            commentTalk__resolvedKey = talkId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public NGGPost getCommentPost() {
        // Same lazy scheme, keyed by commentPostKey. When that key is null the resolved key also
        // stays null, so every call goes back to the DAO.
        String __key = this.commentPostKey;
        if (commentPost__resolvedKey == null || commentPost__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NGGPostDao targetDao = daoSession.getNGGPostDao();
            NGGPost commentPostNew = targetDao.load(__key);
            synchronized (this) {
                commentPost = commentPostNew;
            	commentPost__resolvedKey = __key;
            }
        }
        return commentPost;
    }

    /**
     * Unlike the other two setters this accepts null, since COMMENT_POST_KEY is nullable. Passing
     * null clears both the cached post and commentPostKey.
     */
    public void setCommentPost(NGGPost commentPost) {
        synchronized (this) {
            this.commentPost = commentPost;
            commentPostKey = commentPost == null ? null : commentPost.getPostKey();
            commentPost__resolvedKey = commentPostKey;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession and by the Parcel constructor.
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

    public boolean isError(){
        // Example: after setError, time.getTime() is -1000, so isError is true and isSending is
        // false; a null time makes both false.
        return time != null && time.getTime() == ERROR;
    }

    public boolean isSending(){
        return time != null && time.getTime() == SENDING;
    }

    public void setError(){
        setTime(new Date(ERROR));
    }

    public void setSending(){
        setTime(new Date(SENDING));
    }

    public List<BodyDto.BaseBodyType> getCommentBodyList(){
        // Parses body once and caches the list. On JSONException it returns null without caching,
        // so the next call tries again, and callers must handle null.
        if( mBodyDtoList == null){
            try {
                mBodyDtoList =JsonUtil.postBodyMapper(this.body);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return mBodyDtoList;
    }

    @Nullable
    public NGGPost getCommentPostSafeWay(){
        try {
            if( daoSession == null){
                daoSession = BaseModelHandler.getWritableDaoSession();
            }
            return getCommentPost();
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    public List<NGGUser> getRepliedUsers(){
        // Only post comments of type 2 or 4 yield reply targets. The user ids come from the
        // BodyType6 parts of the parsed body, and empty ids are skipped.
        if(isRepliedComment()){
            List<BodyDto.BaseBodyType> bodyDtoList = getCommentBodyList();
            if(bodyDtoList != null){
                List<String> userIds = new ArrayList<>();
                for(BodyDto.BaseBodyType bodyDto : bodyDtoList){
                    if(bodyDto instanceof BodyDto.BodyType6){
                        BodyDto.BodyType6 bodyType6 = (BodyDto.BodyType6)bodyDto;
                        if(!TextUtils.isEmpty(bodyType6.userId)){
                            userIds.add(bodyType6.userId);
                        }
                    }
                }
                // One IN query returns each matching NGGUser once even if an id repeats. With no
                // ids, no session or an unparsable body, the method falls through to an empty list
                // rather than null.
                if(userIds.size() > 0){
                    if( daoSession!= null){
                        return daoSession.getNGGUserDao().queryBuilder().where(NGGUserDao.Properties.UserId.in(userIds)).list();
                    }
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Converts each replied user with OldUser.cache2Dto and drops null results; both paths return
     * a new list, never null.
     */
    public List<OldUser> getRepliedUserDtos(){
        List<NGGUser> nggUserList = getRepliedUsers();
        if( nggUserList.size() > 0 ){
            List<OldUser> userDtoList = new ArrayList<>();
            for(NGGUser nggUser : nggUserList){
                OldUser userDto = OldUser.cache2Dto(nggUser);
                if( userDto != null){
                    userDtoList.add(userDto);
                }
            }
            return userDtoList;
        }
        return new ArrayList<>();
    }

    //1.talk   2.post
    public boolean isTalkComment(){
        // A null sourceType counts as a talk comment: null gives isTalkComment true and
        // isPostComment false.
        return getSourceType() == null || getSourceType() == 1;
    }

    public boolean isPostComment(){
        return getSourceType() != null && getSourceType() == 2;
    }

    //1.text 2.textReplyById 4.stampReplyById
    public boolean isTextComment(){
        return getCommentType() != null && getCommentType() == 1;
    }

    public boolean isRepliedComment(){
        // Types 2 and 4 count as replies only on post comments; a talk comment with type 2 returns
        // false here.
        return isPostComment() && getCommentType() != null && (getCommentType() == 2 || getCommentType() == 4);
    }

    public boolean isTextRepliedComment(){
        return isPostComment() && getCommentType() != null && getCommentType() == 2;
    }

    public boolean isStampRepliedComment(){
        return isPostComment() && getCommentType() != null && getCommentType() == 4;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor exactly. Nullable wrappers use writeValue
        // so null survives, and time is written as its millis with -1 standing for null.
        dest.writeValue(this.sourceType);
        dest.writeValue(this.commentType);
        dest.writeString(this.body);
        dest.writeLong(time != null ? time.getTime() : -1);
        dest.writeValue(this.delete);
        dest.writeString(this.commentKey);
        dest.writeString(this.sender);
        dest.writeLong(this.commentId);
        dest.writeString(this.talkId);
        dest.writeValue(this.postId);
        dest.writeString(this.commentPostKey);
        dest.writeString(this.commentSender__resolvedKey);
        dest.writeString(this.commentTalk__resolvedKey);
        dest.writeString(this.commentPost__resolvedKey);
        dest.writeList(this.mBodyDtoList);
    }

    public static final Parcelable.Creator<NGGComment> CREATOR = new Parcelable.Creator<NGGComment>() {
        public NGGComment createFromParcel(Parcel source) {
            return new NGGComment(source);
        }

        public NGGComment[] newArray(int size) {
            return new NGGComment[size];
        }
    };

    protected NGGComment(Parcel in) {
        // Reads in the same order as writeToParcel.
        this.sourceType = (Integer) in.readValue(Integer.class.getClassLoader());
        this.commentType = (Integer) in.readValue(Integer.class.getClassLoader());
        this.body = in.readString();
        long tmpTime = in.readLong();
        // A real time of exactly -1 ms comes back as null here; the ERROR and SENDING markers are
        // unaffected.
        this.time = tmpTime == -1 ? null : new Date(tmpTime);
        this.delete = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.commentKey = in.readString();
        this.sender = in.readString();
        this.commentId = in.readLong();
        this.talkId = in.readString();
        // The session comes from BaseModelHandler, not from the parcel, so an unparcelled comment
        // is attached whenever that session exists. This line reads nothing from the parcel, so
        // its place between talkId and postId does not disturb the read order.
        this.daoSession = BaseModelHandler.getWritableDaoSession();
        this.myDao = daoSession != null ? daoSession.getNGGCommentDao() : null;
        this.postId = (Long) in.readValue(Long.class.getClassLoader());
        this.commentPostKey = in.readString();
        this.commentSender__resolvedKey = in.readString();
        this.commentTalk__resolvedKey = in.readString();
        this.commentPost__resolvedKey = in.readString();
        // An empty list after unparcelling is dropped, so getCommentBodyList parses body again.
        this.mBodyDtoList = new ArrayList<>();
        in.readList(this.mBodyDtoList, BodyDto.BaseBodyType.class.getClassLoader());
        if (this.mBodyDtoList.isEmpty()) {
            this.mBodyDtoList = null;
        }
    }
}
