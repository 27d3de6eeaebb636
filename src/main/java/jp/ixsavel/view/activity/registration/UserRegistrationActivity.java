/*
 * Lets a new user set a nickname, a mood message and a thumbnail, then registers the account
 * through UserRegisterPresenter, which reports back through onRegisterSuccess or onRegisterError.
 * The form is prefilled from Twitter extras on the launch Intent or, when both are empty, from
 * saved settings. On the first resume, for any login other than Facebook or Twitter, it opens
 * SNSInfoFetchActivity after a delay, and that screen's profile prefills the form again.
 * mUserThumbnailUri is shared by the image download, the picker result, the register click and
 * onDestroy.
 */
package jp.ixsavel.view.activity.registration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.net.HttpURLConnection;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.exception.ApiError;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.presenters.UserRegisterPresenter;
import jp.ixsavel.presenters.views.UserRegisterView;
import jp.ixsavel.text.CountTextWatcher;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.FrescoUtil;
import jp.ixsavel.view.activity.ImageProxyActivity;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.listener.OnClickListenerWithBlock;

/**
 * ユーザ登録画面。（ユーザ作成）<br/>
 * ニックネームとアイコンの登録を行う
 */
public class UserRegistrationActivity extends BaseRegistrationActivity implements UserRegisterView {

    /**
     * The Twitter name and image prefill the form, and the password is passed to the presenter on
     * register.
     */
    private static final String INTENT_DATA_AUTO_FRIEND = "auto_friend_flag";
    private static final String INTENT_DATA_ADMIT_FRIEND = "admit_friend_flag";
    private static final String INTENT_DATA_TWITTER_IMAGE = "twitter_image";
    private static final String INTENT_DATA_TWITTER_NAME = "twitter_name";
    private static final String INTENT_DATA_PASSWORD = "password";

    /**
     * Request code for the thumbnail picker, checked in onActivityResult.
     */
    private static final int REQUEST_USER_THUMBNAIL = 101;
    private SimpleDraweeView mAttachThumbnail;
    private EditText mNickName;
    private EditText mMoodMessage;
    private Button mRegisterButton;
    /**
     * Thumbnail sent on register: the file saved from a downloaded profile image, the Uri returned
     * by the picker, or null for none; onDestroy passes any non-empty path to
     * CommonUtils.removeImage.
     */
    private Uri mUserThumbnailUri;
    /**
     * True only until the first onResume, so the SNS screen opens automatically at most once per
     * instance.
     */
    private boolean mFirstStarted = true;
    private UserRegisterPresenter mPresenter;

    /**
     * Null Twitter values are stored as null extras; onCreate reads them with an empty-string
     * default, so null and absent behave the same.
     */
    public static void launchActivity(Context context, boolean autoFriend, boolean admitFriend, @Nullable String twitterName, @Nullable String twitterImage) {
        Intent intent = new Intent(context, UserRegistrationActivity.class);
        intent.putExtra(INTENT_DATA_AUTO_FRIEND, autoFriend);
        intent.putExtra(INTENT_DATA_ADMIT_FRIEND, admitFriend);
        intent.putExtra(INTENT_DATA_TWITTER_NAME, twitterName);
        intent.putExtra(INTENT_DATA_TWITTER_IMAGE, twitterImage);
        context.startActivity(intent);
    }

    /**
     * Carries no Twitter extras, so onCreate prefills from saved settings instead.
     */
    public static void launchActivity(Context context, String password) {
        Intent intent = new Intent(context, UserRegistrationActivity.class);
        intent.putExtra(INTENT_DATA_PASSWORD, password);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);

        mPresenter = new UserRegisterPresenter(this, this);

        mRegisterButton = (Button) findViewById(R.id.register_button);

