/*
 * Maps NGGComment to the NGGCOMMENT SQLite table for greenDAO, keyed by the string commentKey. It
 * creates and drops the table with its indexes. It binds entity fields to statement slots and
 * reads them back from cursor columns in the fixed order given by Properties, and attaches each
 * loaded entity to the session so its lazy relations work. The deep-load methods build one SELECT
 * that LEFT JOINs the sender user, talk and post, then split each cursor row into the comment and
 * its related entities by column offsets.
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
 * DAO for table "NGGCOMMENT".
*/
public class NGGCommentDao extends AbstractDao<NGGComment, String> {

    public static final String TABLENAME = "NGGCOMMENT";

    /**
     * Properties of entity NGGComment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the column position used by bindValues (position + 1) and
         * readEntity (offset + position). These ordinals, the CREATE TABLE column order and the
         * bind and read indexes must stay in step.
         */
        public final static Property SourceType = new Property(0, Integer.class, "sourceType", false, "SOURCE_TYPE");
        public final static Property CommentType = new Property(1, Integer.class, "commentType", false, "COMMENT_TYPE");
        public final static Property Body = new Property(2, String.class, "body", false, "BODY");
        public final static Property Time = new Property(3, Date.class, "time", false, "TIME");
        public final static Property Delete = new Property(4, Boolean.class, "delete", false, "DELETE");
        public final static Property CommentKey = new Property(5, String.class, "commentKey", true, "COMMENT_KEY");
        public final static Property Sender = new Property(6, String.class, "sender", false, "SENDER");
        public final static Property CommentId = new Property(7, long.class, "commentId", false, "COMMENT_ID");
        public final static Property TalkId = new Property(8, String.class, "talkId", false, "TALK_ID");
        public final static Property PostId = new Property(9, Long.class, "postId", false, "POST_ID");
        public final static Property CommentPostKey = new Property(10, String.class, "commentPostKey", false, "COMMENT_POST_KEY");
    }

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * so attachEntity hands entities a null session and the deep-load methods have no session to
     * use.
     */
    private DaoSession daoSession;
    /**
     * Deep SELECT text, built once by getSelectDeep and then reused.
     */
    private String selectDeep;

    public NGGCommentDao(DaoConfig config) {
        super(config);
    }
    
    public NGGCommentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the same prefix guards the table and every index, so the call can run
        // against a database that already has them.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // BODY, SENDER, COMMENT_ID and TALK_ID are NOT NULL, matching the binds that bindValues
        // makes without a null check.
        db.execSQL("CREATE TABLE " + constraint + "\"NGGCOMMENT\" (" + //
                "\"SOURCE_TYPE\" INTEGER," + // 0: sourceType
                "\"COMMENT_TYPE\" INTEGER," + // 1: commentType
                "\"BODY\" TEXT NOT NULL ," + // 2: body
                "\"TIME\" INTEGER," + // 3: time
                "\"DELETE\" INTEGER," + // 4: delete
                "\"COMMENT_KEY\" TEXT PRIMARY KEY NOT NULL UNIQUE ," + // 5: commentKey
                "\"SENDER\" TEXT NOT NULL ," + // 6: sender
                "\"COMMENT_ID\" INTEGER NOT NULL ," + // 7: commentId
                "\"TALK_ID\" TEXT NOT NULL ," + // 8: talkId
                "\"POST_ID\" INTEGER," + // 9: postId
                "\"COMMENT_POST_KEY\" TEXT);"); // 10: commentPostKey
        // COMMENT_KEY is already the primary key. The remaining indexes cover lookups by id, talk
        // and post, and the composite ones lead with COMMENT_ID.
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGCOMMENT_COMMENT_KEY " +
                "ON NGGCOMMENT" +
                " (\"COMMENT_KEY\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGCOMMENT_COMMENT_ID " +
                "ON NGGCOMMENT" +
                " (\"COMMENT_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGCOMMENT_TALK_ID " +
                "ON NGGCOMMENT" +
                " (\"TALK_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGCOMMENT_POST_ID " +
                "ON NGGCOMMENT" +
                " (\"POST_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGCOMMENT_COMMENT_POST_KEY " +
                "ON NGGCOMMENT" +
                " (\"COMMENT_POST_KEY\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGCOMMENT_COMMENT_ID_TALK_ID " +
                "ON NGGCOMMENT" +
                " (\"COMMENT_ID\",\"TALK_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGCOMMENT_COMMENT_ID_TALK_ID_POST_ID " +
                "ON NGGCOMMENT" +
                " (\"COMMENT_ID\",\"TALK_ID\",\"POST_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NGGCOMMENT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NGGComment entity) {
        // The statement is reused across entities, so bindings are cleared first. A null field
        // skips its bind and must then read as NULL, not as the previous entity's value.
        stmt.clearBindings();
 
        Integer sourceType = entity.getSourceType();
        if (sourceType != null) {
            stmt.bindLong(1, sourceType);
        }
 
        Integer commentType = entity.getCommentType();
        if (commentType != null) {
            stmt.bindLong(2, commentType);
        }
        // Body, sender and talkId are bound without a null check, and Android's bindString rejects
        // null, so these must be set before insert or update.
        stmt.bindString(3, entity.getBody());
 
        Date time = entity.getTime();
        if (time != null) {
            stmt.bindLong(4, time.getTime());
        }
 
        Boolean delete = entity.getDelete();
        if (delete != null) {
            // Booleans are stored as 1 or 0 and read back with getShort != 0.
            stmt.bindLong(5, delete ? 1L: 0L);
        }
 
        String commentKey = entity.getCommentKey();
        if (commentKey != null) {
            stmt.bindString(6, commentKey);
        }
        stmt.bindString(7, entity.getSender());
        stmt.bindLong(8, entity.getCommentId());
        stmt.bindString(9, entity.getTalkId());
 
        Long postId = entity.getPostId();
        if (postId != null) {
            stmt.bindLong(10, postId);
        }
 
        String commentPostKey = entity.getCommentPostKey();
        if (commentPostKey != null) {
            stmt.bindString(11, commentPostKey);
        }
    }

    @Override
    protected void attachEntity(NGGComment entity) {
        // Hands the entity this DAO's session so its to-one getters and delete, update and refresh
        // work.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Column 5 is COMMENT_KEY, per Properties.CommentKey.
        return cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
    }    

    /** @inheritdoc */
    @Override
    public NGGComment readEntity(Cursor cursor, int offset) {
        // Example: with offset 0, column 3 holding 1500000 becomes new Date(1500000); column 4
        // holding 0 becomes Boolean false, and NULL becomes null.
        NGGComment entity = new NGGComment( //
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // sourceType
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // commentType
            cursor.getString(offset + 2), // body
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // time
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // delete
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // commentKey
            cursor.getString(offset + 6), // sender
            cursor.getLong(offset + 7), // commentId
            cursor.getString(offset + 8), // talkId
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // postId
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // commentPostKey
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NGGComment entity, int offset) {
        entity.setSourceType(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setCommentType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setBody(cursor.getString(offset + 2));
        entity.setTime(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setDelete(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setCommentKey(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSender(cursor.getString(offset + 6));
        entity.setCommentId(cursor.getLong(offset + 7));
        entity.setTalkId(cursor.getString(offset + 8));
        entity.setPostId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setCommentPostKey(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(NGGComment entity, long rowId) {
        // The key is the app-assigned commentKey, so the SQLite rowId is not used.
        return entity.getCommentKey();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(NGGComment entity) {
        if(entity != null) {
            return entity.getCommentKey();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Requires the session from the two-argument constructor. The column order T, T0, T1, T2 fixes
     * the offsets that loadCurrentDeep uses, and the trailing space lets callers append a WHERE
     * clause directly.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getNGGUserDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getNGGTalkDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getNGGPostDao().getAllColumns());
            builder.append(" FROM NGGCOMMENT T");
            builder.append(" LEFT JOIN NGGUSER T0 ON T.\"SENDER\"=T0.\"USER_ID\"");
            builder.append(" LEFT JOIN NGGTALK T1 ON T.\"TALK_ID\"=T1.\"TALK_ID\"");
            builder.append(" LEFT JOIN NGGPOST T2 ON T.\"COMMENT_POST_KEY\"=T2.\"POST_KEY\"");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected NGGComment loadCurrentDeep(Cursor cursor, boolean lock) {
        // The comment's own 11 columns come first, so the related entities start at offset 11.
        NGGComment entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        NGGUser commentSender = loadCurrentOther(daoSession.getNGGUserDao(), cursor, offset);
         // The sender and talk setters reject null, so a missing joined row is skipped and the
         // lazy getter resolves it later.
         if(commentSender != null) {
            entity.setCommentSender(commentSender);
        }
        // Example: if NGGUser had 6 columns, the talk columns would start at 11 + 6 = 17.
        offset += daoSession.getNGGUserDao().getAllColumns().length;

        NGGTalk commentTalk = loadCurrentOther(daoSession.getNGGTalkDao(), cursor, offset);
         if(commentTalk != null) {
            entity.setCommentTalk(commentTalk);
        }
        offset += daoSession.getNGGTalkDao().getAllColumns().length;

        NGGPost commentPost = loadCurrentOther(daoSession.getNGGPostDao(), cursor, offset);
        // This runs even when no post row joined. setCommentPost(null) then sets commentPostKey to
        // null on the returned entity, while sender and talkId keep their column values.
        entity.setCommentPost(commentPost);

        return entity;    
    }
    
    /**
     * Runs the deep SELECT filtered on the primary key, with key.toString() as the argument. A
     * null key or no matching row gives null, and more than one row throws IllegalStateException.
     */
    public NGGComment loadDeep(Long key) {
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load does not run inside an identity-scope lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new NGGComment objects. */
    public List<NGGComment> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<NGGComment> list = new ArrayList<NGGComment>(count);
        
        if (cursor.moveToFirst()) {
            // Locks the identity scope once for the whole loop and reserves room for count
            // entries, which is why loadCurrentDeep gets lock false.
            if (identityScope != null) {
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
        return list;
    }    
    
    /**
     * Closes the cursor even when loading throws.
     */
    protected List<NGGComment> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<NGGComment> queryDeep(String where, String... selectionArg) {
        // where is appended right after the SELECT text, so it must begin with WHERE or another
        // clause and refer to comment columns through alias T.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
     
}
