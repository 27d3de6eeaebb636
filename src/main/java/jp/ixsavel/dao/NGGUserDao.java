/*
 * Maps NGGUser objects to and from the NGGUSER SQLite table for the greenDAO AbstractDao base
 * class, keyed by the userId string. Properties fixes each field's ordinal and column name, and
 * createTable builds the columns in that same order. bindValues writes each field to statement
 * slot ordinal plus one, and both readEntity methods read cursor column offset plus ordinal. Null
 * fields are stored as SQL NULL and read back as null; booleans are stored as 1 or 0, and dates as
 * epoch milliseconds. Changing a column therefore means updating Properties, createTable,
 * bindValues and both readEntity methods together.
 */
package jp.ixsavel.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "NGGUSER".
*/
public class NGGUserDao extends AbstractDao<NGGUser, String> {

    /**
     * Table name constant; the SQL strings below spell the name out literally, so a rename must
     * update them too.
     */
    public static final String TABLENAME = "NGGUSER";

    /**
     * Properties of entity NGGUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, field name, primary-key flag and column name.
         * The ordinal is the column position in each cursor row, so the numbers must run from 0 to
         * 17 in table order.
         */
        public final static Property Name = new Property(0, String.class, "name", false, "NAME");
        public final static Property LastName = new Property(1, String.class, "lastName", false, "LAST_NAME");
        public final static Property FirstName = new Property(2, String.class, "firstName", false, "FIRST_NAME");
        public final static Property Detail = new Property(3, String.class, "detail", false, "DETAIL");
        public final static Property Image = new Property(4, String.class, "image", false, "IMAGE");
        public final static Property Thumbnail = new Property(5, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property Relation = new Property(6, Integer.class, "relation", false, "RELATION");
        public final static Property AccountStatus = new Property(7, Integer.class, "accountStatus", false, "ACCOUNT_STATUS");
        public final static Property UserOfficialStatus = new Property(8, Integer.class, "userOfficialStatus", false, "USER_OFFICIAL_STATUS");
        public final static Property BlockStatus = new Property(9, Integer.class, "blockStatus", false, "BLOCK_STATUS");
        public final static Property BlockedStatus = new Property(10, Integer.class, "blockedStatus", false, "BLOCKED_STATUS");
        public final static Property Update = new Property(11, Date.class, "update", false, "UPDATE");
        public final static Property IsNewFriend = new Property(12, Boolean.class, "isNewFriend", false, "IS_NEW_FRIEND");
        public final static Property IsNewFriendCandidate = new Property(13, Boolean.class, "isNewFriendCandidate", false, "IS_NEW_FRIEND_CANDIDATE");
        public final static Property Follow = new Property(14, Boolean.class, "follow", false, "FOLLOW");
        public final static Property Follower = new Property(15, Boolean.class, "follower", false, "FOLLOWER");
        public final static Property CoverImage = new Property(16, String.class, "coverImage", false, "COVER_IMAGE");
        /**
         * This is the only property flagged as primary key; its ordinal 17 is where readKey and
         * readEntity find the id.
         */
        public final static Property UserId = new Property(17, String.class, "userId", true, "USER_ID");
    };


    public NGGUserDao(DaoConfig config) {
        super(config);
    }
    
    public NGGUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is applied to both the table and the index. With ifNotExists true the
        // method can run against an existing database; with false, an existing table makes execSQL
        // throw SQLException.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column names are double-quoted so that UPDATE, an SQL keyword, can serve as a column
        // name. Booleans and dates use INTEGER columns because bindValues stores them as longs.
        db.execSQL("CREATE TABLE " + constraint + "\"NGGUSER\" (" + //
                "\"NAME\" TEXT," + // 0: name
                "\"LAST_NAME\" TEXT," + // 1: lastName
                "\"FIRST_NAME\" TEXT," + // 2: firstName
                "\"DETAIL\" TEXT," + // 3: detail
                "\"IMAGE\" TEXT," + // 4: image
                "\"THUMBNAIL\" TEXT," + // 5: thumbnail
                "\"RELATION\" INTEGER," + // 6: relation
                "\"ACCOUNT_STATUS\" INTEGER," + // 7: accountStatus
                "\"USER_OFFICIAL_STATUS\" INTEGER," + // 8: userOfficialStatus
                "\"BLOCK_STATUS\" INTEGER," + // 9: blockStatus
                "\"BLOCKED_STATUS\" INTEGER," + // 10: blockedStatus
                "\"UPDATE\" INTEGER," + // 11: update
                "\"IS_NEW_FRIEND\" INTEGER," + // 12: isNewFriend
                "\"IS_NEW_FRIEND_CANDIDATE\" INTEGER," + // 13: isNewFriendCandidate
                "\"FOLLOW\" INTEGER," + // 14: follow
                "\"FOLLOWER\" INTEGER," + // 15: follower
                "\"COVER_IMAGE\" TEXT," + // 16: coverImage
                "\"USER_ID\" TEXT PRIMARY KEY NOT NULL UNIQUE );"); // 17: userId
        // Adds an index on USER_ID, the key column used for lookups by id.
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGUSER_USER_ID ON NGGUSER" +
                " (\"USER_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NGGUSER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NGGUser entity) {
        // The statement is reused across entities, so old bindings are cleared first. Any slot
        // left unbound afterwards is NULL, which is how a null field is stored.
        stmt.clearBindings();
 