        mAttachThumbnail = (SimpleDraweeView) findViewById(R.id.attach_user_thumbnail);
        mAttachThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new ImageProxyActivity.IntentBuilder(v.getContext())
                        .openFront(true)
                        .cropToCircle(true).build(), REQUEST_USER_THUMBNAIL);
                overridePendingTransition(0, 0);
            }
        });

        mNickName = (EditText) findViewById(R.id.user_name);
        // Enables register whenever the nickname is non-empty after a change, including changes
        // made by setText in setSNSInfo.
        mNickName.addTextChangedListener(new CountTextWatcher(getContext(), findViewById(R.id.user_name_count), R.string.formatter_size_twenty) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                setRegisterButtonEnable(mRegisterButton, s.length() > 0);
            }
        });
        mMoodMessage = (EditText) findViewById(R.id.mood_message);
        mMoodMessage.addTextChangedListener(new CountTextWatcher(getContext(), findViewById(R.id.mood_message_count), R.string.formatter_size_hundred));

        // Must run before setSNSInfo: it disables the button, and the text change from a prefilled
        // nickname then enables it again; in the reverse order a prefilled form would stay
        // disabled.
        initRegisterButton();
        Bundle data = getIntent().getExtras();
        String name = data.getString(INTENT_DATA_TWITTER_NAME, "");
        String image = data.getString(INTENT_DATA_TWITTER_IMAGE, "");
        String detail = "";
        // Saved values are used only when both Twitter values are empty; the mood message comes
        // only from saved settings, so a Twitter launch leaves it blank.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(image)) {
            name = AppSettingUtil.loadRegisterNickname(this);
            image = AppSettingUtil.loadRegisterThumbnail(this);
            detail = AppSettingUtil.loadRegisterDescription(this);
        }
        setSNSInfo(name, detail, image);

        sendTracking();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Facebook and Twitter logins skip the SNS import screen; every other login gets it once,
        // on the first resume.
        if (mFirstStarted && !isLoginWithFacebook() && !isLoginWithTwitter()) {
            startSocialInfoFetchActivity();
        }

        // Cleared after the check so that returning from the picker or from the SNS screen does
        // not reopen it.
        mFirstStarted = false;

        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (mUserThumbnailUri != null) {
            if (!TextUtils.isEmpty(mUserThumbnailUri.getPath())) {
                CommonUtils.removeImage(UserRegistrationActivity.this, mUserThumbnailUri);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mPresenter != null) {
            mPresenter.onPause();
        }
    }

    /**
     * Empty values leave the matching field unchanged. The image string is shown directly, then
     * downloaded and saved; when the saved file arrives it replaces mUserThumbnailUri, and a null
     * file keeps the previous value.
     */
    private void setSNSInfo(String name, String detail, String image) {
        if (!TextUtils.isEmpty(name)) {
            mNickName.setText(name);
        }
        if (!TextUtils.isEmpty(detail)) {
            mMoodMessage.setText(detail);
        }

        if (TextUtils.isEmpty(image)) return;
        Uri uri = Uri.parse(image);
        mAttachThumbnail.setImageURI(uri);

        FrescoUtil.downloadAndSaveImage(this,
                image, new FrescoUtil.OnSaveBitmapListener() {
                    @Override
                    public void onSaveBitmap(@Nullable File file) {
                        if (file == null) {
                            return;
                        }

                        mUserThumbnailUri = Uri.fromFile(file);
                    }
                });
    }

    private void initRegisterButton() {
        mRegisterButton = (Button) findViewById(R.id.register_button);
        setRegisterButtonEnable(mRegisterButton, false);
        mRegisterButton.setOnClickListener(new OnClickListenerWithBlock() {
            @Override
            public void onClick2(View view) {
                if (mNickName.getText() == null) {
                    return;
                }

                String nickname = mNickName.getText().toString();
                // An empty mood message is sent as null rather than as an empty string.
                String moodMessage = null;
                if (!TextUtils.isEmpty(mMoodMessage.getText().toString())) {
                    moodMessage = mMoodMessage.getText().toString();
                }

                // Dismissed in onRegisterSuccess or onRegisterError once the presenter reports
                // back.
                showProgressDialog();

                // Null unless the screen was started through the password launchActivity.
                String password = getIntent().getExtras()
                        .getString(INTENT_DATA_PASSWORD, null);
                mPresenter.accountRegister(nickname, moodMessage, mUserThumbnailUri, password);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or SNS screen changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_USER_THUMBNAIL) {
            // Read permission is granted for the returned Uri and its cached copy is evicted, so a
            // reused Uri still shows the new image; with no Uri the thumbnail goes back to the
            // placeholder and nothing is uploaded.
            if (data.getData() != null) {
                grantUriPermission(getPackageName(), data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                FrescoUtil.removeCachedImage(data.getData());
                mAttachThumbnail.setImageURI(data.getData());
                mUserThumbnailUri = data.getData();
            } else {
                mUserThumbnailUri = null;
                mAttachThumbnail.setImageResource(R.drawable.layer_add_user_thumbnail);
            }
            // A delete flag from the picker also blanks the displayed image.
            if (data.getBooleanExtra("jp.ixsavel.ImageProxyActivity.select.delete", false)) {
                mAttachThumbnail.setImageURI(Uri.EMPTY);
            }
        } else if (requestCode == SNSInfoFetchActivity.REQUEST_CODE_SNS_INFO) {
            // A null profile, as from a result without the extra, leaves the form as it is.
            OldUser user = SNSInfoFetchActivity.getUserInfo(data);
            if (user != null) {
                setSNSInfo(user.name, user.detail, user.image);
            }

        }
    }

    private void startSocialInfoFetchActivity() {
        // MEMO: ユーザ登録画面が起動してから0.3s後に外部連携のアニメーション

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable fires 300 ms later, when the user may already have left this
                // screen.
                if (isFinishing()) return;
                // The base class flag is false only around this start and set back to true
                // afterwards, together with the fade transition.
                mStartActivityAnimation = false;
                Intent intent = new Intent(UserRegistrationActivity.this, SNSInfoFetchActivity.class);
                startActivityForResult(intent, SNSInfoFetchActivity.REQUEST_CODE_SNS_INFO);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                mStartActivityAnimation = true;
            }
        }, 300);
    }

    private void sendTracking() {

        String tag = null;

        // Checks run in this order, so the first matching login type sets the tag; with none
        // matching, nothing is logged.
        if (isLoginWithTelephone()) {
            tag = "register/usercreate/phone";
        } else if (isLoginWithMail()) {
            tag = "register/usercreate/mail";
        } else if (isLoginWithTwitter()) {
            tag = "register/usercreate/twitter";
        } else if (isLoginWithFacebook()) {
            tag = "register/usercreate/facebook";
        } else {
            return;
        }

        LogTrackingManager.getManager(this)
                .logTrackingView(this, "register", tag);
    }

    @Override
    public void onRegisterSuccess(NGGTalk talk) {
        dismissProgressDialog();
        // On success the tutorial popup flag is saved, the main screen opens on the returned talk,
        // and finishAllActivity is called.
        AppSettingUtil.saveTalkCustomTutorialPopup(this, true);
        startActivity(new MainActivity.IntentBuilder(this).mainTalk(talk).build());
        finishAllActivity();
    }

    @Override
    public void onRegisterError(Throwable error) {
        dismissProgressDialog();
        if (error instanceof ApiError) {
            // Only a 401 clears registration data; other errors just close the dialog so the user
            // can try again.
            if (((ApiError) error).code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                clearRegistrationData();
            }
        }
    }
}
