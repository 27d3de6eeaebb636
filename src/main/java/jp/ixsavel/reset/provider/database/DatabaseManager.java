/*
 * Keeps two lazily created DAO sessions over one SQLite open helper, one readable and one
 * writable, and offers lookups for users, talks, posts and comments built on the readable session.
 * The constructor runs first: when the database file is missing or the saved schema version
 * differs, it resets the stored gap versions, then it creates the helper with write-ahead logging.
 * Sessions are built on the first openReadableDb or openWritableDb call and reused until
 * closeDbConnections drops them. Each lookup opens the readable session itself, so no setup call
 * is needed. On any exception a lookup prints the stack trace and returns null.
 */
package jp.ixsavel.reset.provider.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import jp.ixsavel.dao.DaoMaster;
import jp.ixsavel.dao.DaoSession;
import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGCommentDao;
import jp.ixsavel.dao.NGGDevOpenHelper;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGPostDao;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGTalkDao;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.dao.NGGUserDao;
import jp.ixsavel.utils.DatabaseUtil;
import jp.ixsavel.utils.GapVersionUtil;

public final class DatabaseManager implements IDatabaseManager {
    private Context mContext;

    /**
     * Readable and writable sessions are cached separately; a null session is the signal for
     * openReadableDb or openWritableDb to open its database again.
     */
    private DaoSession mDaoSessionReadable;
    private DaoSession mDaoSessionWritable;
    private DaoMaster mDaoMasterReadable;
    private DaoMaster mDaoMasterWritable;

    /**
     * The raw connections behind the sessions, kept so closeDbConnections, isOpen and dropDatabase
     * can reach them directly.
     */
    private SQLiteDatabase mDatabaseReadable;
    private SQLiteDatabase mDatabaseWritable;

    /**
     * Assigned in the constructor and set to null only by closeDbConnections.
     */
    private DaoMaster.DevOpenHelper mHelper;


    public DatabaseManager(final Context context) {
        super();
        // Applicaitonのcontextを渡す。
        this.mContext = context.getApplicationContext();

        // If the file is absent, or the saved version is 17 while DATABASE_VERSION is 18, the
        // three gap versions become 0 and 18 is saved, so a later start with the same schema skips
        // this block.
        long version = DatabaseUtil.getCurrentDatabaseVersion(mContext);
        if(!DatabaseUtil.databaseExists(mContext, DATABASE_NAME) || version != DATABASE_VERSION){
            GapVersionUtil.saveDeletedGapVersion(context, 0);
            GapVersionUtil.saveTalkGapVersion(context, 0);
            GapVersionUtil.saveUserGapVersion(context, 0);
            DatabaseUtil.saveCurrentDatabaseVersion(mContext, DATABASE_VERSION);
        }

        // データベースを開く
        mHelper = new NGGDevOpenHelper(mContext, DATABASE_NAME, null);
        // Set before this class opens either database, so both connections are opened with
        // write-ahead logging.
        mHelper.setWriteAheadLoggingEnabled(true);
    }

    //-------------------------------------------------------------------------------------------
    //
    // Interface Implements
    //
    //-------------------------------------------------------------------------------------------

    /**
     * 読み込み可能なデータベースセッションを取得する。
     * <p>既に開いているデータベースがある場合はそれを返す。
     * <p>開いているデータベースがない場合は、
     * データベースを開いてDaoMasterを作成し、セッションを取得して返す。
     */
    @Override
    public DaoSession getDaoSessionReadable() throws SQLiteException {
        // Delegates to openReadableDb, so an existing cached session is returned without
        // reopening.
        return openReadableDb();
    }

    /**
     * 書き込み可能なデータベースセッションを取得する。
     * <p>既に開いているデータベースがある場合はそれを返す。
     * <p>開いているデータベースがない場合は、
     * データベースを開いてDaoMasterを作成し、セッションを取得して返す。
     */
    @Override
    public DaoSession getDaoSessionWritable() throws SQLiteException {
        return openWritableDb();
    }

