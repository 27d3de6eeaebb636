/*
 * Lists the users the login user has blocked and lets them be searched, opened or unblocked.
 * mItemList holds the full unfiltered list, which is restored to the adapter whenever the search
 * closes or a new query is filtered. Tapping a row opens that profile. Tapping an icon or name
 * reaches onClick through the adapter and asks whether to unblock. A confirmed unblock removes the
 * user from both the adapter and mItemList, so a later reset does not bring them back.
 */
package jp.ixsavel.view.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.BaseTypeListViewAdapter;
import jp.ixsavel.adapter.BlockUserListAdapter;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SimpleSubscription;

public class UserBlockActivity extends BaseSecondaryActivity implements View.OnClickListener {
    /**
     * Typed Object because, when nothing is blocked, it holds a single message String instead of
     * users. showList replaces it with each response.
     */
    private List<Object> mItemList = new ArrayList<>();
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolBarTitle(R.string.label_actionbar_block_user_title);
        setContentView(R.layout.activity_block_user);
        setGrayStatusBar();

        mListView = (ListView) findViewById(R.id.block_user_list_view);

        // フィルタ
        mListView.setTextFilterEnabled(true);
        // Only NGGUser rows open a profile. The empty-list message row is ignored, and no referrer
        // is passed.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                ListView listView = (ListView) parent;
                // タップされたアイテムを処理
                Object item = listView.getItemAtPosition(i);
                if (item instanceof NGGUser) {
                    NGGUser nggUser = (NGGUser) item;
                    TabProfileActivity.launchActivityWithUserId(UserBlockActivity.this, nggUser.getUserId(), null);

                }
            }
        });

        // The search view is set up before the list loads. Until showList sets an adapter,
        // initFilter's NullPointerException catch covers queries.
        initializeSearchView(mListView);
        showList(mListView);
    }

    /**
     * Removes every entry equal to the user, not just the first, through the iterator so the list
     * can shrink while being walked.
     */
    private void removeItem(NGGUser ngUser) {
        if (mItemList == null) {
            return;
        }
        Iterator<Object> iterator = mItemList.iterator();
        while (iterator.hasNext()) {
            if (ngUser.equals(iterator.next())) {
                iterator.remove();
            }
        }
    }

    /**
     * サーチビューの初期化処理
     */
    private void initializeSearchView(final ListView listView) {
        final SearchView searchView = (SearchView) findViewById(R.id.block_user_search_search_view);

        // May not be found inside the SearchView, so the text color and size are applied only when
        // it exists.
        TextView textCurrent = (TextView) searchView.findViewById(R.id.search_src_text);
        if (textCurrent != null) {
            textCurrent.setTextColor(this.getResources().getColor(R.color.text_black));
            textCurrent.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.dp14));
        }

        searchView.setIconifiedByDefault(false);
        searchView.setIconified(true);

        // The HTML font tag colors the hint grey.
        searchView.setQueryHint(Html.fromHtml("<font color = #bbbbbb>" +
                this.getResources().getString(R.string.label_common_search) + "</font>"));

        //サーチビューを閉じた時
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            // Puts the full list back into the adapter. Returning true tells SearchView that the
            // listener has handled the close.
            public boolean onClose() {
                BaseTypeListViewAdapter myAdapter = (BaseTypeListViewAdapter) listView.getAdapter();
                myAdapter.setItemList(mItemList);
                return true;
            }
        });

        //テキストが変更された時や送信された時に呼ばれるリスナー.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submit and text change both refilter. Returning false leaves SearchView's default
            // handling in place.
            public boolean onQueryTextSubmit (String query) {
                initFilter(query);
                return false;
            }
            // Filters on the view's current query rather than newText.
            public boolean onQueryTextChange(String newText) {
                String query = searchView.getQuery().toString();
                initFilter(query);
                return false;
            }

            private void resetFilter() {
                BaseTypeListViewAdapter myAdapter = (BaseTypeListViewAdapter) listView.getAdapter();
                myAdapter.setItemList(mItemList);
            }

            // Resets to the full list before filtering, so each query searches every blocked user
            // rather than the previous result. For example, after "ab", typing "a" still searches
            // everyone. An empty query only resets.
            private void initFilter(String query) {
                try {
                    Filterable filterAdapter = (Filterable) listView.getAdapter();
                    Filter filter = filterAdapter.getFilter();
                    resetFilter();
                    if (!TextUtils.isEmpty(query)) {
                        filter.filter(query);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showList(final ListView listView) {
        // One-shot request. Both callbacks unsubscribe once it has delivered or failed.
        final SimpleSubscription subscription = new SimpleSubscription();
        subscription.set(new UserModelHandler(this)
                .requestRelationBlockList()
                .subscribe(new CrashlyticsObserver<List<NGGUser>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        subscription.unsubscribe();
                    }

                    @Override
                    public void onNext(List<NGGUser> ngUsers) {
                        super.onNext(ngUsers);
                        subscription.unsubscribe();

                        // A new list on every response, so the search listeners and removeItem
                        // work on this result.
                        mItemList = new ArrayList<Object>();

                        if (ngUsers != null) {
                            mItemList.addAll(ngUsers);
                        }

                        //リストが0件のときメッセージ表示
                        if (mItemList.size() == 0) {
                            // rowが0の時はキーボード表示を抑制
                            SearchView searchView = (SearchView) findViewById(R.id.block_user_search_search_view);
                            // With no rows, the keyboard is kept from opening, since there is
                            // nothing to search.
                            searchView.setInputType(InputType.TYPE_NULL);

                            // The message string becomes the sole item. The row click listener
                            // ignores it because it is not an NGGUser.
                            mItemList.add(getString(R.string.label_block_user_empty));

                            // This activity is passed as the click listener, which routes icon and
                            // name taps to onClick.
                            BlockUserListAdapter myAdapter = new BlockUserListAdapter(UserBlockActivity.this, mItemList, UserBlockActivity.this);
                            //アダプターをセット
                            listView.setAdapter(myAdapter);
                            myAdapter.notifyDataSetChanged();
                        } else {
                            BlockUserListAdapter myAdapter = new BlockUserListAdapter(UserBlockActivity.this, mItemList, UserBlockActivity.this);
                            listView.setAdapter(myAdapter);
                            myAdapter.notifyDataSetChanged();
                        }
                    }
                }));
    }

    /**
     * ユーザアイコンもしくは名前タップ時の処理
     */
    @Override
    public void onClick(View v) {
        // The adapter stores the row's user in the view tag. Any other tag is ignored.
        Object item = v.getTag();
        if (!(item instanceof NGGUser)) {
            return;
        }
        final NGGUser userEntity = (NGGUser) item;
        showBlockRemoveDialog(userEntity);
    }

    /**
     * Shows the user's name and asks to confirm. Yes sends the unblock request; no does nothing.
     */
    private void showBlockRemoveDialog(final NGGUser userEntity) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DefaultDialogTheme)
                .setTitle(R.string.label_account_block_remove_title)
                .setMessage(userEntity.getName())
                .setCancelable(true)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final SimpleSubscription simpleSubscription = new SimpleSubscription();
                        simpleSubscription.set(new UserModelHandler(UserBlockActivity.this)
                                .requestRelationBlockRemove(userEntity.getUserId())
                                .subscribe(new CrashlyticsObserver<NGGUser>() {

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        simpleSubscription.unsubscribe();
                                    }

                                    @Override
                                    public void onNext(NGGUser blockedUser) {
                                        ((BlockUserListAdapter) mListView.getAdapter()).removeItem(blockedUser);
                                        // Removing the user from mItemList too keeps them from
                                        // reappearing when the filter resets or the search closes.
                                        removeItem(blockedUser);
                                        simpleSubscription.unsubscribe();
                                    }
                                }));
                    }
                })
                .create();
        alertDialog.show();
        // The button exists only after show(), so its color is set afterwards.
        Button cancelBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelBtn.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
    }
}
