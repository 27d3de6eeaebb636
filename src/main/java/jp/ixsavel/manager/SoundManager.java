package jp.ixsavel.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import jp.ixsavel.R;

/**
 * 効果音を鳴らすマネージャー
 * (未読数が増えた時の通知音)
 */
public class SoundManager {

    private SoundPool mSoundPool;
    private int mNotificationSoundId;
    private boolean mLoaded = false;
    /** 読み込み完了前に再生が要求された */
    private boolean mPlayPending = false;

    public SoundManager(Context context) {
        mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (sampleId != mNotificationSoundId || status != 0) {
                    return;
                }
                mLoaded = true;
                // A request made while the sound was still loading plays now, once.
                if (mPlayPending) {
                    mPlayPending = false;
                    playNotificationSound();
                }
            }
        });
        mNotificationSoundId = mSoundPool.load(context, R.raw.ganguru, 1);
    }

    /**
     * 通知音を鳴らす
     * Before the sound has loaded, the request is kept and played when loading completes.
     */
    public void playNotificationSound() {
        if (mSoundPool == null) {
            return;
        }
        if (!mLoaded) {
            mPlayPending = true;
            return;
        }
        mSoundPool.play(mNotificationSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /**
     * 解放する。以後の再生要求は無視される
     */
    public void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }
}
