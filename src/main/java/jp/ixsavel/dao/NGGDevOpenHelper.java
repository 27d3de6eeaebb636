package jp.ixsavel.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

/**
 * Open helper used by DatabaseManager. The database only caches server data: on a schema upgrade
 * every table is dropped and created again, and DatabaseManager resets the gap versions so the
 * next sync starts from zero against the fresh schema.
 */
public class NGGDevOpenHelper extends DaoMaster.DevOpenHelper {

    public NGGDevOpenHelper(Context context, String name, CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DaoMaster.dropAllTables(db, true);
        onCreate(db);
    }
}
