package jp.ixsavel.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "NGGOPEN_GRAPH".
*/
public class NGGOpenGraphDao extends AbstractDao<NGGOpenGraph, String> {

    public static final String TABLENAME = "NGGOPEN_GRAPH";

    /**
     * Properties of entity NGGOpenGraph.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Title = new Property(0, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(1, String.class, "description", false, "DESCRIPTION");
        public final static Property Image = new Property(2, String.class, "image", false, "IMAGE");
        public final static Property Site = new Property(3, String.class, "site", false, "SITE");
        public final static Property Url = new Property(4, String.class, "url", false, "URL");
        public final static Property Type = new Property(5, String.class, "type", false, "TYPE");
        public final static Property Locale = new Property(6, String.class, "locale", false, "LOCALE");
        public final static Property UrlBase64 = new Property(7, String.class, "urlBase64", true, "URL_BASE64");
    };


    public NGGOpenGraphDao(DaoConfig config) {
        super(config);
    }
    
    public NGGOpenGraphDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"NGGOPEN_GRAPH\" (" + //
                "\"TITLE\" TEXT," + // 0: title
                "\"DESCRIPTION\" TEXT," + // 1: description
                "\"IMAGE\" TEXT," + // 2: image
                "\"SITE\" TEXT," + // 3: site
                "\"URL\" TEXT," + // 4: url
                "\"TYPE\" TEXT," + // 5: type
                "\"LOCALE\" TEXT," + // 6: locale
                "\"URL_BASE64\" TEXT PRIMARY KEY NOT NULL UNIQUE );"); // 7: urlBase64
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_NGGOPEN_GRAPH_URL_BASE64 ON NGGOPEN_GRAPH" +
                " (\"URL_BASE64\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NGGOPEN_GRAPH\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NGGOpenGraph entity) {
        stmt.clearBindings();
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(1, title);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(2, description);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(3, image);
        }
 
        String site = entity.getSite();
        if (site != null) {
            stmt.bindString(4, site);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(5, url);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }
 
        String locale = entity.getLocale();
        if (locale != null) {
            stmt.bindString(7, locale);
        }
        stmt.bindString(8, entity.getUrlBase64());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
    }    

    /** @inheritdoc */
    @Override
    public NGGOpenGraph readEntity(Cursor cursor, int offset) {
        NGGOpenGraph entity = new NGGOpenGraph( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // title
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // description
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // image
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // site
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // url
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // locale
            cursor.getString(offset + 7) // urlBase64
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NGGOpenGraph entity, int offset) {
        entity.setTitle(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setDescription(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setImage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSite(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLocale(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUrlBase64(cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(NGGOpenGraph entity, long rowId) {
        return entity.getUrlBase64();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(NGGOpenGraph entity) {
        if(entity != null) {
            return entity.getUrlBase64();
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
