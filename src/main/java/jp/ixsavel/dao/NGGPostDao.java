/*
 * Maps NGGPost objects to rows of the NGGPOST SQLite table through greenDAO's AbstractDao, keyed
 * by the string POST_KEY column. Writes go through bindValues, which fills statement parameters in
 * Properties order; reads go through readKey and the two readEntity methods, which pull the same
 * columns from a cursor starting at an offset. Deep loading builds one SELECT that joins the talk,
 * user and open graph tables, and loadCurrentDeep walks the joined cursor in the same column order
 * that getSelectDeep emitted. The deep methods need the DaoSession passed to the two-argument
 * constructor.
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
 * DAO for table "NGGPOST".
*/
public class NGGPostDao extends AbstractDao<NGGPost, String> {

    /**
     * createTable, dropTable and getSelectDeep spell this name out as literals, so renaming the
     * table means changing each of them too.
     */
    public static final String TABLENAME = "NGGPOST";

    /**
     * Properties of entity NGGPost.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the cursor column index relative to offset, and bindValues uses ordinal
         * plus one as the 1-based parameter index; the SQL column order in createTable must match.
         */
        public final static Property PostType = new Property(0, int.class, "postType", false, "POST_TYPE");
        public final static Property Body = new Property(1, String.class, "body", false, "BODY");
        public final static Property Good = new Property(2, Long.class, "good", false, "GOOD");
        public final static Property RtCount = new Property(3, Long.class, "rtCount", false, "RT_COUNT");
        public final static Property CommentCount = new Property(4, Long.class, "commentCount", false, "COMMENT_COUNT");
        public final static Property Time = new Property(5, java.util.Date.class, "time", false, "TIME");
        public final static Property LocalId = new Property(6, String.class, "localId", false, "LOCAL_ID");
        public final static Property Delete = new Property(7, Boolean.class, "delete", false, "DELETE");
        public final static Property CreationDate = new Property(8, java.util.Date.class, "creationDate", false, "CREATION_DATE");
        public final static Property TwitterFlag = new Property(9, Boolean.class, "twitterFlag", false, "TWITTER_FLAG");
        public final static Property TalkCode = new Property(10, String.class, "talkCode", false, "TALK_CODE");
        /**
         * The only property flagged as primary key; it is a String, so every key-taking method in
         * this DAO works with text keys.
         */
        public final static Property PostKey = new Property(11, String.class, "postKey", true, "POST_KEY");
        public final static Property PostId = new Property(12, long.class, "postId", false, "POST_ID");
        public final static Property TalkId = new Property(13, String.class, "talkId", false, "TALK_ID");
        public final static Property Sender = new Property(14, String.class, "sender", false, "SENDER");
        public final static Property UrlBase64 = new Property(15, String.class, "urlBase64", false, "URL_BASE64");
    };

    /**
     * Stays null when the one-argument constructor is used, so attachEntity then hands the entity
     * a null session, and the deep-loading methods need this field set.
     */
    private DaoSession daoSession;

    /**
     * Cached deep SELECT text, built on first use by getSelectDeep and reused afterwards.
     */
    private String selectDeep;

    public NGGPostDao(DaoConfig config) {
        super(config);
    }
    
    public NGGPostDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on the table and every index, so calling with ifNotExists true on
        // an existing schema creates nothing and fails on nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // POST_TYPE, BODY, POST_KEY, POST_ID and TALK_ID are NOT NULL; Dates and Booleans are
        // stored in INTEGER columns, as milliseconds and as 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "\"NGGPOST\" (" + //
                "\"POST_TYPE\" INTEGER NOT NULL ," + // 0: postType
                "\"BODY\" TEXT NOT NULL ," + // 1: body
                "\"GOOD\" INTEGER," + // 2: good
                "\"RT_COUNT\" INTEGER," + // 3: rtCount
                "\"COMMENT_COUNT\" INTEGER," + // 4: commentCount
                "\"TIME\" INTEGER," + // 5: time
                "\"LOCAL_ID\" TEXT," + // 6: localId
                "\"DELETE\" INTEGER," + // 7: delete
                "\"CREATION_DATE\" INTEGER," + // 8: creationDate
                "\"TWITTER_FLAG\" INTEGER," + // 9: twitterFlag
                "\"TALK_CODE\" TEXT," + // 10: talkCode
                "\"POST_KEY\" TEXT PRIMARY KEY NOT NULL UNIQUE ," + // 11: postKey
                "\"POST_ID\" INTEGER NOT NULL ," + // 12: postId
                "\"TALK_ID\" TEXT NOT NULL ," + // 13: talkId
                "\"SENDER\" TEXT," + // 14: sender
                "\"URL_BASE64\" TEXT);"); // 15: urlBase64
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGPOST_LOCAL_ID ON NGGPOST" +
                " (\"LOCAL_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGPOST_POST_KEY ON NGGPOST" +
                " (\"POST_KEY\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGPOST_POST_ID ON NGGPOST" +
                " (\"POST_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGPOST_TALK_ID ON NGGPOST" +
                " (\"TALK_ID\");");
        // Composite index for lookups filtering on both POST_ID and TALK_ID.
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGPOST_POST_ID_TALK_ID ON NGGPOST" +
                " (\"POST_ID\",\"TALK_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NGGPOST\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NGGPost entity) {
        // The statement is reused across entities, so clearing first makes every parameter skipped
        // by a null check below bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
        // Parameter index is ordinal plus one, for example Good at ordinal 2 binds to index 3.
        stmt.bindLong(1, entity.getPostType());
        // Body and talkId are bound without a null check; Android's bindString rejects null, so
        // both must be set before insert or update.
        stmt.bindString(2, entity.getBody());
 
        Long good = entity.getGood();
        if (good != null) {
            stmt.bindLong(3, good);
        }
 
        Long rtCount = entity.getRtCount();
        if (rtCount != null) {
            stmt.bindLong(4, rtCount);
        }
 
        Long commentCount = entity.getCommentCount();
        if (commentCount != null) {
            stmt.bindLong(5, commentCount);
        }
 
        Date time = entity.getTime();
        if (time != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds it with new Date(long).
            stmt.bindLong(6, time.getTime());
        }
 
        String localId = entity.getLocalId();
        if (localId != null) {
            stmt.bindString(7, localId);
        }
 
        Boolean delete = entity.getDelete();
        if (delete != null) {
            // True becomes 1 and false 0; readEntity turns any non-zero value back into true.
            stmt.bindLong(8, delete ? 1l: 0l);
        }
 
        Date creationDate = entity.getCreationDate();
        if (creationDate != null) {
            stmt.bindLong(9, creationDate.getTime());
        }
 
        Boolean twitterFlag = entity.getTwitterFlag();
        if (twitterFlag != null) {
            stmt.bindLong(10, twitterFlag ? 1l: 0l);
        }
 
        String talkCode = entity.getTalkCode();
        if (talkCode != null) {
            stmt.bindString(11, talkCode);
        }
 
        String postKey = entity.getPostKey();
        // A null postKey leaves POST_KEY bound as NULL, which the NOT NULL primary key rejects, so
        // the key must be set before insert.
        if (postKey != null) {
            stmt.bindString(12, postKey);
        }
        // postId is a primitive long, so it is always bound, as 0 when never set.
        stmt.bindLong(13, entity.getPostId());
        stmt.bindString(14, entity.getTalkId());
 
        String sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(15, sender);
        }
 
        String urlBase64 = entity.getUrlBase64();
        if (urlBase64 != null) {
            stmt.bindString(16, urlBase64);
        }
    }

    @Override
    protected void attachEntity(NGGPost entity) {
        super.attachEntity(entity);
        // After the base class registers the entity, it receives the session held in daoSession.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // POST_KEY is column 11 of this table's block; the offset lets the caller read it when
        // this table's columns start later in a joined row.
        return cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11);
    }    

    /** @inheritdoc */
    @Override
    public NGGPost readEntity(Cursor cursor, int offset) {
        // Argument order must match the NGGPost constructor; postType, body, postId and talkId are
        // read without null checks because their columns are NOT NULL.
        NGGPost entity = new NGGPost( //
            cursor.getInt(offset + 0), // postType
            cursor.getString(offset + 1), // body
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // good
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // rtCount
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // commentCount
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // time
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // localId
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // delete
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // creationDate
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // twitterFlag
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // talkCode
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // postKey
            cursor.getLong(offset + 12), // postId
            cursor.getString(offset + 13), // talkId
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // sender
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15) // urlBase64
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NGGPost entity, int offset) {
        // Refills an existing entity in place with the same column-to-field mapping as the
        // constructor path above.
        entity.setPostType(cursor.getInt(offset + 0));
        entity.setBody(cursor.getString(offset + 1));
        entity.setGood(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setRtCount(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setCommentCount(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setLocalId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDelete(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setCreationDate(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setTwitterFlag(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setTalkCode(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setPostKey(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPostId(cursor.getLong(offset + 12));
        entity.setTalkId(cursor.getString(offset + 13));
        entity.setSender(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setUrlBase64(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(NGGPost entity, long rowId) {
        // The key is the entity's own postKey, so the SQLite rowId from the insert is not used.
        return entity.getPostKey();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(NGGPost entity) {
        // Null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getPostKey();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates on NGGPost rows.
        return true;
    }

    /**
     * Column order is post (T), talk (T0), user (T1), open graph (T2); loadCurrentDeep relies on
     * that order when it steps its offset.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getNGGTalkDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getNGGUserDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getNGGOpenGraphDao().getAllColumns());
            builder.append(" FROM NGGPOST T");
            // LEFT JOINs keep a post row when no talk, user or open graph matches; the joined
            // columns are then all NULL.
            builder.append(" LEFT JOIN NGGTALK T0 ON T.\"TALK_ID\"=T0.\"TALK_ID\"");
            builder.append(" LEFT JOIN NGGUSER T1 ON T.\"SENDER\"=T1.\"USER_ID\"");
            builder.append(" LEFT JOIN NGGOPEN_GRAPH T2 ON T.\"URL_BASE64\"=T2.\"URL_BASE64\"");
            // Trailing space lets loadDeep and queryDeep append their clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected NGGPost loadCurrentDeep(Cursor cursor, boolean lock) {
        // Post columns occupy 0 to 15, so offset becomes 16; if the talk DAO has n columns, user
        // columns start at 16 plus n.
        NGGPost entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        NGGTalk postTalk = loadCurrentOther(daoSession.getNGGTalkDao(), cursor, offset);
         // A missing talk leaves the entity's existing postTalk untouched, while sender and open
         // graph below are set even when the join found nothing.
         if(postTalk != null) {
            entity.setPostTalk(postTalk);
        }
        offset += daoSession.getNGGTalkDao().getAllColumns().length;

        NGGUser postSender = loadCurrentOther(daoSession.getNGGUserDao(), cursor, offset);
        entity.setPostSender(postSender);
        offset += daoSession.getNGGUserDao().getAllColumns().length;

        NGGOpenGraph postOpenGraph = loadCurrentOther(daoSession.getNGGOpenGraphDao(), cursor, offset);
        entity.setPostOpenGraph(postOpenGraph);

        return entity;    
    }

    /**
     * The Long key is turned into its decimal string and compared against POST_KEY; a null key
     * returns null without querying.
     */
    public NGGPost loadDeep(Long key) {
        // The base class check throws unless the table has exactly one primary key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        // The key goes in as a selection argument for the placeholder written by
        // appendColumnsEqValue, not spliced into the SQL.
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Lock is true here because this is a single load with no surrounding identity scope
            // lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Runs on every exit, including the null return and the exception above.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new NGGPost objects. */
    public List<NGGPost> loadAllDeepFromCursor(Cursor cursor) {
        // Count presizes the list; an empty cursor fails moveToFirst and yields an empty list
        // without touching the identity scope.
        int count = cursor.getCount();
        List<NGGPost> list = new ArrayList<NGGPost>(count);
        
        if (cursor.moveToFirst()) {
            // The scope is locked once for the whole batch and sized for count entries, which is
            // why each loadCurrentDeep call passes lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally releases the scope even if reading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Closes the cursor whether or not loading succeeds, so callers must not reuse it.
     */
    protected List<NGGPost> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<NGGPost> queryDeep(String where, String... selectionArg) {
        // The where text is appended right after the deep SELECT, so it must begin with a clause
        // such as WHERE and refer to columns through the aliases T, T0, T1 and T2; selectionArg
        // fills its placeholders.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
