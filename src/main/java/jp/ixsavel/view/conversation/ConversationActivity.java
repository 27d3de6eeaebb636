/*
 * Shows one direct-message conversation: onCreate works out which conversation to open from the
 * intent extras (a conversation, a bare code, or a user to start one with) and asks
 * ConversationPresenter to load it. The presenter answers through the ConversationView callbacks,
 * which fill ConversationMessageListAdapter inside MessageRecyclerView with a mix of server
 * ConversationMessage and cached NGGConversationMessage items. Text and stamps are sent from
 * event-bus handlers, and photos from camera or gallery activity results. The fields
 * mConversation, mCache and mUser are shared by all of these paths. A non-null mCache switches
 * paging to the cache, and most callbacks assume mConversation is already set. The bus is
 * registered in onCreate and unregistered in onDestroy, while the application's current
 * conversation code is set while resumed and cleared in onPause.
 */
package jp.ixsavel.view.conversation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGConversation;
import jp.ixsavel.dao.NGGConversationMessage;
import jp.ixsavel.dao.NGGv4User;
import jp.ixsavel.data.api.excepotion.ApiError;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.CacheListResponse;
import jp.ixsavel.data.model.Conversation;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.ConversationStatus;
import jp.ixsavel.data.model.DeleteMessage;
import jp.ixsavel.data.model.ListResponse;
import jp.ixsavel.data.model.User;
import jp.ixsavel.data.model.request.type.ListDirection;
import jp.ixsavel.data.model.response.PhotoContent;
import jp.ixsavel.data.model.response.StampContent;
import jp.ixsavel.data.model.response.TextContent;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.reset.model.event.ClickStampEvent;
import jp.ixsavel.reset.model.event.ConnectSocketEvent;
import jp.ixsavel.reset.model.event.MessageLongClickEvent;
import jp.ixsavel.reset.model.event.SendConversationMessageEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.ConversationUtil;
import jp.ixsavel.utils.FileUtil;
import jp.ixsavel.utils.SnackbarUtil;
import jp.ixsavel.view.activity.BaseProgressBarActivity;
import jp.ixsavel.view.activity.ImageGalleryActivity;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.component.keyboard.ConversationKeyboard;
import jp.ixsavel.view.component.keyboard.IRichKeyboardAction;

public class ConversationActivity extends BaseProgressBarActivity implements ConversationView, IRichKeyboardAction {

    public static final String NAME = ConversationActivity.class.getName();
    /**
     * Intent extra keys written by IntentBuilder.build and read in onCreate; CODE, CONVERSATION
     * and USER are alternative ways to name the conversation, and MESSAGE carries a message whose
     * sender becomes the header user.
     */
    public static final String CODE = "jp.ixsavel.ConversationActivity.code";
    public static final String CONVERSATION = "jp.ixsavel.ConversationActivity.conversation";
    public static final String USER = "jp.ixsavel.ConversationActivity.user";
    public static final String MESSAGE = "jp.ixsavel.ConversationActivity.message";

    /**
     * The two request codes serve both as startActivityForResult codes and as permission request
     * codes; THUMBNAIL_MENU_ID identifies the single profile action item that setUserData adds.
     */
    private static final int REQUEST_IMAGE_GALLERY = 0;
    private static final int REQUEST_CAMERA = 1;
    private static final int THUMBNAIL_MENU_ID = 2;

    /**
     * Null until it comes from the intent or from onStartConversation or onLoadConversation; many
     * callbacks dereference it without a check.
     */
    private Conversation mConversation;
    /**
     * Set only by onLoadConversationFromCache; once non-null, onLoadMore pages from the cache
     * instead of the network.
     */
    private NGGConversation mCache;
    private User mUser;
    private ConversationKeyboard mKeyboard;
    private MessageRecyclerView mRecyclerView;
    private ConversationMessageListAdapter mAdapter;
    private ConversationPresenter mPresenter;
    /**
     * Null until onCreateOptionsMenu runs, and setUserData does nothing while it is null.
     */
    private Menu mMenu;
    /**
     * The file the camera app writes into; it is created in requestCamera and read back in
     * onActivityResult.
     */
    private File mPhotoFile;
    /**
     * Becomes true once the jump-to-unread button has been shown; after that,
     * setConversationStatus stops re-checking, so the layout listener does not rebind the button
     * on every pass.
     */
    private boolean mIsShownUnread = false;

