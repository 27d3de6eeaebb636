/*
 * Contract for reaching and managing the local database: lazily opened readable and writable
 * sessions, closing the connections, dropping all tables and clearing session caches.
 */
package jp.ixsavel.reset.provider.database;

import android.database.sqlite.SQLiteException;

import jp.ixsavel.dao.DaoSession;

public interface IDatabaseManager {

    /**
     * 読み込み可能なセッションを取得する
     */
    DaoSession getDaoSessionReadable();

    /**
     * 書き込み可能なセッションを取得する
     */
    DaoSession getDaoSessionWritable();

    /**
     * 読み込み可能なデータベースを開く
     */
    DaoSession openReadableDb() throws SQLiteException;

    /**
     * 書き込み可能なデータベースを開く
     */
    DaoSession openWritableDb() throws SQLiteException;

    /**
     * データベースを閉じる
     */
    void closeDbConnections();

    /**
     * データベースを削除するメソッド
     */
    void dropDatabase();

    /**
     * キャッシュをクリアする。
     */
    void cacheClear();
}
