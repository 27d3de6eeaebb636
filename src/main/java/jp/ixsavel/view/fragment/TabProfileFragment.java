/*
 * Shows a user's profile: a header with avatar, name, detail text, cover image and an edit or
 * follow button, above a three-page parallax pager of talks, followers and followed users whose
 * tab titles carry counts. onCreate reads either a user id or a serialized OldUser from the
 * arguments and decides whether the profile belongs to the logged-in user. onViewCreated binds the
 * views, builds the pager, then fills the header from the OldUser, a cached NGGUser or a network
 * request. Counts arrive through delayed requests that store numbers read by getPageTitle,
 * followed by refreshTitles. Bus events either flag a refresh for the next resume or adjust the
 * follow count, and all Rx work shares one composite subscription that is cleared on pause.
 */
package jp.ixsavel.view.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.model.response.UserFollowCountResponse;
import jp.ixsavel.model.response.UserTalkCountV2Response;
import jp.ixsavel.reset.model.event.LoginUserInfoUpdatedEvent;
import jp.ixsavel.reset.model.event.TalkCreateEvent;
import jp.ixsavel.reset.model.event.UserFollowStatusEvent;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.reset.vendor.ParallaxFragmentPagerAdapter;
import jp.ixsavel.reset.vendor.ParallaxViewPagerBaseFragment;
import jp.ixsavel.reset.vendor.ParallaxViewPagerChangeListener;
import jp.ixsavel.reset.vendor.ScrollTabHolderFragment;
import jp.ixsavel.reset.vendor.slidingTab.SlidingTabLayout;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.utils.StringUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.AccountActivity;
import jp.ixsavel.view.activity.ImagePreviewActivity;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Builds on ParallaxViewPagerBaseFragment, which owns mViewPager, mHeader, mAdapter and the
 * header-height fields; this class assigns them in initValues, onViewCreated and setupAdapter.
 */
public class TabProfileFragment extends ParallaxViewPagerBaseFragment {

    /**
     * Bundle keys written by the newInstance factories. onCreate reads the height and the user,
     * and userFollow reads the two tracking keys back when logging a follow.
     */
    private static final String EXTRA_STATUS_HEIGHT = "TabProfileFragment.status_height";
    private static final String EXTRA_USER_DTO = "TabProfileFragment.user_dto";
    private static final String EXTRA_USER_ID = "TabProfileFragment.user_id";
    private static final String EXTRA_TRACKING_FORM_CATEGORY = "TabProfileFragment.tracking_from_category";
    private static final String EXTRA_TRACKING_FROM_PAGE_ID = "TabProfileFragment.tracking_from_page_id";

    private View mProfileHeaderContainerView;
    private SlidingTabLayout mNaviBar;

    private SimpleDraweeView mProfileImageView;
    private TextView mProfileNicknameTextView;
    private ImageView mProfileOfficialImageView;
    private TextView mProfileFollowerTextView;
    private Button mProfileEditButton;
    private Button mProfileFollowButton;
    private TextView mProfileDetailTextView;
    private TextView mProfileErrorTextView;
    private SimpleDraweeView mBackgroundImageView;
    /**
     * Created eagerly and re-created in onResume if null. onPause clears it, which cancels pending
     * count timers, count requests, user requests and follow requests alike.
     */
    private SafeCompositeSubscription mCompositeSubscription = new SafeCompositeSubscription();
    private UserModelHandler mUserModelHandler;
    private int mStatusBarHeight;

    private OldUser mUserDto;

    private String mUserId;
    /**
     * True only when a user id is known and equals the logged-in id, and false otherwise. It picks
     * the edit or follow button, decides where counts are fetched, and gates followCountChange.
     */
    private boolean mMine;

    /**
     * Set by the adapter in getItem and instantiateItem. mTalkFragment is cleared in
     * onDestroyView, so every use of it checks for null.
     */
    private ProfileTalkRecyclerViewFragment mTalkFragment;
    private ProfileUserRecyclerViewFragment mFollowerFragment;

    /**
     * Numbers shown in the tab titles. mFollowCount is also adjusted locally by follow events on
     * the user's own profile.
     */
    private int mTalkCount = 0;
    private int mFollowerCount = 0;
    private int mFollowCount = 0;

