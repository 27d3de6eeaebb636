/*
 * Asks whether to upload the address book during registration, with the setting on by default. The
 * switch saves its state through AddressBookUtil on every change and recolors itself, red when on
 * and gray when off. The register button moves on to UserRegistrationActivity.
 */
package jp.ixsavel.view.activity.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import jp.ixsavel.R;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.utils.AddressBookUtil;
import jp.ixsavel.utils.SwitchUtil;

/**
 *　アドレス帳アップロード確認画面
 */
public class PhoneBookActivity extends BaseRegistrationActivity {
    SwitchCompat mSwitch;

    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, PhoneBookActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_book);

        mSwitch = (SwitchCompat) findViewById(R.id.phone_book_switch);
        // Checked before the listener is attached, so this initial state triggers no save; the
        // explicit saveUpload below covers it.
        mSwitch.setChecked(true);

        final int color = ContextCompat.getColor(getContext(), R.color.app_red);
        SwitchUtil.setSwitchColor(mSwitch, color);

        // Always enabled, since either switch position is a valid choice.
        setRegisterButtonEnable(true);

        // アドレス帳のアップロードを初期状態で有効にする
        AddressBookUtil.saveUpload(getContext(), true);

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // アドレス帳アップロード設定の切り替え
                AddressBookUtil.saveUpload(getContext(), isChecked);

                // The on color is read once in onCreate and reused, while the gray is looked up on
                // each change.
                SwitchUtil.setSwitchColor(mSwitch, isChecked ? color : ContextCompat.getColor(getContext(), R.color.base_gray));
            }
        });

        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserRegistrationActivity.launchActivity(getContext(), true, true, null, null);
            }
        });

        // Records a screen view for the address-book step of registration.
        LogTrackingManager.getManager(this).logTrackingView(
                this,
                "register",
                "register/connect/address"
        );
    }

}
