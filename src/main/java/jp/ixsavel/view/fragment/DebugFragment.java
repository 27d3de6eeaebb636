/*
 * Builds a list of developer tools and runs one per tap. initDrawerItems fills a list of text
 * rows, shows them through the drawer adapter, and maps each tapped position to a numbered case in
 * one switch, so the row order and the case numbers must stay in step. Most cases flip or clear a
 * stored setting through the settings helpers, and several then kill the app's own process so the
 * change is read on the next start. Others open dialogs or activities, or send a broadcast.
 */
package jp.ixsavel.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.DrawerListViewAdapter;
import jp.ixsavel.model.view.dto.TextDto;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.DebugUtil;
import jp.ixsavel.utils.TwitterTimelineUtil;
import jp.ixsavel.view.activity.QrCodeReaderActivity;
import jp.ixsavel.view.activity.registration.AttentionCallActivity;

public class DebugFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_debug, container, false);

        initDrawerItems(view);
        return view;
    }

    /**
     * Cleared on each pause and dropped on destroy.
     */
    SafeCompositeSubscription mCompositeSubscription = new SafeCompositeSubscription();

    @Override
    public void onPause() {
        super.onPause();
        if (mCompositeSubscription != null)
            mCompositeSubscription.clear();
    }

    @Override
    public void onDestroy() {
        if (mCompositeSubscription != null)
            mCompositeSubscription = null;
        super.onDestroy();
    }

    private void initDrawerItems(View view) {
        // Row position n runs case n in the click switch below, so adding, removing or moving a
        // row means renumbering the cases too.
        List<Object> dtoList = new ArrayList<>();
        dtoList.add(new TextDto(getString(R.string.label_other_menu_qr_code_reader)));
        dtoList.add(new TextDto("キャッシュクリア バージョン: 18"));
        dtoList.add(new TextDto("旧タブ再開の設定"));
        // Values in labels like this are read once when the view is made and are not refreshed
        // after a tap changes them.
        dtoList.add(new TextDto("Twitter Timeline MAX_ITEMS_PER_REQUEST Setting (Current: " + DebugUtil.loadTwitterTimelineRequestMaxItems(getContext()) + ")"));
        dtoList.add(new TextDto("Twitter Timeline Debug Info"));
        dtoList.add(new TextDto("電話番号認証 (注：失敗したら、ログアウトになります)"));
        dtoList.add(new TextDto("INSTALL_REFERRER Tracking test (staging only)"));
        dtoList.add(new TextDto("最近見たトークチュートリアル"));
        dtoList.add(new TextDto("画像投稿Quality設定"));
        dtoList.add(new TextDto("アップデートポップアップ表示履歴削除"));
        dtoList.add(new TextDto("絵文字テスト"));
        dtoList.add(new TextDto("Stetho: " + DebugUtil.getStetho(getContext())));
        dtoList.add(new TextDto("Memory Leak: " + DebugUtil.getMemoryLeak(getContext())));
        dtoList.add(new TextDto("トークカスタムチュートリアルリセット"));
        dtoList.add(new TextDto("トークメニューチュートリアルリセット"));
        dtoList.add(new TextDto("DB削除"));

        ListView lv = (ListView) view.findViewById(R.id.list);
        // ListView supports nested scrolling only from Android 5.0 (API 21), so older versions
        // skip the call.
        if (CommonUtils.isAndroid5Above()) {
            lv.setNestedScrollingEnabled(true);
        }

        DrawerListViewAdapter adapter = new DrawerListViewAdapter(getActivity(), dtoList);
        lv.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    // QR Code.
                    case 0: {
                        Intent intent = new Intent(getActivity(), QrCodeReaderActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case 1: {
                        // Asks first, and clears the cache only when OK is pressed.
                        AlertUtil.showMessageAlert(
                                getContext(),
                                "キャッシュクリアしてよろしいですか？",
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppSettingUtil.clearAppCache(getContext());
                                        Toast.makeText(getContext(), "キャッシュをクリアしました!", Toast.LENGTH_LONG).show();
                                    }
                                }
                        );
                        break;
                    }
                    case 2: {
                        // Flips the stored flag; the alert asks for a restart for it to take
                        // effect.
                        if (DebugUtil.getLoadOldTabs(getContext()))
                            DebugUtil.saveLoadOldTabs(getContext(), false);
                        else
                            DebugUtil.saveLoadOldTabs(getContext(), true);
                        AlertUtil.showMessageAlert(
                                getContext(),
                                "旧タブの再開を設定しました。アプリ再起動してください。",
                                "OK"
                        );
                        break;
                    }
                    case 3: {
                        // Switches between 100 and 200: a stored 100 becomes 200, and any other
                        // value, such as 200 or 150, becomes 100.
                        if (DebugUtil.loadTwitterTimelineRequestMaxItems(getContext()) == 100)
                            DebugUtil.saveTwitterTimelineRequestMaxItems(getContext(), 200);
                        else
                            DebugUtil.saveTwitterTimelineRequestMaxItems(getContext(), 100);
                        Toast.makeText(
                                getContext(),
                                "Set MAX_ITEMS_PER_REQUEST to " + DebugUtil.loadTwitterTimelineRequestMaxItems(getContext()) + ". Please restart app!",
                                Toast.LENGTH_LONG
                        ).show();
                        break;
                    }
                    case 4: {
                        // ツイッタータイムライン
                        TwitterTimelineUtil.debugInfo(getContext());
                        break;
                    }
                    case 5: {
                        // A fixed number is stored only when none is saved, so a number that is
                        // already saved is kept before the call screen opens.
                        if (TextUtils.isEmpty(AppSettingUtil.loadAuthPhoneNumber(getContext())))
                            AppSettingUtil.saveAuthPhoneNumber(getContext(), "08000000000");
                        // The row label warns that a failure in this check logs the user out.
                        AttentionCallActivity.launchActivity(getContext());
                        break;
                    }
                    case 6: {
                        // Sends the Play Store install referrer broadcast to the staging package
                        // with a fixed referrer extra, to test how that build handles it.
                        Intent i = new Intent("com.android.vending.INSTALL_REFERRER");
                        i.setPackage("jp.ixsavel.staging");
                        i.putExtra("referrer", "referrer");
                        getActivity().sendBroadcast(i);
                        break;
                    }
                    case 7: {
                        // Resets the recent talk tutorial flag and sets the launch status, then
                        // ends the process so the next start runs with these values.
                        AppSettingUtil.saveShownRecentTalkTutorial(getContext(), false);
                        AppSettingUtil.saveLaunchStatus(getContext(), true);

                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);
                        break;
                    }
                    case 8: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setCancelable(true);

                        final NumberPicker picker = new NumberPicker(getContext());
                        // Quality can be picked from 70 to 100 and is saved only when OK is
                        // pressed; Cancel keeps the stored value.
                        picker.setMinValue(70);
                        picker.setMaxValue(100);
                        int qualitySetting = DebugUtil.loadImageUploadQuality(getContext());
                        picker.setValue(qualitySetting);

                        FrameLayout layout = new FrameLayout(getContext());
                        layout.addView(picker, new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                        builder.setView(layout);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DebugUtil.saveImageUploadQuality(getContext(), picker.getValue());
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        builder.create().show();
                        break;
                    }
                    case 9: {
                        AppSettingUtil.resetShownPopup(getContext());
                        Toast.makeText(getContext(), "popupの表示履歴を削除しました", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 10: {
                        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        final EditText edittext = new EditText(getContext());
                        alert.setMessage("16進の絵文字コード: 1F604 or 1F1EF 1F1F5");
                        // The title starts as the character for code point 0x1F604, as an example
                        // of the output.
                        alert.setTitle(new String(Character.toChars(Integer.parseInt("1F604", 16))));

                        alert.setView(edittext);

                        // These null listeners are replaced after show, because getButton returns
                        // a button only once the dialog is shown. The replacing View listeners
                        // also keep the dialog open after a tap.
                        alert.setPositiveButton("コンバート", null);
                        alert.setNegativeButton("クリア", null);

                        final Dialog dialog = alert.create();
                        edittext.setText("1F1EF 1F1F5");
                        dialog.show();

                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String hex = edittext.getText().toString();
                                if (TextUtils.isEmpty(hex)) return;
                                try {
                                    // With a space, only the first two parts are converted and
                                    // joined, so 1F1EF 1F1F5 gives two characters and any third
                                    // part is ignored. TextUtils.split keeps empty parts, so a
                                    // doubled or trailing space sends an empty string to parseInt.
                                    // A part that is not hex, or not a valid code point, throws an
                                    // IllegalArgumentException (NumberFormatException included),
                                    // and the title then shows the error text.
                                    if (hex.contains(" ")) {
                                        String[] hexs = TextUtils.split(hex, " ");
                                        ((AlertDialog) dialog).setTitle(new String(Character.toChars(Integer.parseInt(hexs[0], 16)))
                                                + new String(Character.toChars(Integer.parseInt(hexs[1], 16))));
                                    } else {
                                        ((AlertDialog) dialog).setTitle(new String(Character.toChars(Integer.parseInt(hex, 16))));
                                    }
                                } catch (IllegalArgumentException e) {
                                    ((AlertDialog) dialog).setTitle("エラー発生しました");
                                }
                            }
                        });

                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the input is cleared; the title keeps the last result.
                                edittext.setText("");
                            }
                        });
                        break;
                    }
                    case 11: {
                        // Inverts the stored Stetho flag, then ends the process, so the app must
                        // be started again with the new flag.
                        DebugUtil.saveStetho(getContext(), !DebugUtil.getStetho(getContext()));
                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);
                        break;
                    }
                    case 12: {
                        // Same pattern as case 11, for the memory leak flag.
                        DebugUtil.saveMemoryLeak(getContext(), !DebugUtil.getMemoryLeak(getContext()));
                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);
                        break;
                    }
                    case 13: {
                        // Sets all three talk custom tutorial flags to false, then ends the
                        // process so the next start begins with them reset.
                        AppSettingUtil.saveTalkCustomTutorialPopup(getContext(), false);
                        AppSettingUtil.saveTalkCustomTutorialSetting(getContext(), false);
                        AppSettingUtil.saveTalkCustomTutorialSettable(getContext(), false);

                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);
                        break;
                    }
                    case 14: {
                        // Same pattern, for the talk menu, custom and custom color tutorial flags.
                        AppSettingUtil.saveTalkMenuTutorial(getContext(), false);
                        AppSettingUtil.saveTalkCustomTutorial(getContext(), false);
                        AppSettingUtil.saveTalkCustomColorTutorial(getContext(), false);

                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);
                        break;
                    }
                    case 15: {
                        // Every database of the app is deleted rather than one named database
                        // file.
                        for (String name : getContext().databaseList()) {
                            // deleteDatabase also removes each database's journal and WAL side
                            // files; the process then ends so the app starts again without them.
                            SQLiteDatabase.deleteDatabase(getContext().getDatabasePath(name));
                        }
                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);
                        break;
                    }
                }
            }
        });
    }
}
