/*
 * Shows the notification settings screen: a toolbar with a back arrow and a RecyclerView of switch
 * rows built from the locally stored user setting. createItemInfo fills mItemList once in onCreate
 * and the adapter is given its contents. Toggling a row's switch calls back into
 * clickedOnActionItemSwitch, which sends a partial setting edit through UserModelHandler. The
 * resulting subscription joins mCompositeSubscription from the base activity.
 */
package jp.ixsavel.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;

import jp.ixsavel.R;
import jp.ixsavel.adapter.AppSettingRecyclerAdapter;
import jp.ixsavel.model.api.UserSettingDto;
import jp.ixsavel.reset.model.entities.view.AppSettingActionDto;
import jp.ixsavel.reset.model.entities.view.AppSettingInfoDto;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.UserUtil;

import rx.Observable;

/**
 * 通知設定画面
 */
public class NotificationSettingActivity extends BaseProgressBarActivity implements
        AppSettingRecyclerAdapter.ItemClickListener {

    /**
     * Created in onCreate before the list is built, so the switch callbacks always find it set.
     */
    private UserModelHandler mUserModelHandler;

    /** RecyclerView用リスト */
    private ArrayList<Object> mItemList = new ArrayList<>();

    /**
     * Row type codes stored on each AppSettingActionDto; clickedOnActionItemSwitch uses them to
     * choose which setting field to send.
     */
    private static final int TYPE_APP_PUSH_NOTIFICATION_ACTION = 1;
    private static final int TYPE_APP_PUSH_NOTIFICATION_SOUND_ACTION = 2;

    public static void launchActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, NotificationSettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common_recycler_view);

        mUserModelHandler = new UserModelHandler(this);

        // Both the toolbar and the RecyclerView are null-checked; without the RecyclerView,
        // createItemInfo never runs and no rows exist.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_common);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.vector_arrow_back_black);
            toolbar.setTitle(R.string.label_common_notification);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.common_recycler_view);
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);

            AppSettingRecyclerAdapter recyclerAdapter = new AppSettingRecyclerAdapter(this);
            // createItemInfo must run before addAll, since it is what fills mItemList.
            createItemInfo();
            recyclerAdapter.addAll(mItemList);

            recyclerView.setAdapter(recyclerAdapter);
        }
    }

    /**
     * RecyclerViewに表示するItemの生成
     */
    private void createItemInfo() {

        // A missing setting or null fields leave both switches off. notification is numeric and
        // any non-zero value counts as on, for example 2 gives true and 0 gives false.
        // enableNotificationSound is a nullable Boolean.
        UserSettingDto userSetting = UserUtil.loadUserSetting(this);
        boolean pushNotification = false;
        boolean soundNotification = false;
        if (userSetting != null) {
            pushNotification = userSetting.notification != null && userSetting.notification != 0;
            soundNotification = userSetting.enableNotificationSound != null && userSetting.enableNotificationSound;
        }

        // プッシュ通知設定
        createActionItem(getString(R.string.label_app_setting_push_notification_action),
                true, pushNotification, false, TYPE_APP_PUSH_NOTIFICATION_ACTION);

        // 通知音設定
        if (Build.VERSION.SDK_INT < 26) {
            // The sound row is added only below API 26; from API 26 on, only the push row appears.
            createActionItem(getString(R.string.label_app_setting_push_notification_sound_action),
                    true, soundNotification, false, TYPE_APP_PUSH_NOTIFICATION_SOUND_ACTION);
        }
    }

    /**
     * Actionタイプのアイテム情報を格納する
     * @param title
     * @param hasSwitch
     * @param switchValue
     * @param clickable
     * @param type
     */
    private void createActionItem(String title, boolean hasSwitch, boolean switchValue, boolean clickable, int type) {
        // Each call appends one row in call order, so rows show in the order createItemInfo adds
        // them.
        AppSettingActionDto data = new AppSettingActionDto();
        data.title = title;
        data.hasSwitch = hasSwitch;
        data.switchValue = switchValue;
        data.clickable = clickable;
        data.type = type;
        mItemList.add(data);
    }

    /**
     * Switch付きActionタイプアイテムSwitchクリックリスナ
     */
    @Override
    public void clickedOnActionItemSwitch(AppSettingActionDto appSettingActionDto, boolean enabled) {
        // A null row is ignored and no request is sent.
        if (appSettingActionDto == null) {
            return;
        }

        // obs stays null for any type other than the two row codes, so unknown rows send nothing.
        Observable<UserSettingDto> obs = null;
        switch (appSettingActionDto.type) {
            case TYPE_APP_PUSH_NOTIFICATION_ACTION:
                // Only the third argument is non-null: 1 when the switch is on, 0 when off.
                obs = mUserModelHandler.requestUserSettingEdit(null, null, enabled ? 1 : 0, null, null, null, null);
                break;
            case TYPE_APP_PUSH_NOTIFICATION_SOUND_ACTION:
                // Only the fourth argument is non-null and carries the switch value as a Boolean.
                obs = mUserModelHandler.requestUserSettingEdit(null, null, null, enabled, null, null, null);
                break;
            default:
                break;
        }

        if (obs != null) {
            // onNext and onError only call the parent; the returned UserSettingDto is not stored
            // and mItemList is not updated here.
            mCompositeSubscription.add(obs.subscribe(new CrashlyticsObserver<UserSettingDto>() {

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                }

                @Override
                public void onNext(UserSettingDto userSettingDto) {
                    super.onNext(userSettingDto);
                }
            }));
        }
    }

    /**
     * Switchがないタイプアイテムクリックリスナ
     */
    @Override
    public void clickedOnActionItem(AppSettingActionDto appSettingActionDto) {
    }

    /**
     * 情報表示タイプアイテムクリックリスナ
     */
    @Override
    public void clickedOnInfoItem(AppSettingInfoDto appSettingInfoDto) {

    }
}