    /**
     * mFirstStart routes the first onResume. mForceRefresh is set by bus events and consumed on a
     * later resume. mIsResumed becomes true in onResume and false only in onDestroyView, so it
     * stays true across a pause.
     */
    private boolean mFirstStart = true;
    private boolean mForceRefresh = false;
    private boolean mIsResumed = false;

    /**
     * Until the matching request succeeds, getPageTitle shows "..." instead of a number; once set,
     * the flags never go back to false.
     */
    private boolean mLoadedTakCount = false;
    private boolean mLoadedFollowCount = false;
    private TabProfileListener mTabProfileListener;

    /**
     * Tracking values are stored only when non-null. userFollow uses them only when both are
     * non-empty and otherwise logs the follow with the defaults "profile" and "profile/talk".
     */
    public static TabProfileFragment newInstance(int statusBarHeight, String userId, @Nullable String  trackingFormCategory, @Nullable String trackingFromPageId) {
        TabProfileFragment fragment = new TabProfileFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_STATUS_HEIGHT, statusBarHeight);
        args.putString(EXTRA_USER_ID, userId);
        if (trackingFormCategory != null) {
            args.putString(EXTRA_TRACKING_FORM_CATEGORY, trackingFormCategory);
        }

        if (trackingFromPageId != null) {
            args.putString(EXTRA_TRACKING_FROM_PAGE_ID, trackingFromPageId);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Has no tracking keys, so a follow made from this page always logs with the default category
     * and page id.
     */
    public static TabProfileFragment newInstance(int statusBarHeight, String userId) {
        TabProfileFragment fragment = new TabProfileFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_STATUS_HEIGHT, statusBarHeight);
        args.putString(EXTRA_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The user id is taken from the OldUser in onCreate, and the header is filled straight from it
     * without a lookup or request.
     */
    public static TabProfileFragment newInstance(int statusBarHeight, OldUser user) {
        TabProfileFragment fragment = new TabProfileFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_STATUS_HEIGHT, statusBarHeight);
        args.putSerializable(EXTRA_USER_DTO, user);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Android re-creates fragments through the public no-argument constructor, so all state must
     * come from the arguments bundle.
     */
    public TabProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, until onDestroy, so events also arrive while
        // paused or without a view. The handlers therefore only set flags or check mNaviBar and
        // mIsResumed before touching views.
        BusProvider.getInstance().register(this);
        mUserModelHandler = new UserModelHandler(getContext());
        // Defaults to 0 when no height was given, which leaves the minimum header height
        // uncorrected.
        mStatusBarHeight = getArguments().getInt(EXTRA_STATUS_HEIGHT, 0);
        mUserDto = (OldUser) getArguments().getSerializable(EXTRA_USER_DTO);
        if (mUserDto == null) {
            mUserId = getArguments().getString(EXTRA_USER_ID);
        }
        else {
            // When a serialized user is present, its userId wins and EXTRA_USER_ID is not read.
            mUserId = mUserDto.userId;
        }
        if(mUserId != null) {
            // If no user id is known, mMine keeps its default of false and the page behaves as
            // another user's profile.
            mMine = UserUtil.loadLoginUserId(getContext()).equals(mUserId);
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run before setupAdapter, because it sets mNumFragments, which the adapter and the
        // offscreen limit use.
        initValues();
        mProfileHeaderContainerView = view.findViewById(R.id.profile_header_container_view);

        mBackgroundImageView = (SimpleDraweeView) view.findViewById(R.id.background_image);

        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        mNaviBar = (SlidingTabLayout) view.findViewById(R.id.navig_tab);
        mHeader = view.findViewById(R.id.header);

        mProfileImageView = (SimpleDraweeView) view.findViewById(R.id.profile_image_view);
        mProfileNicknameTextView = (TextView) view.findViewById(R.id.profile_nickname_text_view);
        mProfileDetailTextView = (TextView) view.findViewById(R.id.profile_detail_text_view);
        mProfileEditButton = (Button) view.findViewById(R.id.profile_edit_button);
        mProfileFollowButton = (Button) view.findViewById(R.id.profile_follow_button);
        mProfileOfficialImageView = (ImageView) view.findViewById(R.id.profile_official_mark_image_view);
        mProfileFollowerTextView = (TextView) view.findViewById(R.id.profile_follow_status_text_view);
        mProfileErrorTextView = (TextView) view.findViewById(R.id.error_info_text_view);

        // Both calls rely on the views found above. setProfileButton also relies on mMine, which
        // onCreate has already set.
        setupAdapter();
        setProfileButton();

        // A serialized OldUser fills the header synchronously. An id alone goes through the cache
        // or a request, and with neither the header keeps its layout defaults.
        if (mUserDto != null) {
            setProfileView(mUserDto);
        }
        else {
            if (mUserId != null) {
                setProfileView(mUserId);
            }
        }

        // When the header is filled by a network request, the text read here is whatever the view
        // held before the response arrives.
        if (mTabProfileListener != null) {
            mTabProfileListener.setTitle(mProfileNicknameTextView.getText().toString());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new SafeCompositeSubscription();
        }

        // On the first resume, only the own profile fetches counts here; for other users,
        // setProfileView fetches them once it knows the user is not blocked.
        if(mFirstStart) {
            if (mMine) {
                fetchTalkCount();
                fetchUserCount();
            }
            mFirstStart = false;
        }
        else {
            // Later resumes reload the own profile only after a talk-creation or login-update
            // event. Only the talk count is refetched here, and the flag is reset so the reload
            // happens once per event.
            if (mMine && mForceRefresh) {
                setProfileView(mUserId);
                fetchTalkCount();
                mForceRefresh = false;
            }
        }
        mIsResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCompositeSubscription != null) {
            mCompositeSubscription.clear();
        }
    }


    @Override
    public void onDestroyView() {
        // Cleared before the view goes away, so followCountChange no longer refreshes titles on a
        // destroyed tab bar.
        mIsResumed = false;
        super.onDestroyView();
        mTalkFragment = null;
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void initValues() {
        // Example: with a min_header_height of 200px, a status bar of 50px and a tab height of
        // 48px, mMinHeaderHeight is 150 and mMinHeaderTranslation is -150 + 48 = -102, so the
        // header can slide up 102px while the tab bar stays visible.
        int slidingTabHeight = getResources().getDimensionPixelSize(R.dimen.tab_height);

        mMinHeaderHeight = getResources().getDimensionPixelSize(R.dimen.min_header_height) - mStatusBarHeight;
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
        mMinHeaderTranslation = -mMinHeaderHeight + slidingTabHeight;
        // Three pages: talks, followers and follows. getItem and getPageTitle handle exactly
        // positions 0 to 2 and throw for any other.
        mNumFragments = 3;
    }

    @Override
    protected void setupAdapter() {
        // The adapter survives view re-creation and is only re-attached to the new pager. Its
        // pages live in the child fragment manager.
        if (mAdapter == null) {
            mAdapter = new ViewPagerAdapter(getChildFragmentManager(), mNumFragments);
        }
        mViewPager.setAdapter(mAdapter);
        // The offscreen limit equals the page count, so all three pages stay alive and the cached
        // fragment references stay usable.
        mViewPager.setOffscreenPageLimit(mNumFragments);

        // A fresh ViewPagerListener is created on each call and bound to the current pager,
        // adapter and header.
        mNaviBar.setOnPageChangeListener(getViewPagerChangeListener());
        mNaviBar.setViewPager(mViewPager);
        mNaviBar.setViewPagerAnimate(false);
    }


    @Override
    protected ParallaxViewPagerChangeListener getViewPagerChangeListener() {
        return new ViewPagerListener(mViewPager, mAdapter, mHeader);
    }


    @Override
    protected void scrollHeader(int scrollY) {
        // Example with mMinHeaderTranslation at -102: a scrollY of 40 gives -40, so the header
        // follows the list; a scrollY of 300 gives max(-300, -102) = -102, so the header stops
        // there.
        float newTranslationY = Math.max(-scrollY, mMinHeaderTranslation);
        mHeader.setTranslationY(newTranslationY);

        // Parallax: the profile block moves back down by a third of the header offset. At -102 it
        // is translated +34, so it scrolls out slower than the header.
        mProfileHeaderContainerView.setTranslationY(-newTranslationY / 3);

        // The listener receives the raw scroll value and the clamp limit, not the clamped
        // translation.
        if (mTabProfileListener != null) {
            mTabProfileListener.scrollHeader(scrollY, mMinHeaderTranslation);
        }
    }

    // トーク作成
    @Subscribe
    public void talkCreate(TalkCreateEvent event) {
        // Only a created talk with a non-empty id flags a refresh. The reload itself waits for the
        // next non-first onResume and happens only on the own profile.
        if (event == null) {
            return;
        }
        if (!TextUtils.isEmpty(event.talkId)) {
            mForceRefresh = true;
        }
    }

    // ログイン情報　更新
    @Subscribe
    public void loginUserInfoUpdated(LoginUserInfoUpdatedEvent event) {
        if (event == null) {
            return;
        }
        // Any non-null login-info update flags a refresh, applied on the next resume of the own
        // profile.
        mForceRefresh = true;
    }

    /**
     * Must be set before onViewCreated for the title to be pushed there. It is also called on
     * every header scroll.
     */
    public void setTabProfileListener(@NonNull TabProfileListener tabProfileListener) {
        mTabProfileListener = tabProfileListener;
    }

    /**
     * Reloads by id, using the cached user when the model handler has one and a request otherwise.
     */
    public void refreshProfileView(){
        setProfileView(mUserId);
    }

    private void setProfileButton() {
        // The own profile shows only the edit button, which opens AccountActivity with this user's
        // id; other profiles show only the follow button.
        if (mMine) {
            // マイページ編集ボタン
            mProfileEditButton.setVisibility(View.VISIBLE);
            mProfileFollowButton.setVisibility(View.GONE);

            mProfileEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), AccountActivity.class);
                    intent.putExtra("AccountActivity.user.id", mUserId);
                    getContext().startActivity(intent);
                }
            });
        } else {
            // 他のユーザのプロフィール　フォローボタン
            mProfileEditButton.setVisibility(View.GONE);
            mProfileFollowButton.setVisibility(View.VISIBLE);

            mProfileFollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The selected state of the button stands for "currently following", so a tap
                    // on a selected button asks to unfollow.
                    if (mProfileFollowButton.isSelected()) {
                        // フォロー解除の確認
                        if (mUserId != null) {
                            // Confirmation with an empty title. The positive button unfollows, and
                            // cancel has no listener, so it only closes the dialog.
                            AlertUtil.showAlert(
                                    view.getContext(),
                                    "",
                                    view.getContext().getString(R.string.label_un_follow_attention),
                                    view.getContext().getString(R.string.label_common_un_follow),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The button is updated before the request is sent.
                                            // The unfollow error path restores the selection.
                                            mProfileFollowButton.setSelected(false);
                                            userFollowRemove(mUserId);
                                        }
                                    },
                                    view.getContext().getString(R.string.cancel),
                                    null);
                        }
                    } else {
                        // The follow is shown before the request goes out; userFollow's onError
                        // clears the selection again if it fails.
                        mProfileFollowButton.setSelected(true);
                        if (mUserId != null) {
                            userFollow(mUserId);
                        }
                    }
                }
            });
        }
    }

    @Subscribe
    public void followCountChange(UserFollowStatusEvent event) {
        // Follow events change counts only on the own profile, where mFollowCount is the number of
        // users followed.
        if (!mMine) {
            return;
        }
        if(mNaviBar != null && mIsResumed) {
            // Example: with mFollowCount at 0, an unfollow event gives -1, which is clamped to 0,
            // while a follow event gives 1. Titles are redrawn only while the view exists and has
            // been resumed.
            mFollowCount = event.follow ? mFollowCount + 1 : mFollowCount - 1;
            mFollowCount = mFollowCount < 0 ? 0 : mFollowCount;
            mNaviBar.refreshTitles();
        }
    }

    private void userFollow(@NonNull final String userId) {
        // The status event is posted before the request is made, so subscribers hear of the follow
        // whatever its outcome. This page ignores its own event because mMine is false wherever
        // the follow button is shown.
        BusProvider.getInstance().post(new UserFollowStatusEvent(mUserId, true));
        Subscription subscription = mUserModelHandler.requestUserFollow(userId, null).subscribe(new CrashlyticsObserver<NGGUser>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(mProfileFollowButton != null) {
                    mProfileFollowButton.setSelected(false);
                }
            }
            @Override
            public void onNext(NGGUser user) {
                super.onNext(user);
                // On success the counts are refetched after the usual delay, and the follower list
                // is reset so it reloads with the new follower.
                fetchUserCount();
                mFollowerFragment.dataReset();
                // Logs the follow with the caller-supplied category and page id when both are
                // present, and otherwise with the profile defaults.
                if(getArguments()!= null && !TextUtils.isEmpty(getArguments().getString(EXTRA_TRACKING_FORM_CATEGORY)) && !TextUtils.isEmpty(getArguments().getString(EXTRA_TRACKING_FROM_PAGE_ID))) {
                    LogTrackingManager.getManager(getContext()).logTrackingUserFollow(getContext(), userId, getArguments().getString(EXTRA_TRACKING_FORM_CATEGORY), getArguments().getString(EXTRA_TRACKING_FROM_PAGE_ID));
                }else {
                    LogTrackingManager.getManager(getContext()).logTrackingUserFollow(getContext(), userId, "profile", "profile/talk");
                }
            }
        });
        // Added to the composite so that a pause cancels a request still in flight.
        if (mCompositeSubscription != null) {
            mCompositeSubscription.add(subscription);
        }
    }

    private void userFollowRemove(@NonNull final String userId) {
        // Mirrors userFollow: an unfollow event is posted up front, and a failure restores the
        // selected state.
        BusProvider.getInstance().post(new UserFollowStatusEvent(mUserId, false));
        Subscription subscription = mUserModelHandler.requestUserFollowRemove(userId).subscribe(new CrashlyticsObserver<NGGUser>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(mProfileFollowButton != null) {
                    mProfileFollowButton.setSelected(true);
                }
            }

            @Override
            public void onNext(NGGUser user) {
                super.onNext(user);
                fetchUserCount();
                mFollowerFragment.dataReset();
            }
        });
        if (mCompositeSubscription != null) {
            mCompositeSubscription.add(subscription);
        }
    }


    private void setProfileView(@NonNull String userId) {
        // Tries the model handler's stored user first and falls back to a request only when none
        // is held.
        NGGUser user = mUserModelHandler.getUser(userId);
        if (user != null) {
            setProfileView(user);
        } else {
            Subscription subscription = mUserModelHandler.requestUser(userId).subscribe(new CrashlyticsObserver<NGGUser>() {
                @Override
                public void onError(Throwable e) {
                    // A failed request is only reported through the observer's base handling, and
                    // the header keeps its current contents.
                    super.onError(e);
                }

                @Override
                public void onNext(NGGUser user) {
                    super.onNext(user);
                    setProfileView(user);
                }
            });
            if (mCompositeSubscription != null) {
                mCompositeSubscription.add(subscription);
            }
        }
    }

    private void setProfileView(final NGGUser user) {
        if (user != null) {
            // A withdrawn user gets a dialog that leaves the page, but the header is still filled
            // underneath it.
            if (user.wasWithdrawal()) {
                // 退会したユーザ
                showWithdrawalUserMessage();
            }

            // Blocked only when the status is exactly 1; a null status counts as not blocked. For
            // a blocked user no counts are fetched and the pager is hidden below.
            boolean isBlocked = (user.getBlockedStatus() != null && user.getBlockedStatus() == 1) ? true : false;
            if (!isBlocked) {
                // Counts for the own profile are fetched from onResume instead.
                if (!mMine) {
                    //　タブに表示する情報
                    fetchTalkCount();
                    fetchUserCount();
                }
            }

            // A null thumbnail becomes an empty URI, which clears the image.
            mProfileImageView.setImageURI(Uri.parse(user.getThumbnail() != null ? user.getThumbnail() : ""));
            mProfileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // プロフィール画像
                    startActivity(new ImagePreviewActivity.IntentBuilder(getContext()).url(user.getImage()).build());
                }
            });

            //ユーザ名
            mProfileNicknameTextView.setText(user.getName());
            //プロフィール
            mProfileDetailTextView.setText(user.getDetail());

            // Loads the cover image when there is one; otherwise clears it and shows a dark gray
            // background.
            if (!TextUtils.isEmpty(user.getCoverImage())) {
                ImageUtil.loadImageWithMaxSize(user.getCoverImage(), mBackgroundImageView, false);
            } else {
                mBackgroundImageView.setImageURI("");
                mBackgroundImageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
            }

            //公認マーク
            if(user.isOfficial()) {
                mProfileOfficialImageView.setVisibility(View.VISIBLE);
            }else {
                mProfileOfficialImageView.setVisibility(View.GONE);
            }

            // フォローされている?
            if (user.getFollower() != null && user.getFollower()) {
                mProfileFollowerTextView.setVisibility(View.VISIBLE);
            } else {
                mProfileFollowerTextView.setVisibility(View.GONE);
            }
            if (!mMine) {
                // フォローボタン
                if(user.isBlock()) {
                    mProfileFollowButton.setSelected(false);
                }else {
                    mProfileFollowButton.setSelected(user.getFollow() != null ? user.getFollow() : false);
                }
            } else {
                // The own profile never shows the "follows you" label.
                mProfileFollowerTextView.setVisibility(View.GONE);
            }
            // Blocked users get an error text in place of the content. The pager and tab bar
            // become INVISIBLE, so they keep their layout space.
            if (isBlocked) {
                mProfileFollowButton.setVisibility(View.GONE);
                mProfileFollowerTextView.setVisibility(View.GONE);
                mViewPager.setVisibility(View.INVISIBLE);
                mNaviBar.setVisibility(View.INVISIBLE);
                mProfileErrorTextView.setVisibility(View.VISIBLE);
            } else {
                mProfileErrorTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors the NGGUser version but reads OldUser fields: official status and block status as
     * the integer 1, and follower and follow as nullable booleans.
     */
    private void setProfileView(@NonNull final OldUser userDto) {

        if (userDto.wasWithdrawal()) {
            // 退会したユーザ
            showWithdrawalUserMessage();
        }
        boolean blocked = (userDto.blockedStatus != null && userDto.blockedStatus == 1) ? true : false;

        if (!blocked) {
            if (!mMine) {
                //Count info
                fetchTalkCount();
                fetchUserCount();
            }
        }

        // プロフィール画像
        mProfileImageView.setImageURI(Uri.parse(userDto.thumbnail != null ? userDto.thumbnail : ""));

        mProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // プロフィール画像
                startActivity(new ImagePreviewActivity.IntentBuilder(getContext()).url(userDto.image).build());
            }
        });


        //ユーザ名
        mProfileNicknameTextView.setText(userDto.name);
        //プロフィール
        mProfileDetailTextView.setText(userDto.detail);

        //公認マーク
        if (userDto.userOfficialStatus != null
                && userDto.userOfficialStatus == 1) {
            mProfileOfficialImageView.setVisibility(View.VISIBLE);
        } else {
            mProfileOfficialImageView.setVisibility(View.GONE);
        }

        // フォローされている?
        if (userDto.follower != null && userDto.follower == true) {
            mProfileFollowerTextView.setVisibility(View.VISIBLE);
        } else {
            mProfileFollowerTextView.setVisibility(View.GONE);
        }

        // The cover image is loaded only for another user's profile; the own profile always gets
        // the dark gray background in this path.
        if (!TextUtils.isEmpty(mUserDto.coverImage) && !mMine) {
            ImageUtil.loadImageWithMaxSize(userDto.coverImage, mBackgroundImageView, false);
        } else {
            mBackgroundImageView.setImageURI("");
            mBackgroundImageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
        }

        if (!mMine) {
            // フォローボタン

            if (userDto.blockStatus != null && userDto.blockStatus == 1) {
                mProfileFollowButton.setSelected(false);
            } else {
                mProfileFollowButton.setSelected(userDto.follow != null ? userDto.follow : false);
            }
        } else {
            mProfileFollowerTextView.setVisibility(View.GONE);
        }
        if (blocked) {
            mProfileFollowButton.setVisibility(View.GONE);
            mProfileFollowerTextView.setVisibility(View.GONE);
            mViewPager.setVisibility(View.INVISIBLE);
            mNaviBar.setVisibility(View.INVISIBLE);
            mProfileErrorTextView.setVisibility(View.VISIBLE);
        } else {
            mProfileErrorTextView.setVisibility(View.GONE);
        }
    }


    /**
     * The OK button leaves the profile through the activity's back handling.
     */
    private void showWithdrawalUserMessage() {
        AlertUtil.showConfirmAlert(getContext(), "",
                getContext().getString(R.string.label_profile_user_withdrawal_message),
                getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().onBackPressed();
                    }
                }, false);
    }

    /**
     * トーク数の情報作成
     *
     * @param talkCount トーク数
     */
    private void createTalkCountInfo(int talkCount) {
        // Storing the number alone does not redraw the tabs; refreshTitles re-reads getPageTitle,
        // which also needs mLoadedTakCount set to show the number.
        mTalkCount = talkCount;
        mNaviBar.refreshTitles();
    }

    /**
     * フォロワーとフォロー数の情報作成
     *
     * @param followerCount フォロワー数
     * @param followCount フォロー数
     */
    private void createUserCountInfo(int followerCount, int followCount) {
        // Both numbers come from one response and are shown together; the same call also redraws
        // the talk tab.
        mFollowerCount = followerCount;
        mFollowCount = followCount;
        mNaviBar.refreshTitles();
    }


    private void fetchTalkCount() {
        // Waits 500ms, hops to the IO scheduler and then to the main thread, then starts the real
        // request. The timer sits in the composite, so a pause within the delay cancels it before
        // any request is made.
        mCompositeSubscription.add(Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(IOScheduler.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CrashlyticsObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                super.onNext(aLong);
                fetchTalkCountAPI();
            }
        }));
    }

    private void fetchUserCount() {
        // Same delayed start as fetchTalkCount, but for the follower and follow counts.
        mCompositeSubscription.add(Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(IOScheduler.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CrashlyticsObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                super.onNext(aLong);
                fetchUserCountAPI();
            }
        }));
    }

    private void fetchTalkCountAPI() {
        Subscription subscription = mUserModelHandler.requestTalkCountV2(mUserId).subscribe(new CrashlyticsObserver<UserTalkCountV2Response>() {
            @Override
            public void onNext(UserTalkCountV2Response response) {
                super.onNext(response);
                // The loaded flag is set even for a null response, so the tab then shows 0 instead
                // of "...".
                mLoadedTakCount = true;
                if (response != null) {

                    // Example: 3 main, 1 owner and 2 group talks give a tab count of 6, while the
                    // talk page still receives the three numbers separately.
                    int talkCount = response.mainTalkCount + response.ownerTalkCount + response.groupTalkCount;
                    createTalkCountInfo(talkCount);
                    if(mTalkFragment != null) {
                        // Passes the visible header height, its height plus its translation: with
                        // a 400px header at -102, that is 298.
                        mTalkFragment.adjustScroll((int) (mHeader.getHeight() + mHeader.getTranslationY()), mHeader.getHeight());
                    }

                    if (talkCount > 0) {
                        if(mTalkFragment != null) {
                            mTalkFragment.setTalkCount(response.mainTalkCount, response.ownerTalkCount, response.groupTalkCount);
                        }
                    } else {
                        if(mTalkFragment != null) {
                            mTalkFragment.setTalkCount(0, 0, 0);
                        }
                    }
                } else {
                    createTalkCountInfo(0);
                    if(mTalkFragment != null) {
                        mTalkFragment.setTalkCount(0, 0, 0);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // An error shows zero on the talk page but leaves mLoadedTakCount unchanged, so
                // the tab still shows "..." unless an earlier request succeeded.
                createTalkCountInfo(0);
                if(mTalkFragment != null) {
                    mTalkFragment.setTalkCount(0, 0, 0);
                }
            }
        });
        mCompositeSubscription.add(subscription);
    }

    private void fetchUserCountAPI() {
        Subscription subscription = mUserModelHandler.requestUserFollowCount(mUserId).subscribe(new CrashlyticsObserver<UserFollowCountResponse>() {
            @Override
            public void onNext(UserFollowCountResponse response) {
                super.onNext(response);
                // One flag covers both the follower and follow tabs, since a single response
                // supplies both numbers.
                mLoadedFollowCount = true;
                if (response != null) {
                    createUserCountInfo(response.followerCount, response.followCount);
                } else {
                    createUserCountInfo(0, 0);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // As with talks, an error stores zeros without setting the loaded flag, so the two
                // tabs keep "..." until a request succeeds.
                createUserCountInfo(0, 0);
            }
        });
        mCompositeSubscription.add(subscription);
    }


    // Adapter
    private class ViewPagerAdapter extends ParallaxFragmentPagerAdapter {
        public ViewPagerAdapter(FragmentManager fm, int numFragment) {
            super(fm, numFragment);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // Only the talk and follower pages are cached; the follow page at position 2 is never
            // referenced by the host.
            if (position == 0 && item instanceof ProfileTalkRecyclerViewFragment) {
                mTalkFragment = (ProfileTalkRecyclerViewFragment) item;
            } else if (position == 1 && item instanceof ProfileUserRecyclerViewFragment) {
                mFollowerFragment = (ProfileUserRecyclerViewFragment) item;
            }
            return item;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {

                case 0:
                    // getItem is only called when the pager creates a page; instantiateItem
                    // refreshes these cached references for pages that already exist.
                    fragment = ProfileTalkRecyclerViewFragment.newInstance(position, mMine, mUserId);
                    mTalkFragment = (ProfileTalkRecyclerViewFragment) fragment;
                    break;
                case 1:
                    //フォロワー
                    fragment = ProfileUserRecyclerViewFragment.newInstance(position, true, mUserId);
                    mFollowerFragment = (ProfileUserRecyclerViewFragment) fragment;
                    break;
                case 2:
                    //フォローしている人
                    fragment = ProfileUserRecyclerViewFragment.newInstance(position, false, mUserId);
                    break;
                default:
                    throw new IllegalArgumentException("Wrong page given " + position);

            }
            // Pages that hold scroll state report their scrolling back to this fragment, which
            // moves the header through scrollHeader.
            if (fragment instanceof ScrollTabHolderFragment) {
                ((ScrollTabHolderFragment) fragment).setScrollTabHolder(TabProfileFragment.this);
            }
            return fragment;
        }


        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    // Each title is the label, a newline, then the count formatted by
                    // StringUtil.delimitDigits, or "..." while that count has not loaded.
                    return new StringBuilder().append("トーク")
                            .append("\n")
                            .append(mLoadedTakCount ? StringUtil.delimitDigits("" + mTalkCount) : "...").toString();
                case 1:
                    return new StringBuilder().append("フォロワー")
                            .append("\n")
                            .append(mLoadedFollowCount ? StringUtil.delimitDigits("" + mFollowerCount) : "...").toString();
                case 2:
                    return new StringBuilder().append("フォロー")
                            .append("\n")
                            .append(mLoadedFollowCount ? StringUtil.delimitDigits("" + mFollowCount) : "...").toString();
                default:
                    throw new IllegalArgumentException("wrong position for the fragment in vehicle page");
            }
        }
    }

    private class ViewPagerListener extends ParallaxViewPagerChangeListener {

        public ViewPagerListener(ViewPager viewPager, ParallaxFragmentPagerAdapter adapter, View header) {
            super(viewPager, adapter, header);
        }


        @Override
        public void onPageSelected(int position) {
            // Calls the base first so the parallax handling runs, then logs a page view under the
            // "profile" category with a path for each page.
            super.onPageSelected(position);
            switch (position) {

                case 0:
                    // トーク一覧
                    LogTrackingManager.getManager(getContext()).logTrackingView(getContext(), "profile", "profile/talk");
                    break;
                case 1:
                    // フォロワ一覧
                    LogTrackingManager.getManager(getContext()).logTrackingView(getContext(), "profile", "profile/followers");
                    break;
                case 2:
                    // フォロイー一覧
                    LogTrackingManager.getManager(getContext()).logTrackingView(getContext(), "profile", "profile/following");
                    break;
                default:
                    break;
            }
        }

    }
}
