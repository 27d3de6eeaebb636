package jp.ixsavel.view.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Calendar;
import java.util.Locale;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.model.api.UserSettingDto;
import jp.ixsavel.reset.model.event.LoginUserInfoUpdatedEvent;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.text.CountTextWatcher;
import jp.ixsavel.utils.FrescoUtil;
import jp.ixsavel.utils.UserUtil;

import rx.Observable;

/**
 * プロフィール編集画面。
 * Name, mood message and thumbnail are sent together by the save button (/user/edit); a new cover
 * image is sent as soon as it is chosen (/user/setting/coverImage); the switches, birthday and sex
 * are sent as they change (/user/setting/edit). Birthday and sex can be set only while unset.
 */
public class AccountActivity extends BaseSecondaryActivity {
    public static final String USER_ID = "AccountActivity.user.id";
    private static final String SELECT_DELETE = "jp.ixsavel.ImageProxyActivity.select.delete";
    private static final int REQUEST_THUMBNAIL = 1;
    private static final int REQUEST_COVER_IMAGE = 2;

    private UserModelHandler mUserModelHandler;
    private SimpleDraweeView mCoverImageView;
    private SimpleDraweeView mThumbnailView;
    private EditText mNameEditText;
    private EditText mDetailEditText;
    private Button mSaveButton;
    private TextView mBirthdayText;
    private TextView mSexText;

    private Uri mThumbnailUri;
    private boolean mIsDeleteThumbnail = false;
    private boolean mIsDeleteCoverImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setToolBarTitle(R.string.account_edit_title);

        mUserModelHandler = new UserModelHandler(this);

