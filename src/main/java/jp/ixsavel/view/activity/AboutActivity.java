package jp.ixsavel.view.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.AppSettingRecyclerAdapter;
import jp.ixsavel.reset.model.entities.view.AppSettingActionDto;
import jp.ixsavel.reset.model.entities.view.AppSettingInfoDto;
import jp.ixsavel.utils.ApplicationInfoUtil;

/**
 * 「このアプリについて」画面。バージョンとプライバシーポリシーを表示する。
 */
public class AboutActivity extends BaseSecondaryActivity implements AppSettingRecyclerAdapter.ItemClickListener {
    private static final int TYPE_VERSION_INFO = 1;
    private static final int TYPE_PRIVACY_POLICY_ACTION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_recycler_view);
        setToolBarTitle(R.string.about_755);
        mToolbar.setNavigationIcon(R.drawable.vector_arrow_back_black);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.common_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        AppSettingRecyclerAdapter adapter = new AppSettingRecyclerAdapter(this);

        List<Object> list = new ArrayList<>();
        AppSettingInfoDto version = new AppSettingInfoDto();
        version.title = getString(R.string.about_version);
        version.detail = ApplicationInfoUtil.getVersionName(this);
        version.clickable = false;
        version.type = TYPE_VERSION_INFO;
        list.add(version);

        AppSettingActionDto privacyPolicy = new AppSettingActionDto();
        privacyPolicy.title = getString(R.string.privacy_policy);
        privacyPolicy.clickable = true;
        privacyPolicy.type = TYPE_PRIVACY_POLICY_ACTION;
        list.add(privacyPolicy);

        adapter.addAll(list);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void clickedOnActionItem(AppSettingActionDto item) {
        if (item != null && item.type == TYPE_PRIVACY_POLICY_ACTION) {
            WebViewActivity.launchActivityForAppSetting(this, "https://app.example/pages/245366/privacy", getString(R.string.privacy_policy));
        }
    }

    @Override
    public void clickedOnInfoItem(AppSettingInfoDto item) {
    }

    @Override
    public void clickedOnActionItemSwitch(AppSettingActionDto item, boolean newSwitchValue) {
    }
}