        String name = entity.getName();
        if (name != null) {
            // Bind slots are 1-based: name, at ordinal 0, goes to slot 1, and so on up to userId
            // in slot 18.
            stmt.bindString(1, name);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(2, lastName);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(3, firstName);
        }
 
        String detail = entity.getDetail();
        if (detail != null) {
            stmt.bindString(4, detail);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(5, image);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(6, thumbnail);
        }
 
        Integer relation = entity.getRelation();
        if (relation != null) {
            // The Integer is widened to long for bindLong; readEntity narrows it back with getInt.
            stmt.bindLong(7, relation);
        }
 
        Integer accountStatus = entity.getAccountStatus();
        if (accountStatus != null) {
            stmt.bindLong(8, accountStatus);
        }
 
        Integer userOfficialStatus = entity.getUserOfficialStatus();
        if (userOfficialStatus != null) {
            stmt.bindLong(9, userOfficialStatus);
        }
 
        Integer blockStatus = entity.getBlockStatus();
        if (blockStatus != null) {
            stmt.bindLong(10, blockStatus);
        }
 
        Integer blockedStatus = entity.getBlockedStatus();
        if (blockedStatus != null) {
            stmt.bindLong(11, blockedStatus);
        }
 
        Date update = entity.getUpdate();
        if (update != null) {
            // Stored as epoch milliseconds; readEntity rebuilds it with new Date(long).
            stmt.bindLong(12, update.getTime());
        }
 
        Boolean isNewFriend = entity.getIsNewFriend();
        if (isNewFriend != null) {
            // true is stored as 1 and false as 0; readEntity treats any non-zero value as true.
            stmt.bindLong(13, isNewFriend ? 1l: 0l);
        }
 
        Boolean isNewFriendCandidate = entity.getIsNewFriendCandidate();
        if (isNewFriendCandidate != null) {
            stmt.bindLong(14, isNewFriendCandidate ? 1l: 0l);
        }
 
        Boolean follow = entity.getFollow();
        if (follow != null) {
            stmt.bindLong(15, follow ? 1l: 0l);
        }
 
        Boolean follower = entity.getFollower();
        if (follower != null) {
            stmt.bindLong(16, follower ? 1l: 0l);
        }
 
        String coverImage = entity.getCoverImage();
        if (coverImage != null) {
            stmt.bindString(17, coverImage);
        }
        // Unlike every other field, the id is bound without a null check. USER_ID is NOT NULL, and
        // Android's bindString rejects a null argument with IllegalArgumentException, so an entity
        // must carry an id before it is written.
        stmt.bindString(18, entity.getUserId());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; the key sits 17 columns
        // after it.
        return cursor.getString(offset + 17);
    }    

    /** @inheritdoc */
    @Override
    public NGGUser readEntity(Cursor cursor, int offset) {
        // Passes columns by position into the 18-argument NGGUser constructor, so argument order
        // must match the ordinals. getInt, getShort and getLong return primitives, so each
        // nullable column is checked with isNull first. Example: with offset 0, a NULL in column
        // 12 gives isNewFriend null, while a stored 0 gives false.
        NGGUser entity = new NGGUser( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // name
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // lastName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // firstName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // detail
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // image
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // thumbnail
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // relation
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // accountStatus
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // userOfficialStatus
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // blockStatus
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // blockedStatus
            cursor.isNull(offset + 11) ? null : new Date(cursor.getLong(offset + 11)), // update
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // isNewFriend
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // isNewFriendCandidate
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // follow
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // follower
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // coverImage
            cursor.getString(offset + 17) // userId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NGGUser entity, int offset) {
        // Fills an existing instance instead of creating one, with the same offsets and null rules
        // as the method above. Every field is overwritten, including any whose column is NULL.
        entity.setName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLastName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFirstName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDetail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setThumbnail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRelation(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setAccountStatus(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setUserOfficialStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setBlockStatus(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setBlockedStatus(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setUpdate(cursor.isNull(offset + 11) ? null : new Date(cursor.getLong(offset + 11)));
        entity.setIsNewFriend(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setIsNewFriendCandidate(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setFollow(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setFollower(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setCoverImage(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        // Read without an isNull check, because USER_ID is declared NOT NULL.
        entity.setUserId(cursor.getString(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(NGGUser entity, long rowId) {
        // The key is the userId string the entity already holds, not SQLite's rowid, so rowId is
        // ignored.
        return entity.getUserId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(NGGUser entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getUserId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
}
