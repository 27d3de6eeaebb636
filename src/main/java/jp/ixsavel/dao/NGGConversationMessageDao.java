package jp.ixsavel.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "NGGCONVERSATION_MESSAGE".
*/
public class NGGConversationMessageDao extends AbstractDao<NGGConversationMessage, Long> {

    public static final String TABLENAME = "NGGCONVERSATION_MESSAGE";

    /**
     * Properties of entity NGGConversationMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ConversationCode = new Property(1, String.class, "conversationCode", false, "CONVERSATION_CODE");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property EditDate = new Property(4, java.util.Date.class, "editDate", false, "EDIT_DATE");
        public final static Property UserId = new Property(5, String.class, "userId", false, "USER_ID");
        public final static Property IsMine = new Property(6, boolean.class, "isMine", false, "IS_MINE");
    };

    private DaoSession daoSession;


    public NGGConversationMessageDao(DaoConfig config) {
        super(config);
    }
    
    public NGGConversationMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"NGGCONVERSATION_MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CONVERSATION_CODE\" TEXT," + // 1: conversationCode
                "\"TYPE\" TEXT," + // 2: type
                "\"CONTENT\" TEXT," + // 3: content
                "\"EDIT_DATE\" INTEGER," + // 4: editDate
                "\"USER_ID\" TEXT," + // 5: userId
                "\"IS_MINE\" INTEGER NOT NULL );"); // 6: isMine
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGCONVERSATION_MESSAGE_CONVERSATION_CODE ON NGGCONVERSATION_MESSAGE" +
                " (\"CONVERSATION_CODE\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NGGCONVERSATION_MESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NGGConversationMessage entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String conversationCode = entity.getConversationCode();
        if (conversationCode != null) {
            stmt.bindString(2, conversationCode);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }
 
        Date editDate = entity.getEditDate();
        if (editDate != null) {
            stmt.bindLong(5, editDate.getTime());
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(6, userId);
        }
        stmt.bindLong(7, entity.isMine() ? 1l: 0l);
    }

    @Override
    protected void attachEntity(NGGConversationMessage entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public NGGConversationMessage readEntity(Cursor cursor, int offset) {
        NGGConversationMessage entity = new NGGConversationMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // conversationCode
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // content
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // editDate
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // userId
            cursor.getShort(offset + 6) != 0 // isMine
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NGGConversationMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConversationCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEditDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setUserId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIsMine(cursor.getShort(offset + 6) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(NGGConversationMessage entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(NGGConversationMessage entity) {
        if(entity != null) {
            return entity.getId();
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