    /**
     * Fluent builder: each setter stores a value and returns this so calls can be chained, and
     * build copies the values into the intent.
     */
    public static class IntentBuilder {
        private Intent mIntent;
        private String mConversationCode;
        private Conversation mConversation;
        private User mUser;
        private ConversationMessage mMessage;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, ConversationActivity.class);
        }

        public IntentBuilder code(String conversationCode) {
            mConversationCode = conversationCode;
            return this;
        }

        public IntentBuilder message(ConversationMessage message) {
            mMessage = message;
            return this;
        }

        public IntentBuilder conversation(Conversation conversation) {
            mConversation = conversation;
            return this;
        }

        public IntentBuilder user(User user) {
            mUser = user;
            return this;
        }

        /**
         * CODE is added only when non-empty, and CONVERSATION and USER only when non-null. MESSAGE
         * is always put, so a missing message reaches onCreate as a null extra.
         */
        public Intent build() {
            if (!TextUtils.isEmpty(mConversationCode)) {
                mIntent.putExtra(CODE, mConversationCode);
            }
            if (mConversation != null) {
                mIntent.putExtra(CONVERSATION, mConversation);
            }
            if (mUser != null) {
                mIntent.putExtra(USER, mUser);
            }
            mIntent.putExtra(MESSAGE, mMessage);
            return mIntent;
        }
    }

    /**
     * Reads the identifying extras and finishes at once if none is present. Otherwise it starts
     * the presenter load, then wires up the toolbar, message list, terms banner and keyboard.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        // Registration happens before the early finish below, so onDestroy still unregisters; it
        // null-checks the presenter because that return leaves mPresenter unset.
        BusProvider.getInstance().register(this);

        String conversationCode = getIntent().getStringExtra(CODE);
        mConversation = getIntent().getParcelableExtra(CONVERSATION);
        mUser = getIntent().getParcelableExtra(USER);

        // Without a conversation, a code or a user, there is nothing to load, and the rest of the
        // screen assumes a presenter exists.
        if (mConversation == null && TextUtils.isEmpty(conversationCode) && mUser == null) {
            finish();
            return;
        }

        mPresenter = new ConversationPresenter(this, this);
        setPresenter(mPresenter);

        mKeyboard = (ConversationKeyboard) findViewById(R.id.conversation_keyboard);
        mKeyboard.setAction(this);
        // When the DM setting is off, the keyboard is disabled, but messages are still loaded and
        // shown.
        if (!AppSettingUtil.enableDm(this))
            mKeyboard.disableKeyboard();
        // The first matching source wins: a conversation with code "abc" plus a user extra calls
        // only getConversation("abc"). startConversation runs only when neither the conversation's
        // code nor the CODE extra is available.
        if (mConversation != null && !TextUtils.isEmpty(mConversation.code)) {
            mPresenter.getConversation(mConversation.code);
            ((IxsavelApplication) getApplication()).setCurrentConversationCode(
                    mConversation.code);
        } else if (!TextUtils.isEmpty(conversationCode)) {
            mPresenter.getConversation(conversationCode);
            ((IxsavelApplication) getApplication()).setCurrentConversationCode(
                    conversationCode);
        } else if (mUser != null) {
            // Starting from a user alone, the presenter is given the user id, and the resulting
            // conversation arrives in onStartConversation.
            mPresenter.startConversation(mUser.userId);
            setUserData(mUser);
        }

        // Header user: the sender of a MESSAGE extra wins over the conversation's first user; if
        // neither applies, mUser keeps the USER extra.
        ConversationMessage messageFromPush = getIntent().getParcelableExtra(MESSAGE);
        if (messageFromPush != null) {
            mUser = messageFromPush.user;
        } else {
            if (mConversation != null &&
                    mConversation.users != null && mConversation.users.size() > 0) {
                mUser = mConversation.users.get(0);
            }
        }
        // Returns early while mMenu is still null; onCreateOptionsMenu makes the same choice once
        // the menu exists.
        setUserData(mUser);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.conversation_toolbar);
        // View.setElevation exists only from Lollipop, so older devices skip the toolbar shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(getResources().getDimensionPixelOffset(R.dimen.dp4));
        }
        setSupportActionBar(toolbar);
        // The keyboard is closed before finish so it does not stay over the screen as the activity
        // leaves.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKeyboard.close();
                finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mRecyclerView = (MessageRecyclerView) findViewById(R.id.message_list);
        mRecyclerView.setView(this);
        final TermOfServiceView tosView = (TermOfServiceView) findViewById(R.id.term_of_service_view);
        // Any scroll of the list collapses the terms-of-service banner while it is enabled.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (tosView.isEnabled()) {
                    tosView.collapse();
                }
            }
        });
        // Runs on every layout pass and is never removed; the null checks and mIsShownUnread make
        // later calls return at once.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setConversationStatus();
            }
        });

        mAdapter = new ConversationMessageListAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Users who have already sent a message get the banner collapsed, and everyone else sees
        // it expanded.
        if(AppSettingUtil.hasSentMessage(this)) {
            tosView.collapse();
        } else {
            tosView.expand();
        }

        // Done last, so the keyboard is hooked to the root content view and to a list that already
        // has its adapter.
        mKeyboard.setupWithRecyclerView(findViewById(android.R.id.content), mRecyclerView);
    }

    /**
     * Adds the one profile thumbnail action, then sets the toolbar title and keyboard user name
     * from a User or an NGGv4User. It returns early without a menu, keyboard or data, or once the
     * item exists. So only the first call with data changes the header, and later calls, such as
     * from onLoadUserInfo, leave it as it is.
     */
    private void setUserData(Object userData) {
        if (mMenu == null || userData == null || mKeyboard == null) {
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.conversation_toolbar);
        MenuItem item = mMenu.findItem(THUMBNAIL_MENU_ID);
        if (item != null) {
            return;
        }
        // The item's action view is inflated from a layout, and its SimpleDraweeView loads the
        // thumbnail from the URL.
        mMenu.add(0, THUMBNAIL_MENU_ID, 0, getString(R.string.profile_image));
        item = mMenu.findItem(THUMBNAIL_MENU_ID);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setActionView(item, R.layout.menu_conversation_user_thumbnail);
        SimpleDraweeView view = (SimpleDraweeView) MenuItemCompat.getActionView(item)
                .findViewById(R.id.user_icon);
        // Server users expose fields and cached users expose getters; either way, tapping the
        // thumbnail opens that user's profile by id.
        if (userData instanceof User) {
            final User user = (User) userData;
            mKeyboard.setUserName(user.name);
            toolbar.setTitle(user.name);
            view.setImageURI(Uri.parse(user.thumbnailUrl));
            MenuItemCompat.getActionView(item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabProfileActivity.launchActivityWithUserId(ConversationActivity.this,
                            user.userId, null, null);
                }
            });
        } else if (userData instanceof NGGv4User) {
            final NGGv4User user = (NGGv4User) userData;
            mKeyboard.setUserName(user.getName());
            toolbar.setTitle(user.getName());
            view.setImageURI(Uri.parse(user.getThumbnailUrl()));
            MenuItemCompat.getActionView(item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabProfileActivity.launchActivityWithUserId(ConversationActivity.this,
                            user.getUserId(), null, null);
                }
            });
        }
    }

    /**
     * Shows the jump-to-unread button when the last watched id is below the latest id. Example:
     * watched 120, latest 135 makes it visible and sets mIsShownUnread. Watched 135, latest 135
     * hides it, and the flag stays false so a later call checks again.
     */
    private void setConversationStatus() {
        if (mConversation == null || mConversation.status == null || mIsShownUnread) {
            return;
        }
        final Long lastWatchId = mConversation.status.lastWatchMessageId;
        Long latestId = mConversation.lastMessageId;
        final View view = findViewById(R.id.move_to_unread);
        if (lastWatchId != null && latestId != null && lastWatchId < latestId) {
            view.setVisibility(View.VISIBLE);
            // The click handler keeps the lastWatchId captured here, even if status changes later.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    showUnreadMessage(lastWatchId);
                }
            });
            mIsShownUnread = true;
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * A non-negative adapter position means the message is already loaded, so the list just
     * scrolls there. Otherwise the presenter loads a page starting at the unread point behind a
     * progress dialog, using the status's current lastWatchMessageId.
     */
    private void showUnreadMessage(Long lastWatchId) {
        if (lastWatchId == null) {
            return;
        }
        int position = mAdapter.getPosition(lastWatchId);
        if (position >= 0) {
            mRecyclerView.scrollToPosition(position);
        } else {
            if (mConversation.status != null) {
                showProgressDialog();
                mPresenter.loadFromUnread(mConversation.code,
                        mConversation.status.lastWatchMessageId);
            }
        }
    }

    /**
     * Keeps the menu for setUserData and picks the header user in this order: the conversation's
     * first user, the cached partner, then mUser. Returning true lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        if (mConversation != null &&
                mConversation.users != null && mConversation.users.size() > 0) {
            setUserData(mConversation.users.get(0));
        } else if ( mCache != null) {
            setUserData(mCache.getPartner());
        } else if ( mUser != null) {
            setUserData(mUser);
        }
        return true;
    }

    /**
     * A camera result sends the file from requestCamera, and a gallery result sends the path it
     * returns; both are wrapped as file URIs in PhotoContent. Either photo is sent only when
     * mConversation has a code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAMERA &&
                mPhotoFile != null) {
            PhotoContent messageData = new PhotoContent(
                    Uri.fromFile(mPhotoFile).toString());
            if (mConversation != null && !TextUtils.isEmpty(mConversation.code)) {
                mPresenter.sendMessage(mConversation.code, messageData);
            }
        } else if (resultCode == Activity.RESULT_OK &&
                requestCode == REQUEST_IMAGE_GALLERY && data != null) {
            // The gallery returns the chosen image path in this extra; an empty path shows a
            // failure toast and sends nothing.
            String filePath = data.getStringExtra("jp.ixsavel.ImageGalleryActivity.original");
            if (TextUtils.isEmpty(filePath)) {
                Toast.makeText(this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            PhotoContent messageData = new PhotoContent(
                    Uri.fromFile(new File(filePath)).toString());
            if (mConversation != null && !TextUtils.isEmpty(mConversation.code)) {
                mPresenter.sendMessage(mConversation.code, messageData);
            }
        } else if (resultCode == 1984 &&
                requestCode == REQUEST_IMAGE_GALLERY) {
            // The gallery asks for the camera instead
            requestCamera();
        }
    }

    /**
     * Resumes the presenter and subscribes to the web socket again. The draft stored under the
     * conversation code in onPause is restored, and this conversation is marked current on the
     * application.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onResume();
        mPresenter.getWebSocketObservable();
        if (mConversation != null && !TextUtils.isEmpty(mConversation.code)) {
            mKeyboard.restoreMessage(mConversation.code);
            ((IxsavelApplication) getApplication()).setCurrentConversationCode(
                    mConversation.code);
        }
    }

    /**
     * The unsent draft is saved under the conversation code before the pause, and the current
     * conversation code is reset to "" so the application no longer sees this conversation as
     * open.
     */
    @Override
    protected void onPause() {
        if (mConversation != null && !TextUtils.isEmpty(mConversation.code)) {
            mKeyboard.storeMessage(mConversation.code);
            ((IxsavelApplication) getApplication()).setCurrentConversationCode("");
        }
        super.onPause();
        mPresenter.onPause();
    }

    /**
     * Unregistering first stops bus events from reaching the activity while the presenter is torn
     * down.
     */
    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        if (mPresenter != null) {
            mPresenter.onDestroyView();
        }
        super.onDestroy();
    }

    /**
     * Receives the conversation started from a user and loads the newest page, reading backwards
     * from lastMessageId.
     */
    @Override
    public void onStartConversation(Conversation conversation) {
        mConversation = conversation;
        setConversationStatus();
        showProgressDialog();
        mPresenter.getMessages(mConversation.code, mConversation.lastMessageId,
                ListDirection.PREV);
    }

    /**
     * Takes the first user as partner and requests fresh user info, which arrives in
     * onLoadUserInfo. It gives the list the last watched id, restores the draft and loads the
     * newest page. It then reports the conversation's last message as watched.
     */
    @Override
    public void onLoadConversation(Conversation conversation) {
        mConversation = conversation;
        if (mConversation.users != null &&
                mConversation.users.size() > 0) {
            mUser = mConversation.users.get(0);
            mPresenter.loadUserInfo(mUser.userId);
        }
        setUserData(mUser);
        if (mConversation.status != null) {
            mRecyclerView.setLastWatchMessageId(mConversation.status.lastWatchMessageId);
        }
        if (!TextUtils.isEmpty(mConversation.code))
            mKeyboard.restoreMessage(mConversation.code);
        setConversationStatus();
        showProgressDialog();
        mPresenter.getMessages(mConversation.code, mConversation.lastMessageId,
                ListDirection.PREV);
        mPresenter.updateLastWatchMessageId(mConversation.code, mConversation.lastMessage);
    }

    /**
     * A null result is ignored; otherwise setting mCache switches later paging in onLoadMore to
     * the cache.
     */
    @Override
    public void onLoadConversationFromCache(NGGConversation conversation) {
        if (conversation == null) {
            return;
        }
        setUserData(conversation.getPartner());
        mCache = conversation;
        mPresenter.getMessagesFromCache(mCache.getCode());
    }

    /**
     * Replaces the adapter contents and scrolls to the bottom. On a PREV load whose last item is
     * the conversation's latest message, stored unsent messages are restored after it. Example:
     * lastMessageId 500 and last item 500 restores them; last item 480 does not, and neither does
     * an item type that leaves lastId null.
     */
    @Override
    public void onLoadMessages(ListResponse<Object> response) {
        dismissProgressDialog();
        if (response.list == null || response.list.size() == 0) {
            return;
        }
        mAdapter.setMessages(response.list, response.hasNext);
        mRecyclerView.scrollToBottom();

        Long lastId = null;
        Object object = mAdapter.getMessage(mAdapter.getItemCount() - 1);
        if (object instanceof ConversationMessage) {
            lastId = ((ConversationMessage) object).id;
        } else if (object instanceof NGGConversationMessage) {
            lastId = ((NGGConversationMessage) object).getId();
        }
        if (response.paging.directionType.equals(ListDirection.PREV.name()) &&
                lastId != null &&
                lastId.equals(mConversation.lastMessageId)) {
            mPresenter.restoreUnsentMessages(mConversation.code);
        }
        setConversationStatus();
    }

    /**
     * A response without paging counts as NEXT. For a PREV page of 20 older messages, the list
     * scrolls to position 19, the last item of that page.
     */
    @Override
    public void onPagingMessages(ListResponse<Object> response) {
        dismissProgressDialog();
        if (response.list == null || response.list.size() == 0) {
            return;
        }
        ListDirection direction;
        if (response.paging == null) {
            direction = ListDirection.NEXT;
        } else {
            direction = ListDirection.valueOf(response.paging.directionType);
        }
        mAdapter.addMessages(response.list, response.hasNext, direction);
        if (direction == ListDirection.PREV) {
            mRecyclerView.scrollToPositionWithOffset(response.list.size() - 1);
        }
    }

    /**
     * Same as onLoadMessages for cached data, but without restoring unsent messages; it scrolls to
     * the last item with scrollToPositionWithOffset.
     */
    @Override
    public void onLoadMessagesFromCache(CacheListResponse<Object> response) {
        dismissProgressDialog();
        if (response == null || response.list == null || response.list.size() == 0) {
            return;
        }
        mAdapter.setMessages(response.list, response.hasNext);
        mRecyclerView.scrollToPositionWithOffset(mAdapter.getItemCount() - 1);
    }

    /**
     * Cache paging only ever fetches older messages, so the direction is fixed to PREV, and the
     * scroll matches onPagingMessages.
     */
    @Override
    public void onPagingMessagesFromCache(CacheListResponse<Object> response) {
        dismissProgressDialog();
        if (response.list == null || response.list.size() == 0) {
            return;
        }
        mAdapter.addMessages(response.list, response.hasNext, ListDirection.PREV);
        mRecyclerView.scrollToPositionWithOffset(response.list.size() - 1);
    }

    @Override
    public void onLoadUserFromCache(NGGv4User user) {
        setUserData(user);
    }

    /**
     * Handles one incoming message and needs mConversation with a code; messages for other
     * conversations are dropped. The id at the last visible position is read before inserting. If
     * it is above lastMessageId, the list scrolls to the new message; otherwise a preview banner
     * with a jump button appears. Example: lastMessageId 300 with visible id 305 scrolls, and
     * visible id 290 shows the banner.
     */
    @Override
    public void onLoadMessage(ConversationMessage message) {
        if (message == null || !mConversation.code.equals(message.conversationCode)) {
            return;
        }
        Object object = mAdapter.getMessage(mRecyclerView.getLastVisiblePosition());
        Long lastId = null;
        if (object instanceof ConversationMessage) {
            lastId = ((ConversationMessage) object).id;
        } else if (object instanceof NGGConversationMessage) {
            lastId = ((NGGConversationMessage) object).getId();
        }
        int position = mAdapter.setMessage(message);
        if (mConversation.lastMessageId != null && lastId != null &&
                lastId > mConversation.lastMessageId) {
            mRecyclerView.smoothScrollToPosition(position);
        } else {
            TextView messageView = (TextView) findViewById(R.id.latest_message);
            messageView.setText(ConversationUtil.convertMessageToText(this, message));
            final View latestMessageView = findViewById(R.id.move_to_latest);
            latestMessageView.setVisibility(View.VISIBLE);
            latestMessageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRecyclerView.scrollToBottom();
                    latestMessageView.setVisibility(View.GONE);
                }
            });
        }
        // Reported as watched in both branches, even when only the banner was shown.
        mPresenter.updateLastWatchMessageId(
                mConversation.code, message);
    }

    /**
     * Shows a sending placeholder at the bottom until onSendMessage or onErrorSendMessage replaces
     * it.
     */
    @Override
    public void onSendingMessage(ConversationMessage message) {
        mAdapter.setMessage(message);
        mRecyclerView.scrollToBottom();
    }

    /**
     * Removes the placeholder and any shown unsent messages, then inserts the confirmed message.
     * The local last watched id is moved to the new id only if one was already set.
     */
    @Override
    public void onSendMessage(ConversationMessage message) {
        mAdapter.deleteSendingMessage();
        mAdapter.deleteUnsentMessages();
        if (mConversation.status != null &&
                mConversation.status.lastWatchMessageId != null) {
            mConversation.status.lastWatchMessageId = message.id;
        }
        mAdapter.setMessage(message);
        // Near the end the list scrolls smoothly, and far away it jumps. Example: 50 items with
        // last visible 48 gives 2 and scrolls smoothly; last visible 30 gives 20 and jumps to the
        // bottom.
        if (mAdapter.getItemCount() - mRecyclerView.getLastVisiblePosition() <= 3) {
            mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
        } else {
            mRecyclerView.scrollToBottom();
        }
        mPresenter.updateLastWatchMessageId(mConversation.code, message.id);
        // Unsent messages removed above are restored again so any still pending appear after the
        // new message.
        mPresenter.restoreUnsentMessages(mConversation.code);
    }

    /**
     * Drops deletions that carry no code or belong to another conversation, then removes the item
     * by id.
     */
    @Override
    public void onDeleteMessage(DeleteMessage message) {
        if (message == null || TextUtils.isEmpty(message.conversationCode) ||
                !mConversation.code.equals(message.conversationCode)) {
            return;
        }
        mAdapter.deleteMessage(message.id);
    }

    /**
     * Appends restored unsent messages at the end as a NEXT page with no further page, then
     * scrolls to the bottom.
     */
    @Override
    public void onRestoreUnsentMessages(List<ConversationMessage> messages) {
        if (messages.size() == 0) {
            return;
        }
        mAdapter.addMessages(new ArrayList<>(messages), false, ListDirection.NEXT);
        mRecyclerView.scrollToBottom();
    }

    /**
     * Every error is printed, but only an ApiError shows its message in a snackbar anchored to the
     * keyboard.
     */
    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        if (e instanceof ApiError) {
            String message = ((ApiError) e).message;
            SnackbarUtil.showSnackBar(findViewById(R.id.conversation_keyboard), message);
        }
    }

    /**
     * Swaps the placeholder for the failed message, which a long press can resend, and closes the
     * keyboard. Lists longer than ApplicationConst.LIST_LIMIT jump to the end instead of scrolling
     * smoothly.
     */
    @Override
    public void onErrorSendMessage(ConversationMessage message) {
        mAdapter.deleteSendingMessage();
        mAdapter.setMessage(message);
        mKeyboard.close();
        if (mAdapter.getItemCount() > ApplicationConst.LIST_LIMIT) {
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        } else {
            mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void closeKeyboard() {
        if (mKeyboard != null && mKeyboard.isOpen()) {
            mKeyboard.close();
        }
    }

    /**
     * Without a cache, the network is paged by conversation code and direction. With a cache, the
     * boundary message must be a cached one, and its id is the cursor. In any other case nothing
     * is loaded.
     */
    @Override
    public void onLoadMore(Object lastMessage, ListDirection direction) {
        if (mCache == null && mConversation != null &&
                !TextUtils.isEmpty(mConversation.code)) {
            mPresenter.pagingMessages(mConversation.code, direction);
        } else if (lastMessage instanceof NGGConversationMessage &&
                mCache != null && !TextUtils.isEmpty(mCache.getCode())) {
            mPresenter.pagingMessageFromCache(mCache.getCode(),
                    ((NGGConversationMessage) lastMessage).getId());
        }
    }

    /**
     * Only an explicit false in followed shows the cannot-send overlay; null leaves it hidden. The
     * touch listener returns true, so the overlay takes every touch and nothing beneath it can be
     * used.
     */
    @Override
    public void onLoadUserInfo(User user) {
        final TextView view = (TextView) findViewById(R.id.can_not_send_view);
        setUserData(user);
        if (user.followed != null && !user.followed) {
            view.setVisibility(View.VISIBLE);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Keeps the newest status on mConversation, where setConversationStatus and onSendMessage read
     * it.
     */
    @Override
    public void onUpdateStatus(ConversationStatus status) {
        if (mConversation != null) {
            mConversation.status = status;
        }
    }

    /**
     * Called when the list reaches the last watched message, so the jump-to-unread button is no
     * longer needed.
     */
    @Override
    public void onShowLastWatchMessage() {
        findViewById(R.id.move_to_unread).setVisibility(View.GONE);
    }

    /**
     * Called when the list reaches the newest message, which hides the jump-to-latest banner.
     */
    @Override
    public void onShowLastMessage() {
        findViewById(R.id.move_to_latest).setVisibility(View.GONE);
    }

    /**
     * Bus handler for typed text, ignored unless the activity is resumed and the text is
     * non-empty. It uses the conversation code, or the CODE extra when that code is empty, and
     * needs mConversation to be set.
     */
    @Subscribe
    public void sendMessage(SendConversationMessageEvent event) {
        if (!mIsResumed || TextUtils.isEmpty(event.messageText)) {
            return;
        }
        if (mConversation != null &&
                (!TextUtils.isEmpty(getIntent().getStringExtra(CODE)) ||
                mConversation == null || !TextUtils.isEmpty(mConversation.code))) {
            TextContent messageData = new TextContent();
            messageData.text = event.messageText;
            String conversationCode = TextUtils.isEmpty(mConversation.code) ?
                    getIntent().getStringExtra(CODE) : mConversation.code;
            mPresenter.sendMessage(conversationCode, messageData);
        }
    }

    /**
     * Bus handler for stamp taps that sends the pack and stamp ids. The code is chosen the same
     * way as in sendMessage, and there is no resumed check.
     */
    @Subscribe
    public void onClickStamp(ClickStampEvent event) {
        if (mConversation != null &&
                (!TextUtils.isEmpty(getIntent().getStringExtra(CODE)) ||
                        !TextUtils.isEmpty(mConversation.code))) {
            StampContent messageData = new StampContent();
            messageData.packId = event.packId;
            messageData.stampId = event.stampId;
            String conversationCode = TextUtils.isEmpty(mConversation.code) ?
                    getIntent().getStringExtra(CODE) : mConversation.code;
            mPresenter.sendMessage(conversationCode, messageData);
        }
    }

    /**
     * Cached messages take no action. For server messages, RESEND and DELETE both pass the message
     * to the presenter and remove it from the list at once. Other event types do nothing.
     */
    @Subscribe
    public void showMenuEvent(MessageLongClickEvent event) {
        if (event.message instanceof NGGConversationMessage) {
            // Cached messages have no menu actions
        } else {
            ConversationMessage message = (ConversationMessage) event.message;
            switch (event.type) {
                case RESEND:
                    mPresenter.resendMessage(message.conversationCode, message);
                    mAdapter.deleteMessage(message.id);
                    break;
                case DELETE:
                    mPresenter.deleteMessage(message.conversationCode, message);
                    mAdapter.deleteMessage(message.id);
                    break;
            }
        }
    }

    /**
     * Each socket connect event subscribes to the presenter's web socket stream again.
     */
    @Subscribe
    public void getSocketMessageObservable(ConnectSocketEvent event) {
        mPresenter.getWebSocketObservable();
    }

    /**
     * Creates a timestamp-named JPEG and passes its URI as the camera output when creation
     * succeeded. On Android 6 and above without CAMERA permission, it only requests the permission
     * and does not launch the camera.
     */
    @Override
    public void requestCamera() {
        mPhotoFile = FileUtil.createImageFile(this,
                System.currentTimeMillis() + ".jpg");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (mPhotoFile != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileUtil.createImageUri(this, mPhotoFile));
        }
        takePictureIntent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.name());
        if (CommonUtils.isAndroid6Above()) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            } else {
                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
            }
        } else {
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);
        }
    }

    /**
     * Opens the in-app gallery in conversation mode. On Android 6 and above without storage read
     * permission, it only requests that permission and does not open the gallery.
     */
    @Override
    public void requestImageGallery() {
        Intent intent = new ImageGalleryActivity.IntentBuilder(this)
                .fromConversation(true).build();
        if (CommonUtils.isAndroid6Above()) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_IMAGE_GALLERY);
            } else {
                startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
            }
        } else {
            startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
        }
    }

    /**
     * The remaining keyboard callbacks are left empty, as this screen takes no action for them.
     */
    @Override
    public void onDeleteMessage() {
    }

    @Override
    public void requestVideoGallery() {
    }

    @Override
    public void tapTwitterButton(boolean isOn) {
    }
}
