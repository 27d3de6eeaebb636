/*
 * Shows the user's direct-message conversations, friends, followers and user search results in one
 * RecyclerView, backed by ConversationListAdapter. User actions such as pull-to-refresh, scrolling
 * to the end, searching and the DM switch are passed to ConversationListViewPresenter, and results
 * come back through the ConversationListView callbacks, which fill the adapter. Otto bus events
 * raised by list rows (follow, start or hide a conversation, load more friends, new last message)
 * reach the @Subscribe methods; the activity registers in onCreate and unregisters in onDestroy.
 * Tapping the magnifier icon switches between the normal list and search mode, and swipe refresh
 * is off while searching.
 */
package jp.ixsavel.view.conversation;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGConversation;
import jp.ixsavel.data.api.excepotion.ApiError;
import jp.ixsavel.data.model.Conversation;
import jp.ixsavel.data.model.ListResponse;
import jp.ixsavel.data.model.User;
import jp.ixsavel.reset.model.event.CreateConversationEvent;
import jp.ixsavel.reset.model.event.FollowerFollowEvent;
import jp.ixsavel.reset.model.event.HideConversationEvent;
import jp.ixsavel.reset.model.event.LoadMoreFriendsEvent;
import jp.ixsavel.reset.model.event.UpdateConversationListEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.SnackbarUtil;
import jp.ixsavel.view.activity.BaseProgressBarActivity;
import jp.ixsavel.view.component.CustomSearchView;
import jp.ixsavel.view.component.ViewTypeDividerDecoration;

