/*
 * Shows an existing account found for the registrant, with picture and name, and lets them either
 * take it over or start a new registration. launchActivity stores an OldUser as an intent extra.
 * onCreate reads it back with getSerializableExtra before any view is built, so the screen must be
 * opened through launchActivity. Proceed sends an inherit request: on success it sets a few app
 * settings and restarts into MainActivity as a fresh task, and on an ApiError with code 401 it
 * falls back to the base class's clearRegistrationData. The new-account button picks the next
 * registration screen from the stored login-type bits.
 */
package jp.ixsavel.view.activity.registration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.exception.ApiError;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SimpleSubscription;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.listener.OnClickListenerWithBlock;

import rx.Subscription;

public class AccountInheritActivity extends BaseRegistrationActivity{

    /**
     * Extra key shared by launchActivity and onCreate; both sides must use the same key for the
     * user to arrive.
     */
    private static final String BUNDLE_USER_DTO = "jp.ixsavel.bundle.user.dto";

    public static void launchActivity(Context context, OldUser user) {
        Intent intent = new Intent(context, AccountInheritActivity.class);
        // Read back with getSerializableExtra in onCreate, so the user travels as a Serializable
        // extra.
        intent.putExtra(BUNDLE_USER_DTO, user);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_inherit);

        // initializeViews reads the user's fields without a null check, so the extra must be
        // present when this screen starts.
        initializeViews((OldUser) getIntent().getSerializableExtra(BUNDLE_USER_DTO));

        // log tracking accessing screen with check my account screen
        LogTrackingManager.getManager(this)
                .logTrackingView(this,
                        "login",
                        "login/checkmyaccount");
    }

    private void initializeViews(OldUser user) {
        SimpleDraweeView profileImageView = (SimpleDraweeView) findViewById(R.id.inherit_profile_network_image_view);
        TextView nameTextView = (TextView) findViewById(R.id.inherit_user_name_textview);
        Button proceedButton = (Button) findViewById(R.id.inherit_proceed_button);
        Button newAccountButton = (Button) findViewById(R.id.inherit_new_account_button);

        // Thumbnail is optional; when it is null the image view keeps whatever the layout gives
        // it.
        if (user.thumbnail != null) {
            profileImageView.setImageURI(Uri.parse(user.thumbnail));
        }
        nameTextView.setText(user.name);

        proceedButton.setOnClickListener(new OnClickListenerWithBlock() {
            @Override
            public void onClick2(View v) {
                // The progress dialog stays up until one of the observer's terminal callbacks
                // below dismisses it.
                showProgressDialog();
                // The holder is created before subscribe so the callbacks can refer to it. The
                // real Subscription is only known once subscribe returns and is set into the
                // holder afterwards.
                final SimpleSubscription simpleSubscription = new SimpleSubscription();
                Subscription subscription = new AccountModelHandler(getContext())
                        .requestInherit()
                        .subscribe(new CrashlyticsObserver<Void>() {
                            @Override
                            public void onError(Throwable e) {
                                dismissProgressDialog();
                                simpleSubscription.unsubscribe();
                                // Only an ApiError with code 401 wipes registration data and
                                // returns to the splash screen. Any other error just closes the
                                // dialog and leaves the user here to tap again.
                                if (e instanceof ApiError) {
                                    if (((ApiError) e).code == 401) {
                                        clearRegistrationData();
                                    }
                                }
                            }

                            @Override
                            public void onNext(Void aVoid) {
                                dismissProgressDialog();
                                simpleSubscription.unsubscribe();

                                // Settings written after a successful inherit, before the main
                                // screen opens.
                                AppSettingUtil.saveFindFriendShowStatus(getContext(), true);

                                AppSettingUtil.saveCreatedTalkShowStatus(getContext(), false);

                                AppSettingUtil.saveRecommendStatus(getContext());

                                Intent intent = new Intent(getContext(), MainActivity.class);
                                // NEW_TASK plus CLEAR_TASK drops the whole registration back
                                // stack, so pressing Back in MainActivity cannot return to this
                                // screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                getContext().startActivity(intent);
                            }
                        });
                simpleSubscription.set(subscription);
            }
        });
        newAccountButton.setOnClickListener(new OnClickListenerWithBlock() {
            @Override
            public void onClick2(View v) {
                // Login-type bit 1 sends the user to the phone-book step; every other login type
                // goes to name input.
                if (isLoginWithTelephone()) {
                    //  新規アカウント登録(電話番号) - 通知先登録
                    PhoneBookActivity.launchActivity(getContext());
                } else {
                    //  新規アカウント登録 - 名前入力
                    UserRegistrationActivity.launchActivity(getContext(), true, true, null, null);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A false flag makes the base onBackPressed skip its slide (and reset the flag), so the
        // fade set right after is the transition used.
        mStartActivityAnimation = false;
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
