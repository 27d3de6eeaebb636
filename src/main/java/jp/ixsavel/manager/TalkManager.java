package jp.ixsavel.manager;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.utils.LogUtil;

import rx.Observable;
import rx.functions.Func1;

/**
 * トーク情報を取得するマネージャー
 */
public class TalkManager {

    private final TalkModelHandler mTalkModelHandler;

    public TalkManager(@NonNull Context context) {
        mTalkModelHandler = new TalkModelHandler(context);
    }

    /**
     * トーク情報を取得する
     * The talk saved in the DB is used first; without one it is fetched from the server. If the
     * fetch fails, null is emitted, so the caller always gets one item.
     * @param talkId トークID
     * @return the talk, or null when it is unknown
     */
    public Observable<NGGTalk> getTalkModel(final String talkId) {
        return mTalkModelHandler.getTalkWithObservable(talkId)
                .flatMap(new Func1<NGGTalk, Observable<NGGTalk>>() {
                    @Override
                    public Observable<NGGTalk> call(NGGTalk talk) {
                        if (talk != null) {
                            return Observable.just(talk);
                        }
                        return mTalkModelHandler.requestOneTalkInfo(talkId)
                                .onErrorReturn(new Func1<Throwable, NGGTalk>() {
                                    @Override
                                    public NGGTalk call(Throwable throwable) {
                                        LogUtil.me(throwable);
                                        return null;
                                    }
                                });
                    }
                });
    }
}
