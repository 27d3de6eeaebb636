package jp.ixsavel.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 18): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 18;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        NGGPostDao.createTable(db, ifNotExists);
        NGGCommentDao.createTable(db, ifNotExists);
        NGGUserDao.createTable(db, ifNotExists);
        NGGv4UserDao.createTable(db, ifNotExists);
        NGGTalkDao.createTable(db, ifNotExists);
        NGGOpenGraphDao.createTable(db, ifNotExists);
        NGGConversationDao.createTable(db, ifNotExists);
        NGGConversationMessageDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        NGGPostDao.dropTable(db, ifExists);
        NGGCommentDao.dropTable(db, ifExists);
        NGGUserDao.dropTable(db, ifExists);
        NGGv4UserDao.dropTable(db, ifExists);
        NGGTalkDao.dropTable(db, ifExists);
        NGGOpenGraphDao.dropTable(db, ifExists);
        NGGConversationDao.dropTable(db, ifExists);
        NGGConversationMessageDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(NGGPostDao.class);
        registerDaoClass(NGGCommentDao.class);
        registerDaoClass(NGGUserDao.class);
        registerDaoClass(NGGv4UserDao.class);
        registerDaoClass(NGGTalkDao.class);
        registerDaoClass(NGGOpenGraphDao.class);
        registerDaoClass(NGGConversationDao.class);
        registerDaoClass(NGGConversationMessageDao.class);
    }
    
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
