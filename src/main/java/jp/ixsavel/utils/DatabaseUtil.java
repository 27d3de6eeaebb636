/*
 * Keeps the last saved database version in a private SharedPreferences file, and checks whether a
 * named database file exists in the app's database directory.
 */
package jp.ixsavel.utils;

import android.content.Context;

import java.io.File;

import javax.annotation.Nonnull;

public class DatabaseUtil {
    private static final String DATABASE_PREF_NAME = "ixsavel_database_info";
    private static final String KEY_DATABASE_VERSION = DATABASE_PREF_NAME + ".database_version";

    /**
     * apply writes asynchronously, so the value can be read at once in this process but may not
     * yet be on disk.
     */
    public static void saveCurrentDatabaseVersion(@Nonnull Context context, long version) {
        context.getSharedPreferences(DATABASE_PREF_NAME, Context.MODE_PRIVATE)
               .edit()
               .putLong(KEY_DATABASE_VERSION, version)
               .apply();
    }

    /**
     * Returns -1 until a version has been saved.
     */
    public static long getCurrentDatabaseVersion(@Nonnull Context context) {
        return context.getSharedPreferences(DATABASE_PREF_NAME, Context.MODE_PRIVATE)
               .getLong(KEY_DATABASE_VERSION, -1L);
    }

    public static boolean databaseExists(@Nonnull Context context, String databaseName) {
        File dbFile = context.getApplicationContext().getDatabasePath(databaseName);
        if (!dbFile.exists()) {
            return false;
        }
        return true;
    }
}