    /**
     * データベースを開く。
     * データベースを開いてDaoMasterを作成し、セッションを取得して返す。
     */
    @Override
    public DaoSession openReadableDb() throws SQLiteException {

        // Only the first call, or the first call after closeDbConnections, opens a database; later
        // calls return the cached session. An SQLiteException from getReadableDatabase reaches the
        // caller.
        if (mDaoSessionReadable == null) {
            if (mDatabaseReadable != null) {
                mDatabaseReadable = null;
            }
            mDatabaseReadable = mHelper.getReadableDatabase();
            mDaoMasterReadable = new DaoMaster(mDatabaseReadable);
            mDaoSessionReadable = mDaoMasterReadable.newSession();
        }
        return mDaoSessionReadable;
    }

    /**
     * データベースを開く。
     * データベースを開いてDaoMasterを作成し、セッションを取得して返す。
     */
    @Override
    public DaoSession openWritableDb() throws SQLiteException {
        // Same lazy rule as the readable side: a database is opened only while no writable session
        // is cached.
        if (mDaoSessionWritable == null) {
            if (mDatabaseWritable != null) {
                mDatabaseWritable = null;
            }
            mDatabaseWritable = mHelper.getWritableDatabase();
            mDaoMasterWritable = new DaoMaster(mDatabaseWritable);
            mDaoSessionWritable = mDaoMasterWritable.newSession();
        }
        return mDaoSessionWritable;
    }

    @Override
    public void closeDbConnections() {
        // The writable side is torn down before the readable one. Each session is cleared and then
        // set to null, so the next open call builds a fresh session.
        if (mDaoSessionWritable != null) {
            mDaoSessionWritable.clear();
            mDaoSessionWritable = null;
        }
        // The isOpen check skips a connection that is already closed; the field is not set to null
        // because the open methods replace it.
        if (mDatabaseWritable != null && mDatabaseWritable.isOpen()) {
            mDatabaseWritable.close();
        }
        if (mDaoSessionReadable != null) {
            mDaoSessionReadable.clear();
            mDaoSessionReadable = null;
        }
        if (mDatabaseReadable != null && mDatabaseReadable.isOpen()) {
            mDatabaseReadable.close();
        }
        // Closing the helper releases the connection it manages, and then the field is set to
        // null.
        if (mHelper != null) {
            mHelper.close();
            mHelper = null;
        }
    }

