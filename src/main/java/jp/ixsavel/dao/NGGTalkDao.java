/*
 * Maps NGGTalk entities to and from the NGGTALK SQLite table through greenDAO. A Properties table
 * of 36 columns fixes each field's position: bindValues writes an entity into a prepared statement
 * in that order, and the two readEntity methods rebuild or refresh an entity from a cursor at the
 * same positions. TALK_ID is the primary key, so keys are strings taken from the entity rather
 * than SQLite row ids. Deep loads run one cached SELECT that left-joins NGGPOST and NGGCOMMENT on
 * the talk's last post and comment keys, then split each result row into a talk, its last post and
 * its last comment, using the DaoSession given to the two-argument constructor.
 */
package jp.ixsavel.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
* DAO for table "NGGTALK".
*/
public class NGGTalkDao extends AbstractDao<NGGTalk, String> {

    /**
     * Table name used by greenDAO for this DAO; it must match the quoted name in createTable and
     * dropTable and the FROM clause built in getSelectDeep.
     */
    public static final String TABLENAME = "NGGTALK";

    /**
     * Properties of entity NGGTalk.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column's position in createTable and the cursor offset used by both
         * readEntity methods, and ordinal plus one is the bind index in bindValues, so adding or
         * renumbering a property means changing all of these places together.
         */
        public final static Property Type = new Property(0, Integer.class, "type", false, "TYPE");
        public final static Property TalkOfficialStatus = new Property(1, Integer.class, "talkOfficialStatus", false, "TALK_OFFICIAL_STATUS");
        /**
         * Boolean properties such as this one are stored in INTEGER columns as 1 or 0, not as SQL
         * booleans.
         */
        public final static Property Publish = new Property(2, Boolean.class, "publish", false, "PUBLISH");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Detail = new Property(4, String.class, "detail", false, "DETAIL");
        public final static Property Image = new Property(5, String.class, "image", false, "IMAGE");
        public final static Property Thumbnail = new Property(6, String.class, "thumbnail", false, "THUMBNAIL");
        /**
         * Date properties are stored in INTEGER columns as the millisecond value from
         * Date.getTime.
         */
        public final static Property Update = new Property(7, java.util.Date.class, "update", false, "UPDATE");
        public final static Property DisplayTime = new Property(8, java.util.Date.class, "displayTime", false, "DISPLAY_TIME");
        public final static Property ShareUrl = new Property(9, String.class, "shareUrl", false, "SHARE_URL");
        public final static Property Delete = new Property(10, Boolean.class, "delete", false, "DELETE");
        public final static Property LockTime = new Property(11, java.util.Date.class, "lockTime", false, "LOCK_TIME");
        public final static Property WatchCount = new Property(12, Long.class, "watchCount", false, "WATCH_COUNT");
        public final static Property TotalWatchCount = new Property(13, Long.class, "totalWatchCount", false, "TOTAL_WATCH_COUNT");
        public final static Property FollowCount = new Property(14, Long.class, "followCount", false, "FOLLOW_COUNT");
        public final static Property PublishStatus = new Property(15, Integer.class, "publishStatus", false, "PUBLISH_STATUS");
        public final static Property MemberStatus = new Property(16, Integer.class, "memberStatus", false, "MEMBER_STATUS");
        public final static Property Follow = new Property(17, Boolean.class, "follow", false, "FOLLOW");
        public final static Property PushNotificationSetting = new Property(18, Integer.class, "pushNotificationSetting", false, "PUSH_NOTIFICATION_SETTING");
        public final static Property JoinTime = new Property(19, java.util.Date.class, "joinTime", false, "JOIN_TIME");
        public final static Property OptionStatus = new Property(20, Integer.class, "optionStatus", false, "OPTION_STATUS");
        public final static Property IsUnread = new Property(21, Boolean.class, "isUnread", false, "IS_UNREAD");
        public final static Property RealTalkUpdateTime = new Property(22, java.util.Date.class, "realTalkUpdateTime", false, "REAL_TALK_UPDATE_TIME");
        public final static Property LastReadPostId = new Property(23, Long.class, "lastReadPostId", false, "LAST_READ_POST_ID");
        public final static Property IsNewFollow = new Property(24, Boolean.class, "isNewFollow", false, "IS_NEW_FOLLOW");
        public final static Property LastReadCommentId = new Property(25, Long.class, "lastReadCommentId", false, "LAST_READ_COMMENT_ID");
        public final static Property Members = new Property(26, String.class, "members", false, "MEMBERS");
        public final static Property NotificationFlag = new Property(27, Boolean.class, "notificationFlag", false, "NOTIFICATION_FLAG");
        public final static Property OwnerId = new Property(28, String.class, "ownerId", false, "OWNER_ID");
        public final static Property TalkUiSettingString = new Property(29, String.class, "talkUiSettingString", false, "TALK_UI_SETTING_STRING");
        /**
         * The only property whose primary-key flag (fourth argument) is true; its ordinal 30 is
         * why readKey reads offset + 30 and bindValues binds index 31.
         */
        public final static Property TalkId = new Property(30, String.class, "talkId", true, "TALK_ID");
        /**
         * TALK_CODE is declared UNIQUE in createTable, but SQLite still accepts several rows whose
         * talk code is NULL.
         */
        public final static Property TalkCode = new Property(31, String.class, "talkCode", false, "TALK_CODE");
        public final static Property LastPostId = new Property(32, Long.class, "lastPostId", false, "LAST_POST_ID");
        /**
         * LastPostKey and LastCommentKey (ordinal 35) are the join columns that getSelectDeep
         * matches against NGGPOST.POST_KEY and NGGCOMMENT.COMMENT_KEY.
         */
        public final static Property LastPostKey = new Property(33, String.class, "lastPostKey", false, "LAST_POST_KEY");
        public final static Property LastCommentId = new Property(34, Long.class, "lastCommentId", false, "LAST_COMMENT_ID");
        public final static Property LastCommentKey = new Property(35, String.class, "lastCommentKey", false, "LAST_COMMENT_KEY");
    };

    /**
     * Stays null when the one-argument constructor is used; getSelectDeep, loadCurrentDeep and
     * attachEntity all read it, so deep queries need the session constructor.
     */
    private DaoSession daoSession;

    /**
     * Cached text of the deep SELECT, built on first use by getSelectDeep and reused by every
     * later deep query.
     */
    private String selectDeep;

    /**
     * Leaves daoSession null, which is enough for plain loads and saves but not for the deep join
     * methods.
     */
    public NGGTalkDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Gives the session both to greenDAO and to the local field that the deep queries use to reach
     * the post and comment DAOs.
     */
    public NGGTalkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is reused for both CREATE INDEX statements, so calling with true on an
        // existing database skips the table and its indexes instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals; TALK_ID is the text primary key
        // and must never be NULL, while every other column is nullable.
        db.execSQL("CREATE TABLE " + constraint + "\"NGGTALK\" (" + //
                "\"TYPE\" INTEGER," + // 0: type
                "\"TALK_OFFICIAL_STATUS\" INTEGER," + // 1: talkOfficialStatus
                "\"PUBLISH\" INTEGER," + // 2: publish
                "\"NAME\" TEXT," + // 3: name
                "\"DETAIL\" TEXT," + // 4: detail
                "\"IMAGE\" TEXT," + // 5: image
                "\"THUMBNAIL\" TEXT," + // 6: thumbnail
                "\"UPDATE\" INTEGER," + // 7: update
                "\"DISPLAY_TIME\" INTEGER," + // 8: displayTime
                "\"SHARE_URL\" TEXT," + // 9: shareUrl
                "\"DELETE\" INTEGER," + // 10: delete
                "\"LOCK_TIME\" INTEGER," + // 11: lockTime
                "\"WATCH_COUNT\" INTEGER," + // 12: watchCount
                "\"TOTAL_WATCH_COUNT\" INTEGER," + // 13: totalWatchCount
                "\"FOLLOW_COUNT\" INTEGER," + // 14: followCount
                "\"PUBLISH_STATUS\" INTEGER," + // 15: publishStatus
                "\"MEMBER_STATUS\" INTEGER," + // 16: memberStatus
                "\"FOLLOW\" INTEGER," + // 17: follow
                "\"PUSH_NOTIFICATION_SETTING\" INTEGER," + // 18: pushNotificationSetting
                "\"JOIN_TIME\" INTEGER," + // 19: joinTime
                "\"OPTION_STATUS\" INTEGER," + // 20: optionStatus
                "\"IS_UNREAD\" INTEGER," + // 21: isUnread
                "\"REAL_TALK_UPDATE_TIME\" INTEGER," + // 22: realTalkUpdateTime
                "\"LAST_READ_POST_ID\" INTEGER," + // 23: lastReadPostId
                "\"IS_NEW_FOLLOW\" INTEGER," + // 24: isNewFollow
                "\"LAST_READ_COMMENT_ID\" INTEGER," + // 25: lastReadCommentId
                "\"MEMBERS\" TEXT," + // 26: members
                "\"NOTIFICATION_FLAG\" INTEGER," + // 27: notificationFlag
                "\"OWNER_ID\" TEXT," + // 28: ownerId
                "\"TALK_UI_SETTING_STRING\" TEXT," + // 29: talkUiSettingString
                "\"TALK_ID\" TEXT PRIMARY KEY NOT NULL UNIQUE ," + // 30: talkId
                "\"TALK_CODE\" TEXT UNIQUE ," + // 31: talkCode
                "\"LAST_POST_ID\" INTEGER," + // 32: lastPostId
                "\"LAST_POST_KEY\" TEXT," + // 33: lastPostKey
                "\"LAST_COMMENT_ID\" INTEGER," + // 34: lastCommentId
                "\"LAST_COMMENT_KEY\" TEXT);"); // 35: lastCommentKey
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGTALK_TALK_ID ON NGGTALK" +
                " (\"TALK_ID\");");
        // The index on TALK_CODE lets lookups by code use an index instead of scanning the whole
        // table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGTALK_TALK_CODE ON NGGTALK" +
                " (\"TALK_CODE\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes the statement fail; with true, the drop does
        // nothing in that case.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NGGTALK\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NGGTalk entity) {
        // The statement is reused across entities and each null field below is skipped rather than
        // bound, so without this clear a null field would keep the previous entity's value instead
        // of becoming NULL.
        stmt.clearBindings();
 
        Integer type = entity.getType();
        if (type != null) {
            // Bind indexes start at one, so each is the property ordinal plus one: type, ordinal
            // 0, goes to index 1.
            stmt.bindLong(1, type);
        }
 
        Integer talkOfficialStatus = entity.getTalkOfficialStatus();
        if (talkOfficialStatus != null) {
            stmt.bindLong(2, talkOfficialStatus);
        }
 
        Boolean publish = entity.getPublish();
        if (publish != null) {
            // Booleans become 1 or 0, matching the getShort(...) != 0 test in readEntity; a null
            // Boolean stays unbound, so it is stored as NULL and reads back as null.
            stmt.bindLong(3, publish ? 1l: 0l);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String detail = entity.getDetail();
        if (detail != null) {
            stmt.bindString(5, detail);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(6, image);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(7, thumbnail);
        }
 
        java.util.Date update = entity.getUpdate();
        if (update != null) {
            // Dates are stored as epoch milliseconds, so a Date holding 1000 ms is written as 1000
            // and restored by new Date(1000) in readEntity.
            stmt.bindLong(8, update.getTime());
        }
 
        java.util.Date displayTime = entity.getDisplayTime();
        if (displayTime != null) {
            stmt.bindLong(9, displayTime.getTime());
        }
 
        String shareUrl = entity.getShareUrl();
        if (shareUrl != null) {
            stmt.bindString(10, shareUrl);
        }
 
        Boolean delete = entity.getDelete();
        if (delete != null) {
            stmt.bindLong(11, delete ? 1l: 0l);
        }
 
        java.util.Date lockTime = entity.getLockTime();
        if (lockTime != null) {
            stmt.bindLong(12, lockTime.getTime());
        }
 
        Long watchCount = entity.getWatchCount();
        if (watchCount != null) {
            stmt.bindLong(13, watchCount);
        }
 
        Long totalWatchCount = entity.getTotalWatchCount();
        if (totalWatchCount != null) {
            stmt.bindLong(14, totalWatchCount);
        }
 
        Long followCount = entity.getFollowCount();
        if (followCount != null) {
            stmt.bindLong(15, followCount);
        }
 
        Integer publishStatus = entity.getPublishStatus();
        if (publishStatus != null) {
            stmt.bindLong(16, publishStatus);
        }
 
        Integer memberStatus = entity.getMemberStatus();
        if (memberStatus != null) {
            stmt.bindLong(17, memberStatus);
        }
 
        Boolean follow = entity.getFollow();
        if (follow != null) {
            stmt.bindLong(18, follow ? 1l: 0l);
        }
 
        Integer pushNotificationSetting = entity.getPushNotificationSetting();
        if (pushNotificationSetting != null) {
            stmt.bindLong(19, pushNotificationSetting);
        }
 
        java.util.Date joinTime = entity.getJoinTime();
        if (joinTime != null) {
            stmt.bindLong(20, joinTime.getTime());
        }
 
        Integer optionStatus = entity.getOptionStatus();
        if (optionStatus != null) {
            stmt.bindLong(21, optionStatus);
        }
 
        Boolean isUnread = entity.getIsUnread();
        if (isUnread != null) {
            stmt.bindLong(22, isUnread ? 1l: 0l);
        }
 
        java.util.Date realTalkUpdateTime = entity.getRealTalkUpdateTime();
        if (realTalkUpdateTime != null) {
            stmt.bindLong(23, realTalkUpdateTime.getTime());
        }
 
        Long lastReadPostId = entity.getLastReadPostId();
        if (lastReadPostId != null) {
            stmt.bindLong(24, lastReadPostId);
        }
 
        Boolean isNewFollow = entity.getIsNewFollow();
        if (isNewFollow != null) {
            stmt.bindLong(25, isNewFollow ? 1l: 0l);
        }
 
        Long lastReadCommentId = entity.getLastReadCommentId();
        if (lastReadCommentId != null) {
            stmt.bindLong(26, lastReadCommentId);
        }
 
        String members = entity.getMembers();
        if (members != null) {
            stmt.bindString(27, members);
        }
 
        Boolean notificationFlag = entity.getNotificationFlag();
        if (notificationFlag != null) {
            stmt.bindLong(28, notificationFlag ? 1l: 0l);
        }
 
        String ownerId = entity.getOwnerId();
        if (ownerId != null) {
            stmt.bindString(29, ownerId);
        }
 
        String talkUiSettingString = entity.getTalkUiSettingString();
        if (talkUiSettingString != null) {
            stmt.bindString(30, talkUiSettingString);
        }
 
        // TALK_ID is bound without a null check because the column is NOT NULL and is the key;
        // Android's bindString rejects null, so an entity must carry a talkId before it is
        // inserted or updated.
        stmt.bindString(31, entity.getTalkId());
 
        String talkCode = entity.getTalkCode();
        if (talkCode != null) {
            stmt.bindString(32, talkCode);
        }
 
        Long lastPostId = entity.getLastPostId();
        if (lastPostId != null) {
            stmt.bindLong(33, lastPostId);
        }
 
        String lastPostKey = entity.getLastPostKey();
        if (lastPostKey != null) {
            stmt.bindString(34, lastPostKey);
        }
 
        Long lastCommentId = entity.getLastCommentId();
        if (lastCommentId != null) {
            stmt.bindLong(35, lastCommentId);
        }
 
        String lastCommentKey = entity.getLastCommentKey();
        if (lastCommentKey != null) {
            // Index 36 is the last parameter, matching ordinal 35, the final column of the table.
            stmt.bindString(36, lastCommentKey);
        }
    }

    @Override
    protected void attachEntity(NGGTalk entity) {
        super.attachEntity(entity);
        // After greenDAO's own attach, gives the entity the session held by this DAO; with the
        // one-argument constructor that session is null.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the TALK_ID column, 30 places after the start of this table's columns, so the
        // same code works for plain rows (offset 0) and for joined rows where the talk columns
        // come first.
        return cursor.getString(offset + 30);
    }    

    /** @inheritdoc */
    @Override
    public NGGTalk readEntity(Cursor cursor, int offset) {
        // Builds a new entity through the all-fields constructor, whose argument order must match
        // the ordinals; each nullable column is checked with isNull so SQL NULL becomes a Java
        // null rather than 0 or false, while talkId is read directly because its column is NOT
        // NULL.
        NGGTalk entity = new NGGTalk( //
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // type
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // talkOfficialStatus
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // publish
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // detail
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // image
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // thumbnail
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // update
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // displayTime
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // shareUrl
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // delete
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // lockTime
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // watchCount
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // totalWatchCount
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // followCount
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // publishStatus
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // memberStatus
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // follow
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // pushNotificationSetting
            cursor.isNull(offset + 19) ? null : new java.util.Date(cursor.getLong(offset + 19)), // joinTime
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // optionStatus
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // isUnread
            cursor.isNull(offset + 22) ? null : new java.util.Date(cursor.getLong(offset + 22)), // realTalkUpdateTime
            cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23), // lastReadPostId
            cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // isNewFollow
            cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25), // lastReadCommentId
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // members
            cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0, // notificationFlag
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // ownerId
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // talkUiSettingString
            cursor.getString(offset + 30), // talkId
            cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // talkCode
            cursor.isNull(offset + 32) ? null : cursor.getLong(offset + 32), // lastPostId
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // lastPostKey
            cursor.isNull(offset + 34) ? null : cursor.getLong(offset + 34), // lastCommentId
            cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35) // lastCommentKey
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NGGTalk entity, int offset) {
        // Refreshes an existing instance in place with the same column mapping as the constructor
        // form; greenDAO uses this form when reloading an entity it already holds, so the two
        // readEntity methods must be changed together.
        entity.setType(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setTalkOfficialStatus(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        // A stored boolean reads as true for any nonzero value, so 1 gives true and 0 gives false.
        entity.setPublish(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDetail(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setImage(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setThumbnail(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUpdate(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setDisplayTime(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setShareUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDelete(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setLockTime(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setWatchCount(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setTotalWatchCount(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setFollowCount(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setPublishStatus(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setMemberStatus(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setFollow(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setPushNotificationSetting(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setJoinTime(cursor.isNull(offset + 19) ? null : new java.util.Date(cursor.getLong(offset + 19)));
        entity.setOptionStatus(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setIsUnread(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setRealTalkUpdateTime(cursor.isNull(offset + 22) ? null : new java.util.Date(cursor.getLong(offset + 22)));
        entity.setLastReadPostId(cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23));
        entity.setIsNewFollow(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
        entity.setLastReadCommentId(cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25));
        entity.setMembers(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setNotificationFlag(cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0);
        entity.setOwnerId(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setTalkUiSettingString(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        // TalkId is overwritten too, so a refreshed entity takes the key found in the row.
        entity.setTalkId(cursor.getString(offset + 30));
        entity.setTalkCode(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setLastPostId(cursor.isNull(offset + 32) ? null : cursor.getLong(offset + 32));
        entity.setLastPostKey(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        entity.setLastCommentId(cursor.isNull(offset + 34) ? null : cursor.getLong(offset + 34));
        entity.setLastCommentKey(cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(NGGTalk entity, long rowId) {
        // The key is the talkId the entity already carries, so the SQLite rowId returned by the
        // insert is ignored.
        return entity.getTalkId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(NGGTalk entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getTalkId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update rows in place and refresh entities through the
        // three-argument readEntity.
        return true;
    }
    
    protected String getSelectDeep() {
        // Builds the join text only on first use and caches it in selectDeep; the column lists
        // come from the post and comment DAOs, so daoSession must be set before the first deep
        // query.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Columns are listed talk first (alias T), then post (T0), then comment (T1);
            // loadCurrentDeep depends on this order to find where each entity's columns start.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getNGGPostDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getNGGCommentDao().getAllColumns());
            builder.append(" FROM NGGTALK T");
            // LEFT JOIN keeps talks whose last post or comment key is null or matches no row; such
            // rows carry NULL in every T0 or T1 column.
            builder.append(" LEFT JOIN NGGPOST T0 ON T.\"LAST_POST_KEY\"=T0.\"POST_KEY\"");
            builder.append(" LEFT JOIN NGGCOMMENT T1 ON T.\"LAST_COMMENT_KEY\"=T1.\"COMMENT_KEY\"");
            // The trailing space lets callers append a WHERE clause directly, as loadDeep and
            // queryDeep do.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected NGGTalk loadCurrentDeep(Cursor cursor, boolean lock) {
        // Talk columns start at 0 in the joined row; lock is passed on to greenDAO's loadCurrent
        // to say whether it should take the identity scope lock itself.
        NGGTalk entity = loadCurrent(cursor, 0, lock);
        // Post columns begin right after the talk's 36 columns; if NGGPost has P columns, comment
        // columns begin at 36 + P, which the next offset step computes.
        int offset = getAllColumns().length;

        NGGPost nGGPost = loadCurrentOther(daoSession.getNGGPostDao(), cursor, offset);
        entity.setLastPost(nGGPost);
        offset += daoSession.getNGGPostDao().getAllColumns().length;

        NGGComment nGGComment = loadCurrentOther(daoSession.getNGGCommentDao(), cursor, offset);
        entity.setLastComment(nGGComment);

        return entity;    
    }

    public NGGTalk loadDeep(Long key) {
        // greenDAO's assertSinglePk fails unless the entity has exactly one key column, which
        // holds here with TALK_ID.
        assertSinglePk();
        // A null key returns null without querying the database.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test with a ? placeholder on T.TALK_ID, the only primary key column.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The Long key is bound as its decimal text, so key 42 is compared as the string 42
        // against TALK_ID.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row returns null, more than one row throws with the row count, and only a single
            // matching row is turned into an entity.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock true because no identity scope lock is held on this path.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closing in finally releases the cursor on every exit, including the null return and
            // the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new NGGTalk objects. */
    public List<NGGTalk> loadAllDeepFromCursor(Cursor cursor) {
        // Presizes the list to the row count; an empty cursor makes moveToFirst false, so an empty
        // list is returned and the identity scope is never locked.
        int count = cursor.getCount();
        List<NGGTalk> list = new ArrayList<NGGTalk>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The identity scope is locked once for the whole batch with room reserved for
                // count entries, which is why loadCurrentDeep is called with lock false inside the
                // loop; unlock sits in finally so an exception cannot leave the scope locked.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // The cursor is left open here; loadDeepAllAndCloseCursor is the variant that closes it.
        return list;
    }
    
    /**
     * Wraps loadAllDeepFromCursor and closes the cursor whether loading succeeds or throws.
     */
    protected List<NGGTalk> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<NGGTalk> queryDeep(String where, String... selectionArg) {
        // The where text is appended as-is after the deep SELECT, so it must begin with a keyword
        // such as WHERE or ORDER BY and name talk columns through alias T, for example WHERE
        // T.PUBLISH = ? with argument 1 to select published talks; selectionArg values fill the ?
        // placeholders in order, and an empty where returns every talk.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
