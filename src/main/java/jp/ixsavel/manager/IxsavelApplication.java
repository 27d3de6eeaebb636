package jp.ixsavel.manager;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.stetho.Stetho;
import com.growthpush.GrowthPush;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.push.GrowthPushReceiveHandler;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.utils.DebugUtil;
import jp.ixsavel.utils.GrowthPushUtil;

/**
 * アプリケーションクラス
 */
public class IxsavelApplication extends Application {

    /** アプリケーションのContext。onCreateで設定される */
    public static Application gAppContext;

    /**
     * Cleared by MainActivity.onDestroy. BaseProgressBarActivity releases the socket when the last
     * activity goes away and this flag is false.
     */
    public static boolean keepScocketConnection = false;

    /** ホームのトーク一覧。トーク画面の縦スワイプで使う */
    private static List<NGGTalk> sHomeTalkList = new ArrayList<>();

    /** Null unless the debug memory-leak switch was on at start. */
    private static RefWatcher sRefWatcher;

    /** 表示中の会話コード。会話画面が前面にいない時は空文字 */
    private String mCurrentConversationCode = "";

    @Override
    public void onCreate() {
        super.onCreate();
        gAppContext = this;

        // The debug switches take effect from a restart, so they are read once here, before
        // anything builds an OkHttp client.
        if (ApplicationConst.IS_DEBUG) {
            if (LeakCanary.isInAnalyzerProcess(this)) {
                return;
            }
            if (DebugUtil.getMemoryLeak(this)) {
                sRefWatcher = LeakCanary.install(this);
            }
            ApplicationConst.IS_STETHO = DebugUtil.getStetho(this);
            if (ApplicationConst.IS_STETHO) {
                Stetho.initializeWithDefaults(this);
            }
        }

        // 画像
        Fresco.initialize(this);

        // DB: a handler opens the shared database, so screens that read
        // BaseModelHandler.getWritableDaoSession() before creating their own handler find it open.
        new CommonModelHandler(this);

        // プッシュ
        GrowthPushUtil.initializeGrowthPush(this);
        GrowthPush.getInstance().setReceiveHandler(new GrowthPushReceiveHandler());
        // GrowthBeatReceiver posts on the channel named by the app name (Android 8 and later)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // SNS
        FacebookSdk.sdkInitialize(this);

        registerActivityLifecycleCallbacks(new NGGLifecycleListener());
    }

    /**
     * ホームのトーク一覧を返す
     * @return a copy in the order the home list was given; empty before the first home load
     */
    @NonNull
    public static List<NGGTalk> getHomeTalkList() {
        synchronized (IxsavelApplication.class) {
            return new ArrayList<>(sHomeTalkList);
        }
    }

    /**
     * ホームのトーク一覧を保持する
     * @param talks the talks in the order the home screen shows them; null clears the list
     */
    public static void setHomeTalkList(@Nullable List<NGGTalk> talks) {
        synchronized (IxsavelApplication.class) {
            sHomeTalkList = talks == null ? new ArrayList<NGGTalk>() : new ArrayList<>(talks);
        }
    }

    /**
     * @param context unused; the watcher is process wide
     * @return the leak watcher, or null when leak detection is off
     */
    @Nullable
    public static RefWatcher getRefWatcher(Context context) {
        return sRefWatcher;
    }

    @NonNull
    public String getCurrentConversationCode() {
        return mCurrentConversationCode;
    }

    public void setCurrentConversationCode(@Nullable String conversationCode) {
        mCurrentConversationCode = conversationCode == null ? "" : conversationCode;
    }
}