public class ConversationListActivity extends BaseProgressBarActivity implements ConversationListView,
        SwipeRefreshLayout.OnRefreshListener, CustomSearchView.OnSearchEventListener {
    public static final String NAME = ConversationListActivity.class.getName();
    private ConversationListAdapter mAdapter;
    private ConversationListViewPresenter mPresenter;
    private CustomSearchView mSearchView;
    private Toolbar mToolbar;

    /**
     * Builds the explicit intent that opens this screen; no extras are attached.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, ConversationListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);
        // The presenter has to exist before any listener set up below can run, because every one
        // of those listeners calls mPresenter.
        mPresenter = new ConversationListViewPresenter(this, this);
        setPresenter(mPresenter);
        setGrayStatusBar();

        mToolbar = (Toolbar) findViewById(R.id.conversation_list_toolbar);
        // View.setElevation exists only from API 21 (Lollipop), so on older devices the toolbar is
        // left without elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setElevation(getResources().getDimensionPixelOffset(R.dimen.dp4));
        }
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewById(R.id.conversation_swipe_refresh_layout);
        swipe.setColorSchemeResources(R.color.app_red, R.color.app_pink);
        // A pull on this layout calls onRefresh below, which reloads conversations and friends.
        swipe.setOnRefreshListener(this);

        RecyclerView conversationList = (RecyclerView) findViewById(R.id.conversation_list);
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        conversationList.setLayoutManager(manager);
        conversationList.addItemDecoration(new ViewTypeDividerDecoration(this, Collections.singletonList(
                ConversationListAdapter.ViewType.FRIENDS), false, false));
        mAdapter = new ConversationListAdapter();
        conversationList.setAdapter(mAdapter);
        conversationList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This is the index of the last item, not the count; with 20 items it is 19.
                // Paging starts only when position 19 is completely visible and its view type is
                // LOADING, the footer row the adapter shows while more pages exist. The check runs
                // on every scroll callback that meets it.
                int lastIndex = manager.getItemCount() - 1;
                int lastItemPosition = manager.findLastCompletelyVisibleItemPosition();
                int viewType = recyclerView.getAdapter().getItemViewType(lastItemPosition);
                if (lastIndex == lastItemPosition &&
                        ConversationListAdapter.ViewType.LOADING ==
                                ConversationListAdapter.ViewType.of(viewType)) {
                    // In search mode the next page is fetched for the current query text;
                    // otherwise the next page of conversations is fetched.
                    if (mAdapter.isSearching()) {
                        mPresenter.searchMoreFriends(mSearchView.getSearchedText());
                    } else {
                        mPresenter.loadMoreConversationList();
                    }
                }
            }
        });
        // The bus registers only after mAdapter and mPresenter are assigned, so subscriber methods
        // invoked from now on find both set.
        BusProvider.getInstance().register(this);


        SwitchCompat dmSettingSwitch = (SwitchCompat) findViewById(R.id.dm_setting_switch);
        // Only a switch to on is acted upon; switching off does nothing here. Success comes back
        // through onUpdateSetting, which hides the panel holding the switch.
        dmSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPresenter.turnOnConversation();
                }
            }
        });


        initSearchView();
        // The DM setting result arrives in onLoadSetting, which shows or hides the switch panel.
        mPresenter.getConversationSetting();
    }

    /**
     * The search view starts unfocusable and collapsed. The narrow params (width 0, weight 0) hide
     * it, and the wide params (weight 1) let it take the free width of the toolbar row. The
     * title's visibility serves as the only record of whether search mode is on.
     */
    private void initSearchView() {
        mSearchView = (CustomSearchView) findViewById(R.id.conversation_search_view);
        mSearchView.setFocusable(false);
        mSearchView.setQueryHint(getString(R.string.user_search));
        mSearchView.setListener(this);
        mSearchView.clearFocus();

        final LinearLayout.LayoutParams narrow = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        final LinearLayout.LayoutParams wide = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        final TextView title = (TextView) findViewById(R.id.conversation_list_title);
        findViewById(R.id.conversation_search_mag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visible title means search mode is off, so this click enters search mode.
                if (title.getVisibility() == View.VISIBLE) {
                    // Refresh is turned off so that a pull cannot run onRefresh and reload the
                    // lists while search results are shown.
                    findViewById(R.id.conversation_swipe_refresh_layout).setEnabled(false);
                    title.setVisibility(View.GONE);
                    ((ImageView) view).setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.cancel));
                    mSearchView.setFocusable(true);
                    mSearchView.setLayoutParams(wide);
                    mSearchView.requestFocus();
                    mAdapter.setUpForSearch();
                } else {
                    // Leaving search mode reverses every step above, asks again for followers,
                    // clears the query, and lets the adapter restore its normal items.
                    findViewById(R.id.conversation_swipe_refresh_layout).setEnabled(true);
                    title.setVisibility(View.VISIBLE);
                    ((ImageView) view).setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.search_mag));
                    mSearchView.setLayoutParams(narrow);
                    mPresenter.getFollower();
                    mSearchView.setFocusable(false);
                    mSearchView.clearFocus();
                    mSearchView.clearText();
                    mAdapter.integrateItems();
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground, both the conversations and the friends
        // are fetched again, so the list also updates after coming back from an opened
        // conversation.
        mPresenter.onResume();
        mPresenter.getConversationList();
        mPresenter.getFriendsList(null, null);
    }

    @Override
    protected void onPause() {
        // The presenter is paused before the base class, the reverse of the order used in
        // onResume.
        mPresenter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate; without it the bus would keep delivering
        // events to a destroyed activity.
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStartedConversation(Conversation conversation) {
        // A null conversation from the presenter is ignored, and nothing opens.
        if (conversation == null) {
            return;
        }
        startActivity(new ConversationActivity.IntentBuilder(this).conversation(conversation).build());
    }

    @Override
    public void onLoadConversationList(List<Conversation> list, boolean hasNext) {
        ((SwipeRefreshLayout) findViewById(R.id.conversation_swipe_refresh_layout)).setRefreshing(false);
        if (list == null || list.size() == 0) {
            return;
        }
        mAdapter.setConversations(list, hasNext);

    }

    @Override
    public void onLoadMoreConversationList(List<Conversation> list, boolean hasNext) {
        // An empty next page changes nothing, and the loading footer stays as it was.
        if (list == null || list.size() == 0) {
            return;
        }
        mAdapter.addConversations(list, hasNext);
    }

    @Override
    public void onLoadFromCache(List<NGGConversation> list, boolean hasNext) {
        ((SwipeRefreshLayout) findViewById(R.id.conversation_swipe_refresh_layout)).setRefreshing(false);
        if (list == null || list.size() == 0) {
            return;
        }
        mAdapter.setConversationsFromCache(list, hasNext);
    }

    @Override
    public void onLoadMoreFromCache(List<NGGConversation> list, boolean hasNext) {
        if (list == null || list.size() == 0) {
            return;
        }
        mAdapter.addConversationsFromCache(list, hasNext);
    }

    @Override
    public void onHideConversation() {
        // After a hide succeeds, friends are fetched again and a confirmation snackbar appears;
        // the row was already removed in hideConversation.
        mPresenter.getFriendsList(null, null);
        SnackbarUtil.showSnackBar(findViewById(R.id.conversation_list), getString(R.string.hide_conversation));

    }

    @Override
    public void onLoadFriends(ListResponse<User> userListResponse) {
        // An empty or null friends page falls back to loading followers, and onLoadFollower then
        // shows them or a find-friend button. The paging offset is passed only when hasNext is
        // true, so nextPaging must be set in that case. The response itself must not be null.
        List<User> userList = userListResponse.list;
        if (userList != null && userList.size() != 0) {
            mAdapter.setFriends(userList, userListResponse.hasNext ? userListResponse.nextPaging.offset : null,
                    userListResponse.hasNext);
        } else {
            mPresenter.getFollower();
        }
    }

    @Override
    public void onLoadMoreFriends(ListResponse<User> userListResponse) {
        List<User> userList = userListResponse.list;
        if (userList == null || userList.size() == 0) {
            return;
        }
        // Same offset rule as onLoadFriends; an empty page is dropped.
        mAdapter.addFriend(userList, userListResponse.hasNext ? userListResponse.nextPaging.offset : null,
                userListResponse.hasNext);
    }

    @Override
    public void onLoadFollower(List<User> userList) {
        // With no followers either, the adapter shows a find-friend button instead of an empty
        // section.
        if (userList == null || userList.size() == 0) {
            mAdapter.setFindFriendButton();
        } else {
            mAdapter.setFollower(userList);
        }
    }

    @Override
    public void onLoadSetting(Boolean setting) {
        // true hides the DM switch panel and false shows it; the value is also stored. A null
        // Boolean would throw here when unboxed.
        findViewById(R.id.dm_setting_view).setVisibility(setting ? View.GONE : View.VISIBLE);
        AppSettingUtil.saveDmSetting(this, setting);
    }

    @Override
    public void onSearchUser(ListResponse<User> userListResponse) {
        // An empty or null result tells the adapter to show its no-result state instead of
        // clearing silently.
        if (userListResponse.list == null || userListResponse.list.size() == 0) {
            mAdapter.noResult();
        } else {
            mAdapter.setSearchedUsers(userListResponse.list, userListResponse.hasNext);
        }
    }

    @Override
    public void onSearchMoreFriend(ListResponse<User> userListResponse) {
        if (userListResponse.list == null || userListResponse.list.size() == 0) {
            return;
        }
        mAdapter.addSearchedUsers(userListResponse.list, userListResponse.hasNext);
    }

    @Override
    public void onUpdateSetting() {
        // Hides the switch panel, confirms with a snackbar, and stores true, matching the state
        // onLoadSetting(true) would produce.
        findViewById(R.id.dm_setting_view).setVisibility(View.GONE);
        SnackbarUtil.showSnackBar(findViewById(R.id.conversation_list), getString(R.string.turn_on_dm));
        AppSettingUtil.saveDmSetting(this, true);
    }

    @Override
    public void onFollowSuccess(FollowerFollowEvent event) {
        if (mAdapter == null) {
            return;
        }
        // The followed user moves into the friends rows at the position carried by the bus event.
        mAdapter.addFriendFromFollower(event.user, event.position);
    }

    @Override
    public void onError(Throwable e) {
        ((SwipeRefreshLayout) findViewById(R.id.conversation_swipe_refresh_layout)).setRefreshing(false);
        e.printStackTrace();
        SnackbarUtil.showSnackBar(findViewById(R.id.conversation_list),
                e instanceof ApiError ? ((ApiError) e).message : e.getMessage());
    }

    /* EventBus */

    @Subscribe
    public void follow(FollowerFollowEvent event) {
        // The follow request goes through the presenter, and success returns through
        // onFollowSuccess.
        mPresenter.follow(event);
    }

    @Subscribe
    public void createConversation(CreateConversationEvent event) {
        // With no adapter there is nothing to search, so the presenter starts the conversation and
        // onStartedConversation opens it.
        if (mAdapter == null) {
            mPresenter.startConversation(event.targetUserId);
            return;
        }

        if (mSearchView.hasFocus()) {
            mSearchView.clearFocus();
            // callOnClick runs the magnifier listener from initSearchView; if the title is hidden,
            // that leaves search mode and restores the normal list.
            findViewById(R.id.conversation_search_mag).callOnClick();
        }

        Object conversation = mAdapter.getConversation(event.targetUserId);

        // When no existing conversation matches, the presenter creates one; both branches below
        // then fail and nothing opens here, because onStartedConversation opens it later.
        if (conversation == null) {
            mPresenter.startConversation(event.targetUserId);
        }

        ConversationActivity.IntentBuilder builder = new ConversationActivity.IntentBuilder(this);

        if (conversation instanceof Conversation) {
            Conversation c = (Conversation) conversation;
            // A server conversation opens with its first user attached; one with no users falls
            // through and opens nothing.
            if (c.users.size() > 0) {
                startActivity(builder.conversation(c).user(c.users.get(0)).build());
                return;
            }
        }
        if (conversation instanceof NGGConversation) {
            // A cached conversation is opened by its code alone.
            startActivity(builder.code(((NGGConversation) conversation).getCode()).build());
        }
    }

    @Subscribe
    public void hideConversation(HideConversationEvent event) {

        // Both conversation types are handled alike: the presenter is told to hide up to the last
        // message id, and the row is removed at once without waiting for the server. Any other
        // object is ignored.
        if (event.conversation instanceof Conversation) {
            mPresenter.hideConversation(((Conversation) event.conversation).code,
                    ((Conversation) event.conversation).lastMessageId);
            mAdapter.deleteConversation(((Conversation) event.conversation).code, event.position);
        } else if (event.conversation instanceof NGGConversation) {
            mPresenter.hideConversation(((NGGConversation) event.conversation).getCode(),
                    ((NGGConversation) event.conversation).getLastMessageId());
            mAdapter.deleteConversation(((NGGConversation) event.conversation).getCode(), event.position);
        }
    }

    @Subscribe
    public void loadMoreFriends(LoadMoreFriendsEvent event) {
        // The offset comes from the row that raised the event, normally the one set through
        // setFriends or addFriend.
        mPresenter.loadMoreFriends(event.offset);
    }

    @Subscribe
    public void updateList(UpdateConversationListEvent event) {
        if (mAdapter == null) {
            return;
        }
        // Puts the newest message into the matching conversation row; events that arrive before
        // onCreate are skipped by the null check.
        mAdapter.setLastMessage(event.message);
    }


    @Override
    public void onRefresh() {
        if (mPresenter == null) {
            return;
        }

        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewById(R.id.conversation_swipe_refresh_layout);
        swipe.isRefreshing();

        // A refresh reloads the same two lists as onResume; onLoadConversationList or onError then
        // stops the spinner.
        mPresenter.getConversationList();
        mPresenter.getFriendsList(null, null);
    }


    //-- search


    @Override
    public void onSearchTextSubmit(String text) {
        // Submitting runs the same search as typing, so even an empty query is sent here.
        mPresenter.searchUser(text);
    }

    @Override
    public void afterTextChanged(String text) {
        // Clearing the text does not search, so the last results stay on screen.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        mPresenter.searchUser(text);
    }

    @Override
    public void onFocus() {
        // The toolbar title is cleared while the search view has focus and restored in
        // onFocusClear.
        mToolbar.setTitle("");
    }

    @Override
    public void onFocusClear() {
        mToolbar.setTitle(getString(R.string.direct_message));
    }

    @Override
    public void onSearchTextRemoved() {

    }
}
