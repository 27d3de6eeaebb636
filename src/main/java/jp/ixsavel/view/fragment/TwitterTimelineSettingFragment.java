/*
 * Shows a panel that invites the user to connect a Twitter account for the timeline, and hides it
 * once the timeline flag has been saved. Tapping the panel saves the flag right away when the user
 * is logged in with Twitter and the stored Twitter user id passes its check; otherwise it starts
 * Twitter auth through a TwitterManager, which receives its result through onActivityResult. For a
 * user not logged in with Twitter, a chain of three requests runs: preregister, add the account
 * type with the returned token, then refresh user settings. Each step starts from the previous
 * step's onNext and is added to one shared subscription container. Every successful path saves the
 * flag and posts TwitterRegisterStatusEvent on the bus.
 */
package jp.ixsavel.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.annotation.Nullable;

import jp.ixsavel.R;
import jp.ixsavel.model.response.registration.AccountPreregisterResponse;
import jp.ixsavel.reset.model.event.TwitterRegisterStatusEvent;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.reset.provider.sns.TwitterManager;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.TwitterUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.BaseProgressBarActivity;

public class TwitterTimelineSettingFragment extends Fragment {

    /**
     * Set only while a Twitter auth is in progress so onActivityResult can forward results to it;
     * the auth callback sets it back to null.
     */
    private TwitterManager mTwitterManager;
    /**
     * Stays null until onCreateView runs, which is why fresh, hide and show check it first.
     */
    private View mParentView;
    /**
     * Shared by every step of the registration chain; onDestroy clears it and sets it to null, and
     * onResume builds a new one when it finds null.
     */
    private SafeCompositeSubscription mCompositeSubscription = new SafeCompositeSubscription();

