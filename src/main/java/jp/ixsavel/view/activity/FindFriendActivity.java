package jp.ixsavel.view.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jp.ixsavel.R;
import jp.ixsavel.adapter.FindFriendAdapter;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.SNSOldUser;
import jp.ixsavel.model.api.UserSettingDto;
import jp.ixsavel.presenters.AppSettingPresenter;
import jp.ixsavel.presenters.views.AppSettingView;
import jp.ixsavel.reset.model.entities.view.SNSConnectionInfo;
import jp.ixsavel.reset.model.event.UserFollowStatusEvent;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.reset.provider.sns.FacebookManager;
import jp.ixsavel.reset.provider.sns.TwitterManager;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.AddressBookUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.GrowthPushUtil;
import jp.ixsavel.utils.PermissionUtil;
import jp.ixsavel.utils.StringUtil;
import jp.ixsavel.utils.UserUtil;

/**
 * 友だちを探す画面。
 * Rows for connecting Twitter, Facebook and the address book, then the friends found through them
 * and the recommended users. Follow taps in the list are collected and sent when the screen is
 * left: follows in one /user/follows request, unfollows one by one.
 */
public class FindFriendActivity extends BaseSecondaryActivity implements FindFriendAdapter.ItemClickListener,
        AppSettingView {
    public static final String FROM_PUSH_NOTIFICATION = "FindFriendActivity.frome_push_notification";
    private static final long LAUNCH_DELAY = 500L;
    private static final int REQUEST_READ_CONTACTS = 1;

    private FindFriendAdapter mAdapter;
    private AppSettingPresenter mPresenter;
    private UserModelHandler mUserModelHandler;
    private TwitterManager mTwitterManager;
    private FacebookManager mFacebookManager;
    private boolean mFromPushNotification;

    /**
     * Follow states changed on this screen and not yet sent, keyed by user id.
     */
    private final Map<String, Boolean> mPendingFollowMap = new HashMap<>();
    /**
     * Users followed on this screen, so a reloaded list keeps showing them as followed.
     */
    private final Map<String, Boolean> mFollowedMap = new HashMap<>();

    public static void launchActivity(Context context) {
        context.startActivity(new Intent(context, FindFriendActivity.class));
    }

    /**
     * スキームから開く場合、前の画面の遷移が終わってから開く
     */
    public static void launchActivityWithDelay(final Context context) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                launchActivity(context);
            }
        }, LAUNCH_DELAY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_recycler_view);
        setToolBarTitle(R.string.find_friend);
        mToolbar.setNavigationIcon(R.drawable.vector_arrow_back_black);

        GrowthPushUtil.sendGrowthPushOpenRate(getIntent());
        mFromPushNotification = getIntent().getBooleanExtra(FROM_PUSH_NOTIFICATION, false);

        mUserModelHandler = new UserModelHandler(this);
        mPresenter = new AppSettingPresenter(this, this);
        setPresenter(mPresenter);

        mAdapter = new FindFriendAdapter(this, this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.common_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        mAdapter.reloadAll(createSNSConnectionInfoList());
        loadUsers();

        // 登録時に電話帳のアップロードを選んでいた場合
        if (AddressBookUtil.loadRegisterUpload(this)) {
            uploadAddressBook();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        sendFollowStatus();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // プッシュ通知から直接開いた場合は、戻るとメイン画面へ
        if (mFromPushNotification && isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mTwitterManager != null) {
            mTwitterManager.onActivityResult(requestCode, resultCode, data);
        } else if (mFacebookManager != null) {
            mFacebookManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_CONTACTS && PermissionUtil.isPermissionGranted(grantResults)) {
            uploadAddressBook();
        }
    }

    private List<SNSConnectionInfo> createSNSConnectionInfoList() {
        UserSettingDto userSetting = UserUtil.loadUserSetting(this);
        List<SNSConnectionInfo> list = new ArrayList<>();

        SNSConnectionInfo twitter = new SNSConnectionInfo();
        twitter.type = SNSConnectionInfo.SNS_TYPE_TWIITER;
        twitter.hasConnected = UserUtil.isLoginWithTwitter(this);
        twitter.name = userSetting != null && userSetting.twitter != null ? userSetting.twitter.screenName : "";
        list.add(twitter);

        SNSConnectionInfo facebook = new SNSConnectionInfo();
        facebook.type = SNSConnectionInfo.SNS_TYPE_FACEBOOK;
        facebook.hasConnected = UserUtil.isLoginWithFacebook(this);
        facebook.name = userSetting != null && userSetting.facebook != null ? userSetting.facebook.name : "";
        list.add(facebook);

        SNSConnectionInfo phoneBook = new SNSConnectionInfo();
        phoneBook.type = SNSConnectionInfo.SNS_TYPE_PHONE_BOOK;
        phoneBook.hasConnected = AddressBookUtil.loadLastUploadTime(this) > 0;
        phoneBook.name = "";
        list.add(phoneBook);

        return list;
    }

    /**
     * SNS・電話帳の友だちとおすすめユーザーを読み込む
     */
    private void loadUsers() {
        mCompositeSubscription.add(mUserModelHandler.requestRecommendFriends()
                .subscribe(new CrashlyticsObserver<List<SNSOldUser>>() {
                    @Override
                    public void onNext(List<SNSOldUser> users) {
                        super.onNext(users);
                        mAdapter.loadSNSUser(users);
                        mAdapter.freshCurrentItems(mFollowedMap);
                    }
                }));
        mCompositeSubscription.add(mUserModelHandler.requestRecommendUsers()
                .subscribe(new CrashlyticsObserver<List<OldUser>>() {
                    @Override
                    public void onNext(List<OldUser> users) {
                        super.onNext(users);
                        mAdapter.load755UserList(users);
                        mAdapter.freshCurrentItems(mFollowedMap);
                    }
                }));
    }

    private void reload() {
        mAdapter.reloadAll(createSNSConnectionInfoList());
        loadUsers();
    }

    @Override
    public void clickedOnSNSInfoItem(int snsType) {
        switch (snsType) {
            case SNSConnectionInfo.SNS_TYPE_TWIITER:
                twitterCertificate();
                break;
            case SNSConnectionInfo.SNS_TYPE_FACEBOOK:
                facebookCertificate();
                break;
            case SNSConnectionInfo.SNS_TYPE_PHONE_BOOK:
                uploadAddressBook();
                break;
            default:
                break;
        }
    }

    private void twitterCertificate() {
        mTwitterManager = new TwitterManager(this);
        mTwitterManager.authTwitter(new TwitterManager.TwitterCallback() {
            @Override
            public void onCompleted(@Nullable String token, @Nullable String tokenSecret, @Nullable String userId) {
                if (token != null && tokenSecret != null && userId != null) {
                    showProgressDialog();
                    mPresenter.twitterPreregister(token, tokenSecret, userId);
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.authentication_failed), Snackbar.LENGTH_SHORT).show();
                }
                mTwitterManager = null;
            }
        });
    }

    private void facebookCertificate() {
        mFacebookManager = new FacebookManager(this);
        mFacebookManager.initializeFacebook(new FacebookManager.Callback() {
            @Override
            public void onCompleted(@Nullable String accessToken, @Nullable String userId, @Nullable String name) {
                if (accessToken != null && userId != null) {
                    showProgressDialog();
                    // AppSettingActivityと同じ順で渡す
                    mPresenter.facebookPreregister(accessToken, userId);
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.authentication_failed), Snackbar.LENGTH_SHORT).show();
                }
                mFacebookManager = null;
            }
        });
    }

    /**
     * 電話帳をアップロードし、見つかった友だちを読み込み直す
     */
    private void uploadAddressBook() {
        if (CommonUtils.isAndroid6Above()
                && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
            return;
        }
        showProgressDialog();
        mCompositeSubscription.add(new AccountModelHandler(this).requestAddressbookUpload()
                .subscribe(new CrashlyticsObserver<Void>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        super.onNext(aVoid);
                        dismissProgressDialog();
                        reload();
                    }
                }));
    }

    /**
     * The list's follow buttons only post this event, so the requests are made here.
     */
    @Subscribe
    public void userFollowStatus(UserFollowStatusEvent event) {
        if (event == null || event.userId == null) {
            return;
        }
        mPendingFollowMap.put(event.userId, event.follow);
        if (event.follow) {
            mFollowedMap.put(event.userId, true);
        } else {
            mFollowedMap.remove(event.userId);
        }
    }

    private void sendFollowStatus() {
        if (mPendingFollowMap.isEmpty()) {
            return;
        }
        List<String> followIds = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : mPendingFollowMap.entrySet()) {
            if (entry.getValue()) {
                followIds.add(entry.getKey());
            } else {
                // Sent outside mCompositeSubscription, which is cleared as the screen pauses.
                mUserModelHandler.requestUserFollowRemove(entry.getKey())
                        .subscribe(new CrashlyticsObserver<NGGUser>() {
                        });
            }
        }
        if (!followIds.isEmpty()) {
            mUserModelHandler.requestUserFollows(StringUtil.delimitCollection(followIds))
                    .subscribe(new CrashlyticsObserver<List<NGGUser>>() {
                    });
        }
        mPendingFollowMap.clear();
    }

    // AppSettingView

    @Override
    public void onReload() {
        // SNS連携の後、ユーザー設定を読み込み直した
        dismissProgressDialog();
        reload();
    }

    @Override
    public void onError(Throwable t) {
        dismissProgressDialog();
    }

    @Override
    public void onWebLogin() {
    }

    @Override
    public void onLoadDmSetting(boolean dmClosed) {
    }

    @Override
    public void onChangedDmSetting(boolean isClosed) {
    }

    @Override
    public void onRemovedAccountInfo() {
    }
}
