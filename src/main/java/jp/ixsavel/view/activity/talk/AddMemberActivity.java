/*
 * Lets the user pick followers to add to a talk and returns the picks to the calling activity. The
 * presenter loads followers and calls back onLoadFollower. That callback drops users already in
 * the talk, hands the rest to the adapter and wires item clicks that toggle users in
 * mNewMemberList. A search view filters the adapter, and the adapter's listener switches between
 * the count header, the list and an empty-search message. The submit button returns the adapter's
 * new members as the activity result.
 */
package jp.ixsavel.view.activity.talk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.AddMemberListAdapter;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.presenters.AddMemberPresenter;
import jp.ixsavel.presenters.views.IAddMemberView;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.view.activity.BaseProgressBarActivity;

public class AddMemberActivity extends BaseProgressBarActivity implements IAddMemberView {

    /**
     * Intent extra keys; NEW_MEMBER_LIST is public because it is also the key of the result intent
     * set on submit.
     */
    private static final String CURRENT_MEMBER_LIST = "AddMemberActivity.current.member.list";
    public static final String NEW_MEMBER_LIST = "AddMemberActivity.new.member.list";

    /**
     * Request code passed to startActivityForResult in launchActivity.
     */
    public static int RESULT_USER_LIST = 123;

    /**
     * These initial lists are replaced in onCreate by the intent's lists, which are null when an
     * extra is missing.
     */
    private ArrayList<NGGUser> mCurrentMemberList = new ArrayList<>();
    private ArrayList<NGGUser> mNewMemberList = new ArrayList<>();

    private ListView mListView;
    private TextView mSubmitButton;

    private AddMemberListAdapter mAdapter;

