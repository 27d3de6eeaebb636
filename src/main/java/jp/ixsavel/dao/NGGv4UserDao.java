/*
 * Maps NGGv4User objects to rows of the NGGV4_USER SQLite table for greenDAO's AbstractDao, keyed
 * by the string userId. createTable and dropTable manage the schema. bindValues writes entity
 * fields into statement slots 1 to 7, and both readEntity overloads read them back from cursor
 * columns offset+0 to offset+6. The Properties ordinals, the CREATE TABLE column order, the bind
 * indexes and the cursor offsets must all agree, so adding or reordering a column means changing
 * all four. A null field is stored as SQL NULL, and the Boolean officialized is stored as INTEGER
 * 1 or 0.
 */
package jp.ixsavel.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "NGGV4_USER".
*/
public class NGGv4UserDao extends AbstractDao<NGGv4User, String> {

    /**
     * Must match the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "NGGV4_USER";

    /**
     * Properties of entity NGGv4User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is also cursor offset+0 and bind index 1. The true flag marks this column as
         * the primary key.
         */
        public final static Property UserId = new Property(0, String.class, "userId", true, "USER_ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property CoverImageThumbnailUrl = new Property(3, String.class, "coverImageThumbnailUrl", false, "COVER_IMAGE_THUMBNAIL_URL");
        public final static Property CoverImageUrl = new Property(4, String.class, "coverImageUrl", false, "COVER_IMAGE_URL");
        public final static Property ThumbnailUrl = new Property(5, String.class, "thumbnailUrl", false, "THUMBNAIL_URL");
        /**
         * A Boolean property stored in an INTEGER column, so readers and writers convert between
         * 1/0 and true/false.
         */
        public final static Property Officialized = new Property(6, Boolean.class, "officialized", false, "OFFICIALIZED");
    }


    public NGGv4UserDao(DaoConfig config) {
        super(config);
    }
    
    public NGGv4UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on both the table and the index, so with ifNotExists true a
        // repeated call succeeds instead of failing on either statement.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // USER_ID is TEXT PRIMARY KEY NOT NULL, and a separate index on USER_ID is created right
        // after the table; the other six columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"NGGV4_USER\" (" + //
                "\"USER_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: userId
                "\"NAME\" TEXT," + // 1: name
                "\"DESCRIPTION\" TEXT," + // 2: description
                "\"COVER_IMAGE_THUMBNAIL_URL\" TEXT," + // 3: coverImageThumbnailUrl
                "\"COVER_IMAGE_URL\" TEXT," + // 4: coverImageUrl
                "\"THUMBNAIL_URL\" TEXT," + // 5: thumbnailUrl
                "\"OFFICIALIZED\" INTEGER);"); // 6: officialized
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGV4_USER_USER_ID ON NGGV4_USER" +
                " (\"USER_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw an SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NGGV4_USER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NGGv4User entity) {
        // The compiled statement is reused across entities. Without clearing it, a null field
        // would keep the previous entity's bound value instead of becoming NULL.
        stmt.clearBindings();
 
        // The key is bound without a null check. Android's bindString rejects null with
        // IllegalArgumentException, so an entity without a userId cannot be inserted.
        stmt.bindString(1, entity.getUserId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        String coverImageThumbnailUrl = entity.getCoverImageThumbnailUrl();
        if (coverImageThumbnailUrl != null) {
            stmt.bindString(4, coverImageThumbnailUrl);
        }
 
        String coverImageUrl = entity.getCoverImageUrl();
        if (coverImageUrl != null) {
            stmt.bindString(5, coverImageUrl);
        }
 
        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(6, thumbnailUrl);
        }
 
        Boolean officialized = entity.getOfficialized();
        if (officialized != null) {
            // true binds 1 and false binds 0; a null Boolean is left unbound and so stays NULL.
            stmt.bindLong(7, officialized ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, which starts at offset within the
        // cursor row.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public NGGv4User readEntity(Cursor cursor, int offset) {
        // offset lets the entity be read from a cursor whose row also holds other columns before
        // this entity's seven.
        NGGv4User entity = new NGGv4User( //
            cursor.getString(offset + 0), // userId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // coverImageThumbnailUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // coverImageUrl
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // thumbnailUrl
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0 // officialized
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NGGv4User entity, int offset) {
        // Refreshes an existing object in place with the same column order as the constructing
        // overload, so both must change together.
        entity.setUserId(cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCoverImageThumbnailUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCoverImageUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setThumbnailUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // Any non-zero stored value reads as true. For example, 1 gives true, 0 gives false, and
        // NULL gives null.
        entity.setOfficialized(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(NGGv4User entity, long rowId) {
        // The key is the entity's own userId, so the SQLite rowId returned by the insert is
        // ignored.
        return entity.getUserId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(NGGv4User entity) {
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
        // Returning true allows the base class to update existing rows of this entity.
        return true;
    }
    
}