    public static Fragment newInstance() {
        return new TwitterTimelineSettingFragment();
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_twitter_timeline_setting, container, false);
        mParentView = view.findViewById(R.id.twitter_timeline_setting_layout);
        View twitterConnectLayout = view.findViewById(R.id.twitter_connect_layout);
        twitterConnectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks must pass to skip auth: being logged in with Twitter alone is not
                // enough if the stored user id check fails.
                if (UserUtil.isLoginWithTwitter(getContext()) && TwitterUtil.checkTwitterUserId(getContext())) {
                    UserUtil.saveTwitterTimelineFlag(getContext(), true);
                    BusProvider.getInstance().post(new TwitterRegisterStatusEvent());
                } else {
                    // Passes the login state as hasRegistered, so the auth callback either
                    // preregisters a new account (false) or only checks the stored user id (true).
                    twitterCertificate(UserUtil.isLoginWithTwitter(getContext()));
                }
            }
        });

        // Runs after mParentView is assigned, because fresh returns early while it is null.
        fresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the request chain a container again if onDestroy has set the field to null.
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new SafeCompositeSubscription();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Requests still in flight keep running across a pause so the chain can finish and
        // dismiss its dialog; onDestroy releases them.
    }

    @Override
    public void onDestroy() {
        // Clearing cancels whichever request in the chain is still running, so no callback touches
        // this fragment after it is destroyed.
        if (mCompositeSubscription != null) {
            mCompositeSubscription.clear();
            mCompositeSubscription = null;
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the panel from stored state and does nothing before onCreateView. A saved timeline
     * flag hides the panel completely. Otherwise, a Twitter login shows the account name, the
     * instruction and the start label, and without a login both are hidden and the connect label
     * is used.
     */
    public void fresh() {
        if (mParentView == null) return;

        if (UserUtil.loadTwitterTimelineFlag(getContext())) {
            mParentView.setVisibility(View.GONE);
        } else {

            TextView accountNameView = (TextView) mParentView.findViewById(R.id.account_name);
            TextView accountInstructionView = (TextView) mParentView.findViewById(R.id.account_instruction);
            TextView connectTextView = (TextView) mParentView.findViewById(R.id.twitter_connect_text_view);

            boolean isLoginWithTwitter = UserUtil.isLoginWithTwitter(getContext());
            if (isLoginWithTwitter) {
                accountInstructionView.setVisibility(View.VISIBLE);
                accountNameView.setVisibility(View.VISIBLE);
                accountNameView.setText(TwitterUtil.getTwitterUserName(getContext(), false));
                connectTextView.setText(getString(R.string.label_twitter_timeline_start_button));
            } else {
                accountInstructionView.setVisibility(View.GONE);
                accountNameView.setVisibility(View.GONE);
                connectTextView.setText(getString(R.string.account_connect));
            }
        }
    }

    /**
     * Fades the panel out and does nothing before the view exists; show is the matching fade in.
     */
    public void hide() {
        if (mParentView != null) {
            AnimationUtil.fadeOut(mParentView);
        }
    }

    public void show() {
        if (mParentView != null) {
            AnimationUtil.fadeIn(mParentView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while an auth started by twitterCertificate is waiting;
        // afterwards the manager is null and results are ignored.
        if (mTwitterManager != null) {
            mTwitterManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Creates a new TwitterManager on each call and replaces any earlier one, so only the latest
     * auth gets activity results.
     */
    private void twitterCertificate(final boolean hasRegistered) {
        mTwitterManager = new TwitterManager(getActivity());
        mTwitterManager.authTwitter(new TwitterManager.TwitterCallback() {
            @Override
            public void onCompleted(@Nullable final String accessToken,
                                    @Nullable final String accessTokenSecret,
                                    @Nullable final String userId) {
                // If any of the three values is null, no request is made and no flag is saved;
                // only the manager is released.
                if (accessToken != null && accessTokenSecret != null && userId != null) {
                    if (!hasRegistered) {
                        twitterPreregister(accessToken, accessTokenSecret, userId);
                    } else {
                        // For a user already logged in with Twitter, the auth tokens are not sent
                        // to the server; only the stored user id check decides whether the flag is
                        // saved or an alert is shown instead.
                        if (TwitterUtil.checkTwitterUserId(getContext())) {
                            UserUtil.saveTwitterTimelineFlag(getContext(), true);
                            BusProvider.getInstance().post(new TwitterRegisterStatusEvent());
                        } else {
                            AlertUtil.showMessageAlert(getContext(),
                                    getString(R.string.choose_755_twitter_account),
                                    getString(android.R.string.ok));
                        }
                    }
                }
                // Released after every callback, successful or not, so later activity results are
                // no longer forwarded.
                mTwitterManager = null;
            }
        });
    }

    /**
     * First step of the chain. It shows the progress dialog, and every branch leads either to the
     * next step or to dismissing the dialog.
     */
    private void twitterPreregister(String accessToken, String accessTokenSecret, String userId) {

        AccountModelHandler accountHandler = new AccountModelHandler(getContext());
        // Shown before subscribing because each error path of the chain dismisses it.
        showProgressDialog();
        // Each chained request is added to the same container so clearing it on destroy cancels
        // whichever step is running.
        mCompositeSubscription.add(
                accountHandler.twitterPreregister(accessToken, accessTokenSecret, userId)
                        .subscribe(new CrashlyticsObserver<AccountPreregisterResponse>() {
                            @Override
                            public void onNext(final AccountPreregisterResponse accountPreregisterResponse) {
                                // A null response or registration part ends the chain and
                                // dismisses the dialog.
                                if (accountPreregisterResponse != null && accountPreregisterResponse.regist != null) {
                                    // Hands the registration token to the next step; the dialog
                                    // stays up until the chain ends.
                                    addAccountType(accountPreregisterResponse.regist.registToken);
                                } else {
                                    dismissProgressDialog();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                dismissProgressDialog();
                            }
                        })
        );
    }

    /**
     * Second step. Success moves on to refreshUserSetting without dismissing the dialog, and an
     * error dismisses it and ends the chain.
     */
    private void addAccountType(final String token) {

        UserModelHandler userHandler = new UserModelHandler(getContext());
        mCompositeSubscription.add(
                userHandler.requestAccountAddRegisterType(token, null)
                        .subscribe(new CrashlyticsObserver<Void>() {
                            @Override
                            public void onError(final Throwable e) {
                                super.onError(e);
                                dismissProgressDialog();
                            }

                            @Override
                            public void onNext(final Void aVoid) {
                                super.onNext(aVoid);
                                refreshUserSetting();
                            }
                        })
        );
    }

    /**
     * Last step: the flag is saved and the event posted only after the settings refresh succeeds,
     * and the dialog is dismissed on either outcome.
     */
    private void refreshUserSetting() {

        mCompositeSubscription.add(
                new UserModelHandler(getContext()).requestUserSettingInfo()
                        .subscribe(new CrashlyticsObserver<Void>() {
                            @Override
                            public void onError(final Throwable e) {
                                super.onError(e);
                                dismissProgressDialog();
                            }

                            @Override
                            public void onNext(final Void aVoid) {
                                super.onNext(aVoid);
                                // Once saved, the flag makes fresh hide the panel.
                                UserUtil.saveTwitterTimelineFlag(getContext(), true);
                                BusProvider.getInstance().post(new TwitterRegisterStatusEvent());

                                dismissProgressDialog();
                            }
                        })
        );
    }

    /**
     * 読込ダイアログの表示
     */
    private void showProgressDialog() {

        // If the host is not a BaseProgressBarActivity, or the fragment is detached so
        // getActivity() returns null, the instanceof check fails and nothing is shown;
        // dismissProgressDialog follows the same rule.
        if (getActivity() instanceof BaseProgressBarActivity) {
            ((BaseProgressBarActivity) getActivity()).showProgressDialog();
        }
    }

    /**
     * 読込ダイアログの非表示
     */
    private void dismissProgressDialog() {

        if (getActivity() instanceof BaseProgressBarActivity) {
            ((BaseProgressBarActivity) getActivity()).dismissProgressDialog();
        }
    }
}
