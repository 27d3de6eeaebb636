package jp.ixsavel.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "NGGCONVERSATION".
*/
public class NGGConversationDao extends AbstractDao<NGGConversation, String> {

    public static final String TABLENAME = "NGGCONVERSATION";

    /**
     * Properties of entity NGGConversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Code = new Property(0, String.class, "code", true, "CODE");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property LastMessageId = new Property(2, Long.class, "lastMessageId", false, "LAST_MESSAGE_ID");
        public final static Property Unread = new Property(3, Boolean.class, "unread", false, "UNREAD");
        public final static Property EditDate = new Property(4, java.util.Date.class, "editDate", false, "EDIT_DATE");
        public final static Property Visible = new Property(5, Boolean.class, "visible", false, "VISIBLE");
    };

    private DaoSession daoSession;


    public NGGConversationDao(DaoConfig config) {
        super(config);
    }
    
    public NGGConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"NGGCONVERSATION\" (" + //
                "\"CODE\" TEXT PRIMARY KEY NOT NULL UNIQUE ," + // 0: code
                "\"USER_ID\" TEXT," + // 1: userId
                "\"LAST_MESSAGE_ID\" INTEGER," + // 2: lastMessageId
                "\"UNREAD\" INTEGER," + // 3: unread
                "\"EDIT_DATE\" INTEGER," + // 4: editDate
                "\"VISIBLE\" INTEGER);"); // 5: visible
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGCONVERSATION_CODE ON NGGCONVERSATION" +
                " (\"CODE\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NGGCONVERSATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NGGConversation entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getCode());
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
 
        Long lastMessageId = entity.getLastMessageId();
        if (lastMessageId != null) {
            stmt.bindLong(3, lastMessageId);
        }
 
        Boolean unread = entity.getUnread();
        if (unread != null) {
            stmt.bindLong(4, unread ? 1l: 0l);
        }
 
        Date editDate = entity.getEditDate();
        if (editDate != null) {
            stmt.bindLong(5, editDate.getTime());
        }
 
        Boolean visible = entity.getVisible();
        if (visible != null) {
            stmt.bindLong(6, visible ? 1l: 0l);
        }
    }

    @Override
    protected void attachEntity(NGGConversation entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public NGGConversation readEntity(Cursor cursor, int offset) {
        NGGConversation entity = new NGGConversation( //
            cursor.getString(offset + 0), // code
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // lastMessageId
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // unread
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // editDate
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0 // visible
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NGGConversation entity, int offset) {
        entity.setCode(cursor.getString(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLastMessageId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setUnread(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setEditDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setVisible(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(NGGConversation entity, long rowId) {
        return entity.getCode();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(NGGConversation entity) {
        if(entity != null) {
            return entity.getCode();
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
