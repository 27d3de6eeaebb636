/*
 * Keeps a stamp-use history in one static list, newest first and capped at 48 entries, stored as
 * JSON in private shared preferences, and caches each pack's thumbnail asset paths.
 * addStampHistory changes only the list in memory, so saveStampHistory must run afterwards to keep
 * it. loadStampHistory reads preferences only while the list is empty. migrateOldStamps replaces
 * the list with rows from an older SQLite database, saves them and deletes that database.
 */
package jp.ixsavel.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class StampHelper {

    private final static String FILE_NAME = "STAMP_HISTORY";
    private final static String HISTORY_KEY = "jp.ixsavel.stamp_history";

    /**
     * Shared static history, newest first; loadStampHistory reads preferences only while it is
     * empty.
     */
    private final static List<String> mStampHistoryList = new ArrayList<>();
    /**
     * Cache from pack id to its thumbnail asset paths, filled on first request and never evicted;
     * callers get the cached list instance itself.
     */
    private static Map<String, List<String>> mStampPathListMap = new Hashtable<>();
    public final static String OLD_STAMP_DB_NAME = "ixsavel.db";
    private final static int HISTORY_MAX_COUNT = 48;

    /**
     * Reads thumbnailPath rows ordered by id DESC so the newest use comes first, matching the
     * list's order. If the query throws SQLException, for example because the table is absent, the
     * database is deleted and the history is left untouched.
     */
    public static void migrateOldStamps(Context context) {
        DBOpenHelper helper = new DBOpenHelper(context, OLD_STAMP_DB_NAME, null, 1);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor historyCur;
        try {
            historyCur = db.query("stamp_history", new String[]{"thumbnailPath"}, null, null, null, null, "id DESC");
        } catch (SQLException e) {
            e.printStackTrace();
            helper.close();
            context.deleteDatabase(OLD_STAMP_DB_NAME);
            return;
        }

        if (historyCur != null) {
            List<String> list = new ArrayList<>();
            historyCur.moveToFirst();
            while (!historyCur.isAfterLast()) {
                list.add(historyCur.getString(historyCur.getColumnIndex("thumbnailPath")));
                historyCur.moveToNext();
            }
            historyCur.close();
            helper.close();

            // The migrated rows replace the current history entirely rather than merging with it.
            mStampHistoryList.clear();
            mStampHistoryList.addAll(list);
            // saveStampHistory writes nothing for an empty list, so an empty old table stores
            // nothing, but the database is still deleted below.
            saveStampHistory(context);

            context.deleteDatabase(OLD_STAMP_DB_NAME);
        }
    }

    public static List<String> getStampThumbnailPathList(Context context, String packId) throws IOException {
        if (!mStampPathListMap.isEmpty() && mStampPathListMap.get(packId) != null) {
            return mStampPathListMap.get(packId);
        }

        List<String> result = new ArrayList<>();
        String stampDirectoryPath = "pack/" + packId + "/thumbnail";
        String stampList[] = getAssetList(context, stampDirectoryPath);

        for (String stampFileName : stampList) {
            result.add(stampDirectoryPath + "/" + stampFileName);
        }

        mStampPathListMap.put(packId, result);
        return result;
    }


    private static String[] getAssetList(Context context, String path) throws IOException {
        return context.getResources().getAssets().list(path);
    }

    /**
     * Moves the path to the head: with history [A, B, C], adding C gives [C, A, B] and adding D
     * gives [D, A, B, C]. Empty or null paths are ignored.
     */
    public static void addStampHistory(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        int position = -1;
        int size = mStampHistoryList.size();
        for (int i = 0; i < size; i++) {
            if (path.equals(mStampHistoryList.get(i))) {
                position = i;
                break;
            }
        }
        if (position > 0) {
            mStampHistoryList.remove(position);
        }
        mStampHistoryList.remove(path);
        mStampHistoryList.add(0, path);

        if (mStampHistoryList.size() <= HISTORY_MAX_COUNT) {
            return;
        }

        // The head is copied before clear() because subList is a view of the list being cleared.
        // With 49 entries, the oldest one is dropped.
        ArrayList<String> arrayList = new ArrayList<>(mStampHistoryList.subList(0, HISTORY_MAX_COUNT));
        mStampHistoryList.clear();
        mStampHistoryList.addAll(arrayList);
    }

    /**
     * An empty history returns early, so a cleared history is never written through this method.
     * apply() writes in the background.
     */
    public static void saveStampHistory(Context context) {
        if (mStampHistoryList.size() == 0) {
            return;
        }
        Gson gson = new Gson();
        String json = gson.toJson(mStampHistoryList);
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(HISTORY_KEY, json).apply();
    }

    /**
     * Returns the shared static list, not a copy, so a caller that changes it changes the history.
     * When no JSON is stored, it returns an immutable empty list and leaves the cache empty.
     */
    @Nullable
    public static List<String> loadStampHistory(Context context) {
        if (mStampHistoryList.size() > 0) {
            return mStampHistoryList;
        }

        String historyJson = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(HISTORY_KEY, "");
        if (TextUtils.isEmpty(historyJson)) {
            return Collections.emptyList();
        }

        List<String> result;
        Gson gson = new Gson();
        result = gson.fromJson(historyJson, new TypeToken<ArrayList<String>>() {
        }.getType());
        mStampHistoryList.clear();
        mStampHistoryList.addAll(result);
        return mStampHistoryList;
    }

    /**
     * Returns the second "/" segment: "pack/a/thumbnail/x.png" gives "a". A path without a "/"
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String getPackId(String path) {
        String packId = path.split("/")[1];
        return packId;
    }

    /**
     * Returns the text between the first and second "_": "pack/a/thumbnail/s_12_b.png" gives "12".
     */
    public static String getStampOrEmojiId(String path) {
        String id = path.split("_")[1];
        return id;
    }

    /**
     * Opens the legacy file at version 1. onCreate and onUpgrade do nothing, so a newly created
     * file has no tables, and the query in migrateOldStamps then throws and the file is deleted.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {
        public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