    /**
     * The context is cast to Activity, so any other kind of Context fails here.
     */
    public static void launchActivity(Context context, ArrayList<NGGUser> currentMemberList, ArrayList<NGGUser> newMemberList) {
        Intent intent = new Intent(context, AddMemberActivity.class);
        intent.putParcelableArrayListExtra(CURRENT_MEMBER_LIST, currentMemberList);
        intent.putParcelableArrayListExtra(NEW_MEMBER_LIST, newMemberList);
        ((Activity) context).startActivityForResult(intent, RESULT_USER_LIST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        mCurrentMemberList = getIntent().getParcelableArrayListExtra(CURRENT_MEMBER_LIST);
        mNewMemberList = getIntent().getParcelableArrayListExtra(NEW_MEMBER_LIST);
        initToolbar();

        TextView memberText = (TextView) findViewById(R.id.each_other_follower_count);
        // The header shows zero until onLoadFollower sets the real count.
        memberText.setText(getString(R.string.label_select_friend_header, 0));
        mAdapter = new AddMemberListAdapter(new AddMemberListAdapter.OnClickListener() {
            @Override
            public void onClick(int selectCount) {
                // Adapter callback: the label shows current members plus selected ones, so 3
                // current and 2 selected read as 5.
                mSubmitButton.setText(getString(R.string.label_add_member, mCurrentMemberList.size() + selectCount));
            }
        });
        mListView = (ListView) findViewById(R.id.follower_list);
        mListView.setAdapter(mAdapter);

        // loadFollower answers through the IAddMemberView callback onLoadFollower.
        AddMemberPresenter presenter = new AddMemberPresenter(this, this);
        setPresenter(presenter);
        presenter.loadFollower();

        initSearchView();
        LogTrackingManager.getManager(this).logTrackingView(this, "setting", "setting/talk/create/pick_users");
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.add_member_toolbar);

        if (CommonUtils.isAndroid5Above()) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar_gray));
        }

        TextView toolbarText = (TextView) toolbar.findViewById(R.id.title);
        toolbarText.setText(R.string.label_add_member_title);

        mSubmitButton = (TextView) toolbar.findViewById(R.id.submit_button);
        mSubmitButton.setText(getString(R.string.label_add_member, mCurrentMemberList.size()));
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //新しい参加者のみ親にわたす
                ArrayList<NGGUser> result = mAdapter.getNewMember();

                Intent intent = new Intent();
                intent.putParcelableArrayListExtra(NEW_MEMBER_LIST, result);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.text_black));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.background_gray));
    }

    private void setEmptyView() {
        findViewById(R.id.non_member_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.each_other_follower_count).setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
    }

    /**
     * super.finish runs first; the member lists are then emptied and released, and the null checks
     * cover lists that were never passed in the intent.
     */
    @Override
    public void finish() {
        super.finish();
        if (mCurrentMemberList != null) {
            mCurrentMemberList.clear();
            mCurrentMemberList = null;
        }
        if (mNewMemberList != null) {
            mNewMemberList.clear();
            mNewMemberList = null;
        }
    }

    @Override
    public void onLoadFollower(List<NGGUser> result) {
        // An empty follower list shows the no-member layout and hides the count header and the
        // list.
        if (result.isEmpty()) {
            setEmptyView();
        } else {
            //現在のメンバーリストは除外する
            List<NGGUser> newResult = removeUser(mCurrentMemberList, result);
            // The header counts only followers who are not yet members, while the button counts
            // current plus preselected new members, e.g. 3 plus 2 gives 5.
            setMemberCount(newResult.size(), false);
            int count = 0;
            if (mCurrentMemberList != null) {
                count += mCurrentMemberList.size();
            }
            if (mNewMemberList != null) {
                count += mNewMemberList.size();
            }
            mSubmitButton.setText(getString(R.string.label_add_member, count));
            // A click toggles the user in mNewMemberList and flips the row's check mark; rows
            // without a user or user id are ignored. The row view must implement Checkable for the
            // cast below.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NGGUser user = mAdapter.getItem(position);
                    if (user == null || user.getUserId() == null) {
                        return;
                    }
                    if (mNewMemberList.contains(user)) {
                        mNewMemberList.remove(user);
                    } else {
                        mNewMemberList.add(user);
                    }

                    Checkable checkableView = (Checkable) view;
                    boolean isChecked = checkableView.isChecked();
                    checkableView.setChecked(!isChecked);
                    mAdapter.refreshMemberList(mNewMemberList);
                    mSubmitButton.setText(getString(R.string.label_add_member, mNewMemberList.size()));
                }
            });
            // The adapter gets mNewMemberList, which the click handler edits and hands back to
            // refreshMemberList, together with the followers to show.
            mAdapter.setMember(mNewMemberList, newResult);
            // Filter results come back here. A non-zero match count uses the search-result label,
            // zero falls back to the plain header label with 0, and onEmpty swaps the list for the
            // empty-search message.
            mAdapter.setOnSearchEmptyListener(new AddMemberListAdapter.OnSearchedListener() {
                @Override
                public void onExtract(int count) {
                    setMemberCount(count, count != 0);
                    setListVisible(false);
                }

                @Override
                public void onEmpty() {
                    setListVisible(true);
                }
            });
        }
    }

    /**
     * Removes each user in appendUser from allUsers in place and returns that same list; matching
     * uses NGGUser equality through contains and remove, and remove drops only the first equal
     * entry.
     */
    private List<NGGUser> removeUser(List<NGGUser> appendUser, List<NGGUser> allUsers) {
        for (NGGUser user : appendUser) {
            if (allUsers.contains(user)) {
                allUsers.remove(user);
            }
        }
        return allUsers;
    }

    /**
     * The flag means the search found nothing: true hides the list and header and shows the
     * empty-search text, and false reverses this.
     */
    private void setListVisible(boolean isEmpty) {
        mListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        findViewById(R.id.each_other_follower_count).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        findViewById(R.id.empty_search_text).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Also forces the header visible, so callers need not show it separately.
     */
    private void setMemberCount(int count, boolean isSearch) {
        String memberText = getString(isSearch ? R.string.label_search_result : R.string.label_select_friend_header, count);
        TextView memberCountTextView = (TextView) findViewById(R.id.each_other_follower_count);
        memberCountTextView.setText(memberText);
        memberCountTextView.setVisibility(View.VISIBLE);
    }

    private void initSearchView() {
        final SearchView searchView = (SearchView) findViewById(R.id.follower_search_view);
        TextView searchTextView = (TextView) searchView.findViewById(R.id.search_src_text);
        if (searchTextView != null) {
            searchTextView.setTextColor(ContextCompat.getColor(this, R.color.text_black));
            searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dp14));
        }

        // Keeps the search field expanded instead of collapsed to an icon; the hint is wrapped in
        // an HTML font tag to give it its own colour.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(true);
        searchView.setQueryHint(Html.fromHtml("<font color = #bbbbbb>"
                + getResources().getString(R.string.label_common_search) + "</font>"));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                initFilter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Reads the query from the view rather than newText; both handlers return false so
                // the SearchView keeps its default handling.
                initFilter(searchView.getQuery().toString());
                return false;
            }

            private void initFilter(String text) {
                final Filter filter = mAdapter.getFilter();
                // An empty query resets the filter, restores the full count and shows the list.
                // Only a non-empty query reaches filter, whose result arrives through the
                // adapter's search listener.
                if (text.length() == 0) {
                    mAdapter.clearFilter();
                    setMemberCount(mAdapter.getCount(), false);
                    setListVisible(false);
                }
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                filter.filter(text);
            }
        });
    }
}