        mCoverImageView = (SimpleDraweeView) findViewById(R.id.account_cover_image);
        mCoverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new ImageProxyActivity.IntentBuilder(v.getContext()).build(), REQUEST_COVER_IMAGE);
                overridePendingTransition(0, 0);
            }
        });
        mThumbnailView = (SimpleDraweeView) findViewById(R.id.account_thumbnail);
        mThumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new ImageProxyActivity.IntentBuilder(v.getContext())
                        .openFront(true)
                        .cropToCircle(true).build(), REQUEST_THUMBNAIL);
                overridePendingTransition(0, 0);
            }
        });

        mSaveButton = (Button) findViewById(R.id.account_save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        mNameEditText = (EditText) findViewById(R.id.account_name_edit_text);
        mNameEditText.addTextChangedListener(new CountTextWatcher(this, findViewById(R.id.account_name_count), R.string.formatter_size_twenty) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // ニックネームは必須
                mSaveButton.setEnabled(s.toString().trim().length() > 0);
            }
        });
        mDetailEditText = (EditText) findViewById(R.id.account_detail_edit_text);
        mDetailEditText.addTextChangedListener(new CountTextWatcher(this, findViewById(R.id.account_detail_count), R.string.formatter_size_hundred));

        mBirthdayText = (TextView) findViewById(R.id.account_birthday_text);
        mSexText = (TextView) findViewById(R.id.account_sex_text);

        NGGUser user = mUserModelHandler.getUser(getIntent().getStringExtra(USER_ID) != null
                ? getIntent().getStringExtra(USER_ID) : UserUtil.loadLoginUserId(this));
        if (user != null) {
            setUserView(user);
        } else {
            mCompositeSubscription.add(mUserModelHandler.getCurrentUser().subscribe(new CrashlyticsObserver<NGGUser>() {
                @Override
                public void onNext(NGGUser user) {
                    super.onNext(user);
                    if (user != null) {
                        setUserView(user);
                    }
                }
            }));
        }
        setSwitchView();
        setBirthdayAndSexView();
    }

    private void setUserView(NGGUser user) {
        if (!TextUtils.isEmpty(user.getCoverImage())) {
            mCoverImageView.setImageURI(Uri.parse(user.getCoverImage()));
        }
        if (!TextUtils.isEmpty(user.getThumbnail())) {
            mThumbnailView.setImageURI(Uri.parse(user.getThumbnail()));
        }
        mNameEditText.setText(user.getName());
        mDetailEditText.setText(user.getDetail());
        mSaveButton.setEnabled(mNameEditText.getText().toString().trim().length() > 0);
    }

    private void setSwitchView() {
        UserSettingDto setting = UserUtil.loadUserSetting(this);

        SwitchCompat idSearchSwitch = (SwitchCompat) findViewById(R.id.account_id_search_switch);
        idSearchSwitch.setChecked(mUserModelHandler.isEnableIdSearch());
        idSearchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editSetting(mUserModelHandler.requestUserSettingEdit(null, null, null, isChecked, null, null));
            }
        });

        SwitchCompat autoFriendSwitch = (SwitchCompat) findViewById(R.id.account_auto_friend_switch);
        autoFriendSwitch.setChecked(setting != null && setting.autoFriend != null && setting.autoFriend);
        autoFriendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editSetting(mUserModelHandler.requestUserSettingEdit(isChecked, null, null, null, null, null));
            }
        });

        SwitchCompat admitFriendSwitch = (SwitchCompat) findViewById(R.id.account_admit_friend_switch);
        admitFriendSwitch.setChecked(setting != null && setting.admitFriend != null && setting.admitFriend);
        admitFriendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editSetting(mUserModelHandler.requestUserSettingEdit(null, isChecked, null, null, null, null));
            }
        });

    }

    /**
     * 生年月日・性別は未設定の場合のみ設定できる
     */
    private void setBirthdayAndSexView() {
        UserSettingDto setting = UserUtil.loadUserSetting(this);
        String birthday = setting != null ? setting.birthday : null;
        View birthdayContainer = findViewById(R.id.account_birthday_container);
        if (TextUtils.isEmpty(birthday)) {
            mBirthdayText.setText(R.string.account_not_set);
            birthdayContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBirthdayPicker();
                }
            });
        } else {
            mBirthdayText.setText(birthday);
            birthdayContainer.setOnClickListener(null);
            birthdayContainer.setClickable(false);
        }

        Integer sex = setting != null ? setting.sex : null;
        String[] sexItems = getResources().getStringArray(R.array.account_sex_items);
        View sexContainer = findViewById(R.id.account_sex_container);
        if (sex == null || sex < 1 || sex > sexItems.length) {
            mSexText.setText(R.string.account_not_set);
            sexContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSexChooser();
                }
            });
        } else {
            mSexText.setText(sexItems[sex - 1]);
            sexContainer.setOnClickListener(null);
            sexContainer.setClickable(false);
        }

        findViewById(R.id.account_birthday_sex_attention)
                .setVisibility(mUserModelHandler.isSetBirthDayAndGender() ? View.GONE : View.VISIBLE);
    }

    private void showBirthdayPicker() {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String birthday = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                editSetting(mUserModelHandler.requestUserSettingEdit(null, null, null, null, birthday, null));
            }
        }, calendar.get(Calendar.YEAR) - 20, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showSexChooser() {
        new AlertDialog.Builder(this, R.style.DefaultDialogTheme)
                .setTitle(R.string.account_sex)
                .setItems(R.array.account_sex_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editSetting(mUserModelHandler.requestUserSettingEdit(null, null, null, null, null, which + 1));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void editSetting(Observable<UserSettingDto> observable) {
        showProgressDialog();
        mCompositeSubscription.add(observable.subscribe(new CrashlyticsObserver<UserSettingDto>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                dismissProgressDialog();
            }

            @Override
            public void onNext(UserSettingDto userSettingDto) {
                super.onNext(userSettingDto);
                dismissProgressDialog();
                // The new setting is saved by the handler; birthday and sex rows lock once set.
                setBirthdayAndSexView();
            }
        }));
    }

    private void saveProfile() {
        String name = mNameEditText.getText().toString().trim();
        if (name.length() == 0) {
            return;
        }
        showProgressDialog();
        mCompositeSubscription.add(mUserModelHandler.requestUserEdit(name,
                mDetailEditText.getText().toString(),
                null,
                null,
                mThumbnailUri,
                mIsDeleteThumbnail,
                null,
                mIsDeleteCoverImage)
                .subscribe(new CrashlyticsObserver<NGGUser>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(NGGUser user) {
                        super.onNext(user);
                        dismissProgressDialog();
                        BusProvider.getInstance().post(new LoginUserInfoUpdatedEvent());
                        Toast.makeText(AccountActivity.this, R.string.account_saved, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }));
    }

    private void uploadCoverImage(final Uri uri) {
        showProgressDialog();
        mCompositeSubscription.add(mUserModelHandler.requestUserSettingCoverImage(uri)
                .subscribe(new CrashlyticsObserver<NGGUser>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(NGGUser user) {
                        super.onNext(user);
                        dismissProgressDialog();
                        mIsDeleteCoverImage = false;
                        FrescoUtil.removeCachedImage(uri);
                        mCoverImageView.setImageURI(user != null && !TextUtils.isEmpty(user.getCoverImage())
                                ? Uri.parse(user.getCoverImage()) : uri);
                        BusProvider.getInstance().post(new LoginUserInfoUpdatedEvent());
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        boolean delete = data.getBooleanExtra(SELECT_DELETE, false);
        if (requestCode == REQUEST_THUMBNAIL) {
            if (delete) {
                mThumbnailUri = null;
                mIsDeleteThumbnail = true;
                mThumbnailView.setImageURI(Uri.EMPTY);
            } else if (data.getData() != null) {
                grantUriPermission(getPackageName(), data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                FrescoUtil.removeCachedImage(data.getData());
                mThumbnailUri = data.getData();
                mIsDeleteThumbnail = false;
                mThumbnailView.setImageURI(mThumbnailUri);
            }
        } else if (requestCode == REQUEST_COVER_IMAGE) {
            if (delete) {
                // カバー画像の削除は保存時に送る
                mIsDeleteCoverImage = true;
                mCoverImageView.setImageURI(Uri.EMPTY);
            } else if (data.getData() != null) {
                grantUriPermission(getPackageName(), data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uploadCoverImage(data.getData());
            }
        }
    }
}