    @Override
    public synchronized void dropDatabase() {
        try {
            openWritableDb();
            DaoMaster.dropAllTables(mDatabaseWritable, true);
            mHelper.onCreate(mDatabaseWritable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cacheClear();
    }

    @Override
    public void cacheClear() {
        // Both sessions are cleared but kept, whereas closeDbConnections also drops them.
        if (mDaoSessionReadable != null) {
            mDaoSessionReadable.clear();
        }

        if (mDaoSessionWritable != null) {
            mDaoSessionWritable.clear();
        }
    }

    /**
     * True only when both connections have been opened and neither is closed. For example, after
     * only openReadableDb it returns false because the writable connection is still null.
     */
    public boolean isOpen() {
        try {
            if (mDatabaseReadable == null || mDatabaseWritable == null) {
                return false;
            }

            return mDatabaseReadable.isOpen() && mDatabaseWritable.isOpen();
        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Removes the database file by name through the Context and leaves the sessions and the helper
     * as they are.
     */
    public void deleteDatabase() {
        if (mContext != null) {
            mContext.deleteDatabase(DATABASE_NAME);
        }
    }

    //-------------------------------------------------------------------------------------------
    //
    // Private Fields / Constants
    //
    //-------------------------------------------------------------------------------------------

    private static final String DATABASE_NAME = "jp-ixsavel-DB-version-18";
    /**
     * Compared in the constructor with the version saved by DatabaseUtil. Changing it triggers the
     * gap-version reset on the next construction.
     */
    private static final long DATABASE_VERSION = 18L;

    /**
     * ユーザIDでユーザを取得します。
     */
    public NGGUser getUserByUserId(String userId) {
        // A null id returns null without touching the database. Otherwise the user is loaded by
        // primary key, and a missing row gives null.
        if (userId == null) {
            return null;
        }

        NGGUser user = null;
        try {
            openReadableDb();

            NGGUserDao dao = mDaoSessionReadable.getNGGUserDao();
            user = dao.load(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * トークコードもしくはIDでトークを取得する。
     */
    public NGGTalk getTalkByTalkId(String talkId) {
        if (talkId == null) {
            return null;
        }

        NGGTalk talk = null;
        try {
            openReadableDb();
            NGGTalkDao dao = mDaoSessionReadable.getNGGTalkDao();
            talk = dao.load(talkId);
            // When no row has this primary key, the value is matched against the talk code
            // instead, so the one parameter accepts either form.
            if (null == talk) {
                talk = dao.queryBuilder()
                        .where(NGGTalkDao.Properties.TalkCode.eq(talkId))
                        .unique();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return talk;
    }

    /**
     * トークIDとコメントIDでコメントを取得する。
     */
    public NGGComment getTalkCommentByTalkIdAndCommentId(String talkId, Integer commentId) {
        // An empty or null talk id, or a null comment id, returns null before any query runs.
        if (TextUtils.isEmpty(talkId) || null == commentId) {
            return null;
        }

        NGGComment comment = null;
        try {
            openReadableDb();
            NGGCommentDao dao = mDaoSessionReadable.getNGGCommentDao();
            // Rows with SourceType 2 are excluded here but required by both getPostComment
            // overloads, so the two lookups never return the same row.
            comment = dao.queryBuilder()
                    .where(
                            NGGCommentDao.Properties.TalkId.eq(talkId),
                            NGGCommentDao.Properties.CommentId.eq(commentId),
                            NGGCommentDao.Properties.SourceType.notEq(2)
                    )
                    .unique();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return comment;
    }

    /**
     * Uses the same talk and comment keys as the talk comment lookup, adds the post id, and
     * accepts only rows with SourceType 2.
     */
    public NGGComment getPostComment(String talkId, Integer commentId, Long postId) {
        if (TextUtils.isEmpty(talkId)
                || null == commentId
                || null == postId) {
            return null;
        }

        NGGComment comment = null;
        try {
            openReadableDb();
            NGGCommentDao dao = mDaoSessionReadable.getNGGCommentDao();
            comment = dao.queryBuilder()
                    .where(
                            NGGCommentDao.Properties.TalkId.eq(talkId),
                            NGGCommentDao.Properties.CommentId.eq(commentId),
                            NGGCommentDao.Properties.PostId.eq(postId),
                            NGGCommentDao.Properties.SourceType.eq(2))
                    .unique();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return comment;
    }

    /**
     * CommentKeyとSourceTypeからコメントを取得します。
     */
    public NGGComment getPostComment(String commentKey) {
        // A row whose key matches but whose SourceType is not 2 is not returned, so the result is
        // null.
        if (TextUtils.isEmpty(commentKey)) {
            return null;
        }

        NGGComment comment = null;
        try {
            openReadableDb();
            NGGCommentDao dao = mDaoSessionReadable.getNGGCommentDao();
            comment = dao.queryBuilder()
                    .where(
                            NGGCommentDao.Properties.CommentKey.eq(commentKey),
                            NGGCommentDao.Properties.SourceType.eq(2))
                    .unique();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return comment;
    }

    /**
     * トークIDと投稿IDで投稿を取得します。
     */
    public NGGPost getPostByTalkIdAndPostId(String talkId, Integer postId) {
        if (TextUtils.isEmpty(talkId) || null == postId) {
            return null;
        }

        NGGPost post = null;
        try {
            openReadableDb();
            NGGPostDao dao = mDaoSessionReadable.getNGGPostDao();
            post = dao.queryBuilder()
                    .where(
                            NGGPostDao.Properties.TalkId.eq(talkId),
                            NGGPostDao.Properties.PostId.eq(postId)
                    )
                    .unique();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return post;
    }

    /**
     * PostKeyから投稿を取得します。
     */
    public NGGPost getPostByTalkIdAndPostId(String postKey) {
        // Only null is rejected here. An empty key still runs the query, whereas the two-argument
        // overload rejects empty strings through TextUtils.isEmpty.
        if (null == postKey) {
            return null;
        }

        NGGPost post = null;
        try {
            openReadableDb();
            NGGPostDao dao = mDaoSessionReadable.getNGGPostDao();
            post = dao.queryBuilder()
                    .where(
                            NGGPostDao.Properties.PostKey.eq(postKey)
                    )
                    .unique();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return post;
    }
}
