package jp.ixsavel.dao;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.DaoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.model.api.TalkDto;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.utils.UserUtil;

/**
 * Entity mapped to table "NGGTALK".
 */
public class NGGTalk implements Parcelable {

    private Integer type;
    private Integer talkOfficialStatus;
    private Boolean publish;
    private String name;
    private String detail;
    private String image;
    private String thumbnail;
    private Date update;
    private Date displayTime;
    private String shareUrl;
    private Boolean delete;
    private Date lockTime;
    private Long watchCount;
    private Long totalWatchCount;
    private Long followCount;
    private Integer publishStatus;
    private Integer memberStatus;
    private Boolean follow;
    private Integer pushNotificationSetting;
    private Date joinTime;
    private Integer optionStatus;
    private Boolean isUnread;
    private Date realTalkUpdateTime;
    private Long lastReadPostId;
    private Boolean isNewFollow;
    private Long lastReadCommentId;
    private String members;
    private Boolean notificationFlag;
    private String ownerId;
    private String talkUiSettingString;
    private String talkId;
    private String talkCode;
    private Long lastPostId;
    private String lastPostKey;
    private Long lastCommentId;
    private String lastCommentKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient NGGTalkDao myDao;

    private NGGPost lastPost;
    private String lastPost__resolvedKey;

    private NGGComment lastComment;
    private String lastComment__resolvedKey;

    private NGGUser talkOwner;
    private String talkOwner__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    /** talkUiSettingString is JSON written with this mapper by NGGTalkHandle. */
    private static final ObjectMapper sObjectMapper = ObjectMapperProxy.getPropertyIgnoreInstance();

    /** Parsed form of talkUiSettingString; setTalkUiSettingString drops it. */
    private transient TalkUiSetting mTalkUiSetting;
    // KEEP FIELDS END

    public NGGTalk() {
    }

    public NGGTalk(String talkId) {
        this.talkId = talkId;
    }

