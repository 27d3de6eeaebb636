package jp.ixsavel.reset.model.net.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.growthpush.GrowthPush;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nonnull;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.exception.ApiError;
import jp.ixsavel.exception.ConnectionError;
import jp.ixsavel.model.request.registration.AccountRegisterRequest;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.model.response.ResultDto;
import jp.ixsavel.model.response.registration.AccountCallCheckResponse;
import jp.ixsavel.model.response.registration.AccountFacebookInfoResponse;
import jp.ixsavel.model.response.registration.AccountInheritInfoResponse;
import jp.ixsavel.model.response.registration.AccountInheritResponse;
import jp.ixsavel.model.response.registration.AccountPreregisterResponse;
import jp.ixsavel.model.response.registration.AccountPublishResponse;
import jp.ixsavel.model.response.registration.AccountRegisterResponse;
import jp.ixsavel.model.response.registration.AccountTwitterAccessTokenResponse;
import jp.ixsavel.model.response.registration.AccountTwitterInfoResponse;
import jp.ixsavel.rx.assertions.Assertions;
import jp.ixsavel.rx.functions.ApiErrorCheckFunction;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.AddressBookUtil;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.DeviceInfoUtil;
import jp.ixsavel.utils.GapVersionUtil;
import jp.ixsavel.utils.LogUtil;
import jp.ixsavel.utils.RecommendUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.utils.WebViewUtil;
import jp.ixsavel.view.activity.registration.MailLoginActivity;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public final class AccountModelHandler extends BaseModelHandler {

    private UserApiClient mApiClient;

    public AccountModelHandler(@Nonnull Context context) {
        // The two false flags are passed to BaseModelHandler, and their meaning is defined there.
        // The client is kept cast, so the account endpoints can be called directly.
        super(context, new UserApiClient(context), false, false);
        mApiClient = (UserApiClient) getApiClient();
    }

    private static void showAlertDialog(Context context, int code, String message) {
        Intent intent = new Intent("action_alert_dialog");
        intent.putExtra("action_alert_dialog_message", message);
        intent.putExtra("action_alert_dialog_error_code", code);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * ユーザー登録済みか判定
     *
     * @return ユーザー登録済みの場合はtrue
     */
    public Observable<Boolean> isRegistered() {
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        String authId = AppSettingUtil.loadAuthId(mContext);
        // Both the UUID and the auth id must be non-empty. The UUID alone only means a code was
        // requested, which is what isRequestedAuthCode tests.
        boolean isExists = !TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(authId);
        // The value is read at call time, not when subscribed. The flatMap is an identity step and
        // changes nothing.
        return Observable.just(isExists)
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean aBoolean) {
                        return Observable.just(aBoolean);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザー登録済みか判定
     *
     * @return ユーザー登録済みの場合はtrue
     */
    public boolean checkRegistered() {
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        String authId = AppSettingUtil.loadAuthId(mContext);
        return !TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(authId);
    }

    /**
     * 認証コール・メール送信済みか判定
     *
     * @return 認証コール・メール送信済みの場合true
     */
    public boolean isRequestedAuthCode() {
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        return !TextUtils.isEmpty(uuid);
    }

    /**
     * 登録トークーンが保持されているか判定します
     * 登録トークンは認証コードの検証が終わった後に保持される値です
     * @return 登録トークンが保持されている場合true
     */
    public boolean hasRegistToken() {
        String registToken = AppSettingUtil.loadRegistToken(mContext);
        return !TextUtils.isEmpty(registToken);
    }

    /**
     * 認証コール発信要求を送信します
     *
     * @param carrier キャリア
     * @param phone   電話番号
     * @return 要求レスポンス
     */
    public Observable<Void> requestAuthCode(final int carrier, final String phone) {
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        // The application UUID is created once and kept. Every publish, preregister and login call
        // reuses it, so the server sees the same device id across the whole flow. Clearing app
        // data is what makes a new one.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            AppSettingUtil.saveApplicationUUID(mContext, uuid);
        }
        // The phone and carrier are saved before the request is sent, so they stay stored even
        // when the call fails. Later, validateAuthCode and requestPhoneAuth read the phone back
        // from here.
        AppSettingUtil.saveRegistPhone(mContext, phone);
        AppSettingUtil.saveCarrier(mContext, String.valueOf(carrier));
        return mApiClient.accountPublish(phone, uuid, carrier)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountPublishResponse, Void>() {
                    @Override
                    public Void call(AccountPublishResponse accountPublishResponse) {
                        // These are the login type codes used in this class: 1 is phone, 2 is
                        // mail, 4 is Facebook and 8 is Twitter. Each value is a separate bit.
                        saveLoginType(1);
                        // Any nickname and thumbnail left from an earlier SNS preregister are
                        // cleared, so the profile step starts empty.
                        AppSettingUtil.saveRegisterNickname(mContext, "");
                        AppSettingUtil.saveRegisterThumbnail(mContext, "");
                        AppSettingUtil.saveAuthPhoneNumber(mContext, accountPublishResponse.ivrAddress);
                        return null;
                    }
                });
    }

    /**
     * メール送信要求を送信します
     *
     * @param mail メールアドレス
     * @return 要求レスポンス
     */
    public Observable<Void> requestMailAuthCode(final String mail) {
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            AppSettingUtil.saveApplicationUUID(mContext, uuid);
        }
        AppSettingUtil.saveRegisterMail(mContext, mail);
        return mApiClient.accountMailPublish(mail, uuid)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountPublishResponse, Void>() {
                    @Override
                    public Void call(AccountPublishResponse accountPublishResponse) {
                        saveLoginType(2);
                        AppSettingUtil.saveRegisterNickname(mContext, "");
                        AppSettingUtil.saveRegisterThumbnail(mContext, "");
                        // The address echoed back by the server replaces the one saved before the
                        // request.
                        AppSettingUtil.saveRegisterMail(mContext, accountPublishResponse.mail);
                        return null;
                    }
                });
    }

    /**
     * 認証コードを検証します
     *
     * @param verifyCode 認証コード
     * @return 要求レスポンス
     */
    public Observable<Void> validateAuthCode(String verifyCode) {
        // This reads the phone saved by requestAuthCode. If that step was skipped, the stored
        // value is whatever the settings return for a missing key.
        String phone =  AppSettingUtil.loadRegistPhone(mContext);
        return mApiClient.accountPreregister(phone, verifyCode)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountPreregisterResponse, Void>() {
                    @Override
                    public Void call(AccountPreregisterResponse accountPreregisterResponse) {
                        // Holding the regist token is what hasRegistToken checks. It is the
                        // prerequisite for the inherit, SNS info and register calls.
                        AppSettingUtil.saveRegistToken(mContext, accountPreregisterResponse.regist.registToken);
                        return null;
                    }
                });
    }

    /**
     * 登録時にメールにて受け取ったコードを使用してメールアドレスを検証します
     * @param verifyCode 認証コード
     * @return 要求レスポンス
     */
    public Observable<Void> validateMailAuthCode(String verifyCode) {
        String mail = AppSettingUtil.loadRegisterMail(mContext);
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            AppSettingUtil.saveApplicationUUID(mContext, uuid);
        }
        return mApiClient.accountMailPreregister(mail, verifyCode, uuid)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountPreregisterResponse, Void>() {
                    @Override
                    public Void call(AccountPreregisterResponse accountPreregisterResponse) {
                        // Unlike the phone path, this one tolerates a missing regist block and
                        // then saves nothing. The mail is overwritten only when the server returns
                        // a non-empty one.
                        if (accountPreregisterResponse != null && accountPreregisterResponse.regist != null) {
                            AppSettingUtil.saveRegistToken(mContext, accountPreregisterResponse.regist.registToken);
                            if (! TextUtils.isEmpty(accountPreregisterResponse.regist.mail)) {
                                AppSettingUtil.saveRegisterMail(mContext, accountPreregisterResponse.regist.mail);
                            }
                        }
                        return null;
                    }
                });
    }

    /**
     * 保存されている認証電話番号を取得します
     * @return 認証電話番号
     **/
    public Observable<String> getAuthenticationPhoneNumber() {

        // The phone number is read when this method is called, not on the IO scheduler, so the
        // subscribeOn does not move that read.
        return Observable.just(AppSettingUtil.loadAuthPhoneNumber(mContext))
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 認証コールのチェックを要求します
     *
     * @return 要求レスポンス
     */
    public Observable<Void> requestPhoneAuth() {
        String phone =  AppSettingUtil.loadRegistPhone(mContext);
        return mApiClient.accountCallcheck(phone)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountCallCheckResponse, Void>() {
                    @Override
                    public Void call(AccountCallCheckResponse accountCallCheckResponse) {
                        AppSettingUtil.saveRegistToken(mContext, accountCallCheckResponse.regist.registToken);
                        return null;
                    }
                });
    }

    /**
     * 引き継ぎ情報を要求します
     *
     * @return 要求レスポンス
     */
    public Observable<OldUser> requestInheritInfo() {
        String registToken = AppSettingUtil.loadRegistToken(mContext);
        return mApiClient.accountInheritInfo(registToken)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends AccountInheritInfoResponse>>() {
                    @Override
                    public Observable<? extends AccountInheritInfoResponse> call(Throwable throwable) {
                        if (throwable instanceof ApiError) {
                            ApiError apiError = (ApiError) throwable;
                            // Code 1005 is swallowed: the stream resumes with an empty
                            // AccountInheritInfoResponse, so the map below emits a null user and
                            // callers must treat null as "nothing to inherit". Non-ApiError
                            // throwables take this same path and are swallowed as well.
                            if (apiError.code == 1005) {
                                // 1005は無視して空のレスポンスを返す
                            } else {
                                // Codes other than 1005 are rethrown with type forced to 0, so the
                                // error handler shows them as a toast and never as a dialog. The
                                // original type is dropped on purpose here.
                                ApiError newApiError = new ApiError(apiError.code, 0, apiError.getMessage());
                                // 通常エラー処理を行うためエラーを投げなおす
                                throw newApiError;
                            }
                        }
                        // A freshly built response has no user, so the map step passes null
                        // downstream rather than an error.
                        return Observable.just(new AccountInheritInfoResponse());
                    }
                })
                .map(new Func1<AccountInheritInfoResponse, OldUser>() {
                    @Override
                    public OldUser call(AccountInheritInfoResponse accountInheritInfoResponse) {
                        return accountInheritInfoResponse.user;
                    }
                });
    }

    /**
     * アカウント情報の引き継ぎを実行します
     *
     * @return 要求レスポンス
     */
    public Observable<Void> requestInherit() {
        String registToken = AppSettingUtil.loadRegistToken(mContext);
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        return mApiClient.accountInherit(registToken, uuid)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountInheritResponse, Void>() {
                    @Override
                    public Void call(AccountInheritResponse accountInheritResponse) {
                        saveAccountInfo(accountInheritResponse);
                        return null;
                    }
                });
    }

    /**
     * アカウント登録情報をクリアします
     */
    public void clearRegistrationData() {
        // Clearing app data also removes the application UUID and auth id, so checkRegistered
        // becomes false and the next request generates a new UUID.
        AppSettingUtil.clearAppData(mContext);
        WebViewUtil.removeCookie(mContext);
    }

    /**
     * twitter認証情報を要求します(AccessToken, AccessSecret を指定する場合)
     *
     * @return 要求レスポンス
     */
    public Observable<OldUser> requestTwitterInfo(String accessToken, String accessSecret) {
        String registToken = AppSettingUtil.loadRegistToken(mContext);
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        return mApiClient.accountTwitterInfo(registToken, accessToken, accessSecret, uuid)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountTwitterInfoResponse, OldUser>() {
                    @Override
                    public OldUser call(AccountTwitterInfoResponse accountTwitterInfoResponse) {
                        return accountTwitterInfoResponse.user;
                    }
                });
    }

    /**
     * twitter認証情報を要求します(登録トークンのみ指定する場合)
     *
     * @return 要求レスポンス
     */
    public Observable<OldUser> requestTwitterInfo() {
        String registToken = AppSettingUtil.loadRegistToken(mContext);
        return mApiClient.accountTwitterInfo(registToken)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountTwitterInfoResponse, OldUser>() {
                    @Override
                    public OldUser call(AccountTwitterInfoResponse accountTwitterInfoResponse) {
                        return accountTwitterInfoResponse.user;
                    }
                });
    }

    /**
     * facebook認証情報を要求します
     *
     * @return 要求レスポンス
     */
    public Observable<OldUser> requestFacebookInfo(String facebookToken) {
        String registToken = AppSettingUtil.loadRegistToken(mContext);
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        return mApiClient.accountFacebookInfo(registToken, facebookToken, uuid)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountFacebookInfoResponse, OldUser>() {
                    @Override
                    public OldUser call(AccountFacebookInfoResponse accountFacebookInfoResponse) {
                        return accountFacebookInfoResponse.user;
                    }
                });
    }

    public Observable<AccountTwitterAccessTokenResponse> requestTwitterAccessToken() {
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        return mApiClient.accountTwitterAccessToken(uuid)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountTwitterAccessTokenResponse, AccountTwitterAccessTokenResponse>() {
                    @Override
                    public AccountTwitterAccessTokenResponse call(AccountTwitterAccessTokenResponse accountTwitterAccessTokenResponse) {
                        return accountTwitterAccessTokenResponse;
                    }
                });
    }

    public Observable<NGGTalk> requestAccountRegister(String nickname, String profile, Uri thumUri, String talkId) {
        String registToken = AppSettingUtil.loadRegistToken(mContext);
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        AccountRegisterRequest request = new AccountRegisterRequest(nickname, registToken, uuid, talkId);
        request.detail = profile;
        if (thumUri != null) {
            request.addMultipart("image", thumUri);
        }

        return mApiClient.accountRegister(request)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountRegisterResponse, NGGTalk>() {
                    @Override
                    public NGGTalk call(AccountRegisterResponse accountRegisterResponse) {
                        // 認証トークンの保存
                        AppSettingUtil.saveAuthId(mContext, accountRegisterResponse.authId);
                        UserUtil.saveLoginUserId(mContext, accountRegisterResponse.user.userId);
                        try {
                            GrowthPush.getInstance().trackEvent("system_register");
                            // 削除済みギャップのバージョンを保存
                            GapVersionUtil.saveDeletedGapVersion(mContext, (accountRegisterResponse.user.update == null) ? System.currentTimeMillis() * 1000L : accountRegisterResponse.user.update.longValue());
                            // API設定を保存
                            UserUtil.saveUserSetting(mContext, accountRegisterResponse.userSetting);
                        } catch (JsonProcessingException e) {
                            // あり得なさそうだが一応考慮
                            throw new IllegalStateException(e);
                        }
                        // ログイン情報を保存
                        TalkModelHandler talkModelHandler = new TalkModelHandler(mContext);
                        talkModelHandler.saveUserDto(accountRegisterResponse.user);
                        // 推薦機能を利用可能にする
                        RecommendUtil.saveActivateStatus(mContext, true);
                        // When a talkId was sent and the server returned a talk, the saved talk is
                        // emitted. Otherwise the stream emits null, so subscribers must accept a
                        // null NGGTalk.
                        if (accountRegisterResponse.talk != null) {
                            // saveTalkDto is called on the main thread, because observeOn comes
                            // earlier in the chain than this map.
                            return talkModelHandler.saveTalkDto(accountRegisterResponse.talk);
                        }
                        return null;
                    }
                });
    }

    public Observable<AccountPreregisterResponse> facebookPreregister(String facebookId, String facebookToken) {
        return facebookPreregister(facebookId, facebookToken, false);
    }

    public Observable<AccountPreregisterResponse> facebookPreregister(String facebookId, String facebookToken, boolean isLogin) {
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            AppSettingUtil.saveApplicationUUID(mContext, uuid);
        }
        return mApiClient.accountFacebookPreregister(facebookId, facebookToken, uuid)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext, isLogin))
                .map(new Func1<AccountPreregisterResponse, AccountPreregisterResponse>() {
                    @Override
                    public AccountPreregisterResponse call(AccountPreregisterResponse accountPreregisterResponse) {
                        // SNS連携
                        saveLoginType(4);
                        AppSettingUtil.saveRegistToken(mContext, accountPreregisterResponse.regist.registToken);
                        // Null SNS fields are stored as "" so that later reads of the register
                        // fields never see null.
                        AppSettingUtil.saveRegisterNickname(mContext, (accountPreregisterResponse.snsUser.nickname != null) ? accountPreregisterResponse.snsUser.nickname : "");
                        AppSettingUtil.saveRegisterDescription(mContext, (accountPreregisterResponse.snsUser.description != null) ? accountPreregisterResponse.snsUser.description : "");
                        AppSettingUtil.saveRegisterThumbnail(mContext, (accountPreregisterResponse.snsUser.image != null) ? accountPreregisterResponse.snsUser.image : "");
                        return accountPreregisterResponse;
                    }
                });
    }

    public Observable<AccountPreregisterResponse> twitterPreregister(final String token, final String secret, final String verifier) {
        return twitterPreregister(token, secret, verifier, false);
    }

    public Observable<AccountPreregisterResponse> twitterPreregister(final String token, final String secret, final String verifier, boolean isLogin) {
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            AppSettingUtil.saveApplicationUUID(mContext, uuid);
        }
        return mApiClient.accountTwitterPreregister(token, secret, verifier, uuid)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext, isLogin))
                .map(new Func1<AccountPreregisterResponse, AccountPreregisterResponse>() {
                    @Override
                    public AccountPreregisterResponse call(AccountPreregisterResponse accountPreregisterResponse) {
                        // twitter連携
                        saveLoginType(8);
                        AppSettingUtil.saveRegistToken(mContext, accountPreregisterResponse.regist.registToken);
                        AppSettingUtil.saveRegisterNickname(mContext, (accountPreregisterResponse.snsUser.nickname != null) ? accountPreregisterResponse.snsUser.nickname : "");
                        AppSettingUtil.saveRegisterDescription(mContext, (accountPreregisterResponse.snsUser.description != null) ? accountPreregisterResponse.snsUser.description : "");
                        AppSettingUtil.saveRegisterThumbnail(mContext, (accountPreregisterResponse.snsUser.image != null) ? accountPreregisterResponse.snsUser.image : "");
                        return accountPreregisterResponse;
                    }
                });
    }

    public Observable<Void> facebookLogin(String facebookId, String facebookToken) {
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            AppSettingUtil.saveApplicationUUID(mContext, uuid);
        }
        return mApiClient.accountFacebookLogin(facebookId, facebookToken, uuid)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountInheritResponse, Void>() {
                    @Override
                    public Void call(AccountInheritResponse accountInheritResponse) {
                        // SNS連携
                        saveLoginType(4);
                        // The stored auth id and user make checkRegistered true from here on.
                        // Recommend activation is also switched on in this Facebook path, which
                        // the Twitter and mail logins do not do.
                        saveAccountInfo(accountInheritResponse);
                        // 推薦機能を利用可能にする
                        RecommendUtil.saveActivateStatus(mContext, true);
                        return null;
                    }
                });
    }

    public Observable<Void> twitterLogin(String token, String secret, String verifier) {
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            AppSettingUtil.saveApplicationUUID(mContext, uuid);
        }
        return mApiClient.accountTwitterLogin(token, secret, verifier, uuid)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountInheritResponse, Void>() {
                    @Override
                    public Void call(AccountInheritResponse accountInheritResponse) {
                        // ログインタイプを保持
                        saveLoginType(8);
                        saveAccountInfo(accountInheritResponse);
                        return null;
                    }
                });
    }

    public Observable<Void> mailLogin(String mail, String password) {
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            AppSettingUtil.saveApplicationUUID(mContext, uuid);
        }
        return mApiClient.accountMailLogin(mail, password, uuid)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<AccountInheritResponse, Void>() {
                    @Override
                    public Void call(AccountInheritResponse accountInheritResponse) {
                        // ログインタイプを保持
                        saveLoginType(2);
                        saveAccountInfo(accountInheritResponse);
                        return null;
                    }
                });
    }

    public Observable<Void> passwordCheck(String password) {
        return mApiClient.accountPasswordCheck(password)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new HttpErrorAction(mContext))
                .map(new Func1<HttpResponseDto, Void>() {
                    @Override
                    public Void call(HttpResponseDto dto) {
                        return null;
                    }
                });
    }

    /**
     * 電話帳情報をアップロードします
     *
     * @return 要求レスポンス
     */
    public Observable<Void> requestAddressbookUpload() {
        String phoneNumber = AppSettingUtil.loadRegistPhone(mContext);
        // The saved registration phone is preferred. The device number is a fallback and may
        // itself be empty.
        if (TextUtils.isEmpty(phoneNumber)) {
            // 保存されていない場合は端末から取得
            phoneNumber = DeviceInfoUtil.getPhoneNumber(mContext);
        }
        final String finalPhoneNumber = phoneNumber;
        final String telephones = AddressBookUtil.getAllPhoneNumberCommaDelimited(mContext, finalPhoneNumber);
        // An empty address book still counts as an update. The time is stamped and the pending
        // flag cleared, so no request is made and the stream emits a single null.
        if (TextUtils.isEmpty(telephones)) {
            AddressBookUtil.saveLastUpdateTime(mContext, System.currentTimeMillis());
            AddressBookUtil.saveUpload(mContext, false);
            return Observable.just(null);
        }
        // setToken runs first so the upload carries auth. A 401 is retried through the
        // unauthorized retry function, and the error check sees each failure before that retry.
        return setToken()
                .flatMap(new Func1<Void, Observable<HttpResponseDto>>() {
                    @Override
                    public Observable<HttpResponseDto> call(Void aVoid) {
                        return mApiClient.addressbookUpload(telephones);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<HttpResponseDto, Void>() {
                    @Override
                    public Void call(HttpResponseDto addressBookUploadResponse) {
                        Assertions.AssertNoUiThread();
                        // 最終更新日を保存
                        AddressBookUtil.saveLastUpdateTime(mContext, System.currentTimeMillis());
                        AddressBookUtil.saveUpload(mContext, false);
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Callers rely on this order: the auth id, the user id, the settings, then the user record. A
     * settings serialization failure stops the sequence after the ids are written.
     */
    private void saveAccountInfo(AccountInheritResponse accountInheritResponse) {
        // 認証トークンの保存
        AppSettingUtil.saveAuthId(mContext, accountInheritResponse.authId);
        UserUtil.saveLoginUserId(mContext, accountInheritResponse.user.userId);
        try {
            // API設定を保存
            UserUtil.saveUserSetting(mContext, accountInheritResponse.userSetting);
        } catch (JsonProcessingException e) {
            // あり得なさそうだが一応考慮
            throw new IllegalStateException(e);
        }
        // ログイン情報を保存
        TalkModelHandler talkModelHandler = new TalkModelHandler(mContext);
        talkModelHandler.saveUserDto(accountInheritResponse.user);
    }

    public void saveLoginType(long type) {
        AppSettingUtil.saveLoginType(mContext, type);
    }

    /**
     * This is a side-effect-only error hook. It reports errors to the user but never consumes or
     * changes them, so subscribers still receive onError.
     */
    static class HttpErrorAction implements Action1<Throwable> {

        Context context;
        boolean isLogin = false;

        HttpErrorAction(Context context) {
            this.context = context;
        }

        HttpErrorAction(Context context, boolean isLogin) {
            this.context = context;
            this.isLogin = isLogin;
        }

        @Override
        public void call(Throwable throwable) {
            // doOnError can run on any thread, so Toasts and activity starts are posted to the
            // main looper rather than run in place.
            Handler handler = new Handler(Looper.getMainLooper());
            if (throwable instanceof ConnectionError) {
                final ConnectionError connectionError = (ConnectionError) throwable;
                String message = context.getString(R.string.label_error_generic_message);
                try {
                    // The body of a ConnectionError is parsed as JSON into ResultDto. If that
                    // parse fails, the generic message stays and the exception is only logged.
                    ResultDto errorResponse = ObjectMapperProxy.getPropertyIgnoreInstance().readValue(connectionError.message, ResultDto.class);
                    if (errorResponse != null) {
                        // A parsed response whose message is null would make the toast text null.
                        // Only a null errorResponse falls back to the generic text.
                        message = errorResponse.message;
                    }
                } catch (IOException e) {
                    LogUtil.me(e);
                }
                final String finalMessage = message;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, finalMessage, Toast.LENGTH_LONG).show();
                    }
                });
            } else if (throwable instanceof ApiError) {
                String message = context.getString(R.string.label_error_generic_message);
                final ApiError apiError = (ApiError) throwable;
                final int type = apiError.type;
                // Codes 1000 to 1999 carry a server message that is shown as-is. Codes outside
                // that range show a generic or fixed text. For example, 401 shows the
                // regist-token-expired label, 700 keeps the generic message, and 503 shows
                // "code:503".
                if (apiError.code < 1000 || apiError.code >= 2000) {
                    if (apiError.code == 700 || apiError.code == 401) {
                        if (apiError.code == 401) {
                            message = context.getString(R.string.label_regist_token_expire);
                        }
                    } else {
                        message = String.format("code:%d", apiError.code);
                    }
                } else {
                    message = apiError.getMessage();
                }
                // With isLogin set, code 1008 produces no toast, no dialog and no redirect. Only
                // the preregister overloads that take isLogin can turn this on. The error itself
                // still reaches the subscriber, because doOnError only observes it.
                if (apiError.code == 1008 && isLogin) {
                    // 指定された場合のみ無視
                    return;
                }
                final String finalMessage = message;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Type 0 means a toast. Any other type is broadcast as an alert dialog
                        // through showAlertDialog, so a receiver must be registered for
                        // "action_alert_dialog" or the message is lost.
                        if (type == 0) {
                            // トーストエラー
                            Toast.makeText(context, finalMessage, Toast.LENGTH_LONG).show();
                        } else {
                            // ダイアログエラー
                            showAlertDialog(context, apiError.code, finalMessage);
                        }
                        // 未登録ならログイン画面へ遷移
                        if (apiError.code == 1007) {
                            String uuid = AppSettingUtil.loadApplicationUUID(context);
                            String authId = AppSettingUtil.loadAuthId(context);
                            boolean isExists = !TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(authId);
                            if (!isExists) {
                                Intent intent = new Intent(context, MailLoginActivity.class);
                                // The context may not be an Activity, so NEW_TASK is needed for
                                // startActivity to succeed from it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                    }
                });
            }
        }
    }

}