    public NGGTalk(Integer type, Integer talkOfficialStatus, Boolean publish, String name, String detail, String image, String thumbnail, Date update, Date displayTime, String shareUrl, Boolean delete, Date lockTime, Long watchCount, Long totalWatchCount, Long followCount, Integer publishStatus, Integer memberStatus, Boolean follow, Integer pushNotificationSetting, Date joinTime, Integer optionStatus, Boolean isUnread, Date realTalkUpdateTime, Long lastReadPostId, Boolean isNewFollow, Long lastReadCommentId, String members, Boolean notificationFlag, String ownerId, String talkUiSettingString, String talkId, String talkCode, Long lastPostId, String lastPostKey, Long lastCommentId, String lastCommentKey) {
        this.type = type;
        this.talkOfficialStatus = talkOfficialStatus;
        this.publish = publish;
        this.name = name;
        this.detail = detail;
        this.image = image;
        this.thumbnail = thumbnail;
        this.update = update;
        this.displayTime = displayTime;
        this.shareUrl = shareUrl;
        this.delete = delete;
        this.lockTime = lockTime;
        this.watchCount = watchCount;
        this.totalWatchCount = totalWatchCount;
        this.followCount = followCount;
        this.publishStatus = publishStatus;
        this.memberStatus = memberStatus;
        this.follow = follow;
        this.pushNotificationSetting = pushNotificationSetting;
        this.joinTime = joinTime;
        this.optionStatus = optionStatus;
        this.isUnread = isUnread;
        this.realTalkUpdateTime = realTalkUpdateTime;
        this.lastReadPostId = lastReadPostId;
        this.isNewFollow = isNewFollow;
        this.lastReadCommentId = lastReadCommentId;
        this.members = members;
        this.notificationFlag = notificationFlag;
        this.ownerId = ownerId;
        this.talkUiSettingString = talkUiSettingString;
        this.talkId = talkId;
        this.talkCode = talkCode;
        this.lastPostId = lastPostId;
        this.lastPostKey = lastPostKey;
        this.lastCommentId = lastCommentId;
        this.lastCommentKey = lastCommentKey;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getNGGTalkDao() : null;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getTalkOfficialStatus() {
        return talkOfficialStatus;
    }

    public void setTalkOfficialStatus(Integer talkOfficialStatus) {
        this.talkOfficialStatus = talkOfficialStatus;
    }

    public Boolean getPublish() {
        return publish;
    }

    public void setPublish(Boolean publish) {
        this.publish = publish;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Date getUpdate() {
        return update;
    }

    public void setUpdate(Date update) {
        this.update = update;
    }

    public Date getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(Date displayTime) {
        this.displayTime = displayTime;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }

    public Date getLockTime() {
        return lockTime;
    }

    public void setLockTime(Date lockTime) {
        this.lockTime = lockTime;
    }

    public Long getWatchCount() {
        return watchCount;
    }

    public void setWatchCount(Long watchCount) {
        this.watchCount = watchCount;
    }

    public Long getTotalWatchCount() {
        return totalWatchCount;
    }

    public void setTotalWatchCount(Long totalWatchCount) {
        this.totalWatchCount = totalWatchCount;
    }

    public Long getFollowCount() {
        return followCount;
    }

    public void setFollowCount(Long followCount) {
        this.followCount = followCount;
    }

    public Integer getPublishStatus() {
        return publishStatus;
    }

    public void setPublishStatus(Integer publishStatus) {
        this.publishStatus = publishStatus;
    }

    public Integer getMemberStatus() {
        return memberStatus;
    }

    public void setMemberStatus(Integer memberStatus) {
        this.memberStatus = memberStatus;
    }

    public Boolean getFollow() {
        return follow;
    }

    public void setFollow(Boolean follow) {
        this.follow = follow;
    }

    public Integer getPushNotificationSetting() {
        return pushNotificationSetting;
    }

    public void setPushNotificationSetting(Integer pushNotificationSetting) {
        this.pushNotificationSetting = pushNotificationSetting;
    }

    public Date getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(Date joinTime) {
        this.joinTime = joinTime;
    }

    public Integer getOptionStatus() {
        return optionStatus;
    }

    public void setOptionStatus(Integer optionStatus) {
        this.optionStatus = optionStatus;
    }

    public Boolean getIsUnread() {
        return isUnread;
    }

    public void setIsUnread(Boolean isUnread) {
        this.isUnread = isUnread;
    }

    public Date getRealTalkUpdateTime() {
        return realTalkUpdateTime;
    }

    public void setRealTalkUpdateTime(Date realTalkUpdateTime) {
        this.realTalkUpdateTime = realTalkUpdateTime;
    }

    public Long getLastReadPostId() {
        return lastReadPostId;
    }

    public void setLastReadPostId(Long lastReadPostId) {
        this.lastReadPostId = lastReadPostId;
    }

    public Boolean getIsNewFollow() {
        return isNewFollow;
    }

    public void setIsNewFollow(Boolean isNewFollow) {
        this.isNewFollow = isNewFollow;
    }

    public Long getLastReadCommentId() {
        return lastReadCommentId;
    }

    public void setLastReadCommentId(Long lastReadCommentId) {
        this.lastReadCommentId = lastReadCommentId;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public Boolean getNotificationFlag() {
        return notificationFlag;
    }

    public void setNotificationFlag(Boolean notificationFlag) {
        this.notificationFlag = notificationFlag;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getTalkUiSettingString() {
        return talkUiSettingString;
    }

    public void setTalkUiSettingString(String talkUiSettingString) {
        this.talkUiSettingString = talkUiSettingString;
        mTalkUiSetting = null;
    }

    public String getTalkId() {
        return talkId;
    }

    public void setTalkId(String talkId) {
        this.talkId = talkId;
    }

    public String getTalkCode() {
        return talkCode;
    }

    public void setTalkCode(String talkCode) {
        this.talkCode = talkCode;
    }

    public Long getLastPostId() {
        return lastPostId;
    }

    public void setLastPostId(Long lastPostId) {
        this.lastPostId = lastPostId;
    }

    public String getLastPostKey() {
        return lastPostKey;
    }

    public void setLastPostKey(String lastPostKey) {
        this.lastPostKey = lastPostKey;
    }

    public Long getLastCommentId() {
        return lastCommentId;
    }

    public void setLastCommentId(Long lastCommentId) {
        this.lastCommentId = lastCommentId;
    }

    public String getLastCommentKey() {
        return lastCommentKey;
    }

    public void setLastCommentKey(String lastCommentKey) {
        this.lastCommentKey = lastCommentKey;
    }

    /** To-one relationship, resolved on first access. */
    public NGGPost getLastPost() {
        String __key = this.lastPostKey;
        if (lastPost__resolvedKey == null || lastPost__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NGGPostDao targetDao = daoSession.getNGGPostDao();
            NGGPost lastPostNew = targetDao.load(__key);
            synchronized (this) {
                lastPost = lastPostNew;
            	lastPost__resolvedKey = __key;
            }
        }
        return lastPost;
    }

    public void setLastPost(NGGPost lastPost) {
        synchronized (this) {
            this.lastPost = lastPost;
            lastPostKey = lastPost == null ? null : lastPost.getPostKey();
            lastPost__resolvedKey = lastPostKey;
        }
    }

    /** To-one relationship, resolved on first access. */
    public NGGComment getLastComment() {
        String __key = this.lastCommentKey;
        if (lastComment__resolvedKey == null || lastComment__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NGGCommentDao targetDao = daoSession.getNGGCommentDao();
            NGGComment lastCommentNew = targetDao.load(__key);
            synchronized (this) {
                lastComment = lastCommentNew;
            	lastComment__resolvedKey = __key;
            }
        }
        return lastComment;
    }

    public void setLastComment(NGGComment lastComment) {
        synchronized (this) {
            this.lastComment = lastComment;
            lastCommentKey = lastComment == null ? null : lastComment.getCommentKey();
            lastComment__resolvedKey = lastCommentKey;
        }
    }

    /** To-one relationship, resolved on first access. */
    public NGGUser getTalkOwner() {
        String __key = this.ownerId;
        if (talkOwner__resolvedKey == null || talkOwner__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NGGUserDao targetDao = daoSession.getNGGUserDao();
            NGGUser talkOwnerNew = targetDao.load(__key);
            synchronized (this) {
                talkOwner = talkOwnerNew;
            	talkOwner__resolvedKey = __key;
            }
        }
        return talkOwner;
    }

    public void setTalkOwner(NGGUser talkOwner) {
        synchronized (this) {
            this.talkOwner = talkOwner;
            ownerId = talkOwner == null ? null : talkOwner.getUserId();
            talkOwner__resolvedKey = ownerId;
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
    public void safeUpdate() {
        try {
            update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isMainTalk() {
        return type != null && type == 1;
    }

    public boolean isOfficial() {
        return talkOfficialStatus != null && talkOfficialStatus == 1;
    }

    public boolean isMember() {
        return memberStatus != null && memberStatus == TalkDto.MEMBER_STATUS_MEMBER;
    }

    public boolean isFollow() {
        return follow != null && follow;
    }

    /**
     * A talk is on home when it is followed or the user is a member (the home list query).
     */
    public boolean isHome() {
        return isFollow() || isMember();
    }

    public boolean isStarted() {
        return publishStatus != null && publishStatus == TalkDto.PUBLISH_STATUS_STARTED;
    }

    public boolean isClosed() {
        return publishStatus != null && publishStatus == TalkDto.PUBLISH_STATUS_CLOSED;
    }

    /** Only members post to the timeline. */
    public boolean canSendPost() {
        return isMember();
    }

    /** Comments are open while the talk is live. */
    public boolean canComment() {
        return isStarted();
    }

    /** The viewer's push setting for this talk: 1 on, 0 off. */
    public boolean isReceiveGCM() {
        return pushNotificationSetting != null && pushNotificationSetting == 1;
    }

    /** Set once when the talk is first stored (NGGTalkHandle.insertWithDto). */
    public boolean isTalkFirstOpen() {
        return isNewFollow != null && isNewFollow;
    }

    public boolean hasOwner() {
        return !TextUtils.isEmpty(ownerId);
    }

    public boolean isOwnerTalk(@NonNull Context context) {
        return ownerId != null && ownerId.equals(UserUtil.loadLoginUserId(context));
    }

    /** The watcher list is for the owner and the members. */
    public boolean hasWatherRight(@NonNull Context context) {
        return isMember() || isOwnerTalk(context);
    }

    /**
     * lastReadPostId names the first unread post, so posts lastReadPostId..lastPostId are unread:
     * read marker 42 with last post 45 gives 4.
     */
    private long getUnreadPostCount() {
        if (lastPostId == null || lastReadPostId == null) {
            return 0;
        }
        return Math.max(0, lastPostId - lastReadPostId + 1);
    }

    public boolean hasNewPost() {
        return getUnreadPostCount() > 0;
    }

    /** The unread post count as badge text, "" when there is none. */
    @NonNull
    public String getUnreadCount() {
        long count = getUnreadPostCount();
        return count > 0 ? String.valueOf(count) : "";
    }

    /**
     * Same rule as the timeline's comment badge: a comment newer than the last read one, in a talk
     * the user is a member or owner of.
     */
    public boolean hasUnreadComment(@NonNull Context context) {
        if (lastCommentId == null || lastCommentId <= 0) {
            return false;
        }
        if (lastReadCommentId != null && lastReadCommentId >= lastCommentId) {
            return false;
        }
        return isMember() || isOwnerTalk(context);
    }

    /**
     * A new post announced for this talk: the last post moves forward (never back) and is saved.
     */
    public void setTalkLastPost(long postId) {
        if (lastPostId == null || lastPostId < postId) {
            setLastPostId(postId);
            setLastPostKey(talkId + postId);
            safeUpdate();
        }
    }

    /**
     * The latest of the talk's update time, its real update time and the time of its last post;
     * the epoch when none is known. Used to order the home list and shown as the talk's time.
     */
    @NonNull
    public Date getMaxTime() {
        long max = 0;
        if (update != null) {
            max = Math.max(max, update.getTime());
        }
        if (realTalkUpdateTime != null) {
            max = Math.max(max, realTalkUpdateTime.getTime());
        }
        if (daoSession != null && lastPostKey != null) {
            NGGPost post = getLastPost();
            if (post != null && post.getTime() != null) {
                max = Math.max(max, post.getTime().getTime());
            }
        }
        return new Date(max);
    }

    /**
     * The members' users in member order; members not in the user table are left out.
     */
    @NonNull
    public List<NGGUser> getTalkMemberListModel() {
        List<NGGUser> memberList = new ArrayList<>();
        if (TextUtils.isEmpty(members) || daoSession == null) {
            return memberList;
        }
        List<String> userIds = Arrays.asList(members.split(","));
        List<NGGUser> users = daoSession.getNGGUserDao().queryBuilder()
                .where(NGGUserDao.Properties.UserId.in(userIds)).list();
        Map<String, NGGUser> userMap = new HashMap<>();
        for (NGGUser user : users) {
            userMap.put(user.getUserId(), user);
        }
        for (String userId : userIds) {
            NGGUser user = userMap.get(userId);
            if (user != null) {
                memberList.add(user);
            }
        }
        return memberList;
    }

    @Nullable
    public TalkUiSetting getTalkUiSetting() {
        if (mTalkUiSetting == null && !TextUtils.isEmpty(talkUiSettingString)) {
            try {
                mTalkUiSetting = sObjectMapper.readValue(talkUiSettingString, TalkUiSetting.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mTalkUiSetting;
    }

    /** Stores the setting as JSON; the caller saves the talk. */
    public void setTalkUiSetting(@Nullable TalkUiSetting talkUiSetting) {
        String settingString = null;
        if (talkUiSetting != null) {
            try {
                settingString = sObjectMapper.writeValueAsString(talkUiSetting);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        setTalkUiSettingString(settingString);
        mTalkUiSetting = talkUiSetting;
    }
    // KEEP METHODS END

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every column is written; relations and the session are not. The order here is the wire
     * format read by the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.type);
        dest.writeValue(this.talkOfficialStatus);
        dest.writeValue(this.publish);
        dest.writeString(this.name);
        dest.writeString(this.detail);
        dest.writeString(this.image);
        dest.writeString(this.thumbnail);
        dest.writeLong(update != null ? update.getTime() : -1);
        dest.writeLong(displayTime != null ? displayTime.getTime() : -1);
        dest.writeString(this.shareUrl);
        dest.writeValue(this.delete);
        dest.writeLong(lockTime != null ? lockTime.getTime() : -1);
        dest.writeValue(this.watchCount);
        dest.writeValue(this.totalWatchCount);
        dest.writeValue(this.followCount);
        dest.writeValue(this.publishStatus);
        dest.writeValue(this.memberStatus);
        dest.writeValue(this.follow);
        dest.writeValue(this.pushNotificationSetting);
        dest.writeLong(joinTime != null ? joinTime.getTime() : -1);
        dest.writeValue(this.optionStatus);
        dest.writeValue(this.isUnread);
        dest.writeLong(realTalkUpdateTime != null ? realTalkUpdateTime.getTime() : -1);
        dest.writeValue(this.lastReadPostId);
        dest.writeValue(this.isNewFollow);
        dest.writeValue(this.lastReadCommentId);
        dest.writeString(this.members);
        dest.writeValue(this.notificationFlag);
        dest.writeString(this.ownerId);
        dest.writeString(this.talkUiSettingString);
        dest.writeString(this.talkId);
        dest.writeString(this.talkCode);
        dest.writeValue(this.lastPostId);
        dest.writeString(this.lastPostKey);
        dest.writeValue(this.lastCommentId);
        dest.writeString(this.lastCommentKey);
    }

    protected NGGTalk(Parcel in) {
        // The parcel carries no session, so the copy attaches to the writable session itself, as
        // NGGPost does; safeUpdate and the relations then work on it.
        this.daoSession = BaseModelHandler.getWritableDaoSession();
        this.myDao = daoSession != null ? daoSession.getNGGTalkDao() : null;
        this.type = (Integer) in.readValue(Integer.class.getClassLoader());
        this.talkOfficialStatus = (Integer) in.readValue(Integer.class.getClassLoader());
        this.publish = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.name = in.readString();
        this.detail = in.readString();
        this.image = in.readString();
        this.thumbnail = in.readString();
        long tmpUpdate = in.readLong();
        this.update = tmpUpdate == -1 ? null : new Date(tmpUpdate);
        long tmpDisplayTime = in.readLong();
        this.displayTime = tmpDisplayTime == -1 ? null : new Date(tmpDisplayTime);
        this.shareUrl = in.readString();
        this.delete = (Boolean) in.readValue(Boolean.class.getClassLoader());
        long tmpLockTime = in.readLong();
        this.lockTime = tmpLockTime == -1 ? null : new Date(tmpLockTime);
        this.watchCount = (Long) in.readValue(Long.class.getClassLoader());
        this.totalWatchCount = (Long) in.readValue(Long.class.getClassLoader());
        this.followCount = (Long) in.readValue(Long.class.getClassLoader());
        this.publishStatus = (Integer) in.readValue(Integer.class.getClassLoader());
        this.memberStatus = (Integer) in.readValue(Integer.class.getClassLoader());
        this.follow = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.pushNotificationSetting = (Integer) in.readValue(Integer.class.getClassLoader());
        long tmpJoinTime = in.readLong();
        this.joinTime = tmpJoinTime == -1 ? null : new Date(tmpJoinTime);
        this.optionStatus = (Integer) in.readValue(Integer.class.getClassLoader());
        this.isUnread = (Boolean) in.readValue(Boolean.class.getClassLoader());
        long tmpRealTalkUpdateTime = in.readLong();
        this.realTalkUpdateTime = tmpRealTalkUpdateTime == -1 ? null : new Date(tmpRealTalkUpdateTime);
        this.lastReadPostId = (Long) in.readValue(Long.class.getClassLoader());
        this.isNewFollow = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.lastReadCommentId = (Long) in.readValue(Long.class.getClassLoader());
        this.members = in.readString();
        this.notificationFlag = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.ownerId = in.readString();
        this.talkUiSettingString = in.readString();
        this.talkId = in.readString();
        this.talkCode = in.readString();
        this.lastPostId = (Long) in.readValue(Long.class.getClassLoader());
        this.lastPostKey = in.readString();
        this.lastCommentId = (Long) in.readValue(Long.class.getClassLoader());
        this.lastCommentKey = in.readString();
    }

    public static final Parcelable.Creator<NGGTalk> CREATOR = new Parcelable.Creator<NGGTalk>() {
        @Override
        public NGGTalk createFromParcel(Parcel source) {
            return new NGGTalk(source);
        }

        @Override
        public NGGTalk[] newArray(int size) {
            return new NGGTalk[size];
        }
    };
}
