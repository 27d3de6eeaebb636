/*
 * Drives a screen that either creates a talk or edits an existing one, based on the talk and
 * create flag passed in the launch intent. onCreate fills the form, binds the thumbnail picker,
 * the add-member screen and the exit/close actions, then hands the talk to the presenter and asks
 * it for the current user. The presenter answers through the ITalkEditView callbacks at the
 * bottom: the current-user reply seeds and draws the member list, and every success reply finishes
 * the screen. The toolbar submit button gathers the title, detail, picked thumbnail, delete flag
 * and member ids, and picks a create, add-member or plain edit call.
 */
package jp.ixsavel.view.activity.talk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.presenters.TalkEditPresenter;
import jp.ixsavel.presenters.views.ITalkEditView;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.StringUtil;
import jp.ixsavel.view.activity.BaseProgressBarActivity;
import jp.ixsavel.view.activity.ImageProxyActivity;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.component.UserItemView;

import rx.Observable;

public class TalkEditActivity extends BaseProgressBarActivity implements ITalkEditView {
    /**
     * Intent extra keys, written by launchActivity and read back in onCreate.
     */
    private static final String TALK = "TalkEditActivity.talk";
    private static final String IS_CREATE = "TalkEditActivity.isCreate";
    /**
     * Request code for the image picker, matched again in onActivityResult.
     */
    private static final int REQUEST_TALK_THUMBNAIL = 10;

    /**
     * Stays Uri.EMPTY until a picture is picked. It is passed unchanged to every presenter submit
     * call, and onDestroy removes the image behind it once it has a non-empty path.
     */
    private Uri mTalkThumbnailUri = Uri.EMPTY;

    /**
     * Null when the screen was launched without a talk. Submit uses that null to choose createTalk
     * over the edit calls.
     */
    private NGGTalk mTalk;
    private TalkEditPresenter mPresenter;

    private Toolbar mToolbar;
    private LinearLayout mNewMemberListView;
    private LinearLayout mMemberListView;

    private EditText mTitle;
    private EditText mDetail;
    /**
     * Filled in by onLoadCurrentUser, so it can still be null when submit is pressed; submit then
     * falls back to mPresenter.getLoginUser().
     */
    private NGGUser mCurrentUser;
    private boolean mIsCreate;

    /**
     * Holds the current user first, added by onLoadCurrentUser, followed by the talk's other
     * members added by setCurrentMember.
     */
    private ArrayList<NGGUser> mCurrentMemberList = new ArrayList<>();
    /**
     * Members picked on the add-member screen. onActivityResult replaces the whole list.
     */
    private ArrayList<NGGUser> mNewMemberList = new ArrayList<>();
    /**
     * Becomes true when the image screen reports a delete. It is passed to addTalkMember and
     * submitTalkEdit, and is set back to false when a picture is picked.
     */
    private boolean mIsDeleteImage = false;

    /**
     * talk may be null. isCreate chooses the toolbar title, the tracking screen name, and whether
     * the exit/close action layout is hidden.
     */
    public static void launchActivity(Context context, @Nullable NGGTalk talk, boolean isCreate) {
        Intent intent = new Intent(context, TalkEditActivity.class);
        intent.putExtra(TALK, talk);
        intent.putExtra(IS_CREATE, isCreate);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_talk);

        mTalk = getIntent().getParcelableExtra(TALK);
        mIsCreate = getIntent().getBooleanExtra(IS_CREATE, false);

        initToolbar();

        // Tapping the thumbnail opens the image screen for a result with no transition animation.
        // The chosen picture or delete request comes back in onActivityResult under
        // REQUEST_TALK_THUMBNAIL.
        SimpleDraweeView talkThumbnail = (SimpleDraweeView) findViewById(R.id.talk_thumbnail);
        talkThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageProxyActivity.IntentBuilder intentBuilder = new ImageProxyActivity.IntentBuilder(view.getContext());
                startActivityForResult(intentBuilder.build(), REQUEST_TALK_THUMBNAIL);
                overridePendingTransition(0,0);
            }
        });

        mNewMemberListView = (LinearLayout) findViewById(R.id.talk_new_member_list);
        mMemberListView = (LinearLayout) findViewById(R.id.talk_member_list);

        TextView titleCountView = (TextView) findViewById(R.id.talk_title_count);
        // Both counters start at zero. In edit mode they are overwritten just below, and the text
        // watchers set up in onResume keep them current.
        titleCountView.setText(getString(R.string.label_talk_title_count, 0));

        TextView detailCountView = (TextView) findViewById(R.id.talk_detail_count);
        detailCountView.setText(getString(R.string.label_talk_detail_count, 0));

        mTitle = (EditText) findViewById(R.id.talk_title);
        mDetail = (EditText) findViewById(R.id.talk_detail);

        // The form is prefilled only in edit mode. In create mode a passed talk still reaches the
        // presenter and its members are still listed, but its title, detail and thumbnail are not
        // shown.
        if (!mIsCreate && mTalk != null) {
            mTitle.setText(mTalk.getName());
            mDetail.setText(mTalk.getDetail());
            if (mTalk.getThumbnail() != null) {
                talkThumbnail.setImageURI(Uri.parse(mTalk.getThumbnail()));
            }

            titleCountView.setText(getString(R.string.label_talk_title_count, mTitle.length()));
            detailCountView.setText(getString(R.string.label_talk_detail_count, mDetail.length()));
        }

        View addMemberView = findViewById(R.id.add_member_view);
        addMemberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes both the existing and the pending member lists. The selection comes back
                // in onActivityResult when the request code equals
                // AddMemberActivity.RESULT_USER_LIST.
                AddMemberActivity.launchActivity(view.getContext(), mCurrentMemberList, mNewMemberList);
            }
        });

        // The views are bound before this point because onLoadCurrentUser, the reply to
        // getCurrentUser, draws into mMemberListView.
        mPresenter = new TalkEditPresenter(this, this);
        setPresenter(mPresenter);

        mPresenter.setTalk(mTalk);
        mPresenter.getCurrentUser();

        String screenName = mIsCreate ? "setting/talk/create" : "setting/talk";
        LogTrackingManager.getManager(this).logTrackingView(this, "setting", screenName);

        // Outside create mode, the click handlers and colour checks below dereference mTalk
        // without a null check, so edit mode needs a non-null talk.
        if (mIsCreate) {
            findViewById(R.id.talk_action_layout).setVisibility(View.GONE);
        } else {
            TextView exitButton = (TextView) findViewById(R.id.talk_exit_button);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The main-talk check comes first, so a main talk always gets the main-talk
                    // dialog, whatever its membership.
                    if (mTalk.isMainTalk()) {
                        showMainTalkAlert();
                    } else if (mTalk.isMember()) {
                        showExitAlert();
                    } else {
                        showCannotExitAlert();
                    }
                }
            });

            TextView closeButton = (TextView) findViewById(R.id.talk_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTalk.isMainTalk()) {
                        showMainTalkAlert();
                    } else if (mTalk.isOwnerTalk(TalkEditActivity.this)) {
                        showCloseAlert();
                    } else {
                        showCannotCloseAlertForNonOwner();
                    }
                }
            });

            // The buttons are only greyed out and stay clickable. Tapping them shows the matching
            // cannot-close or cannot-exit dialog instead of the confirmation.
            if (!mTalk.isOwnerTalk(this)) {
                closeButton.setTextColor(ContextCompat.getColor(this, R.color.base_gray));
            }
            if (!mTalk.isMember()) {
                exitButton.setTextColor(ContextCompat.getColor(this, R.color.base_gray));
            }
        }
    }

    /**
     * Appends every talk member except the current user after the current user already in the
     * list, redraws the list and sets the header count. For example, a talk with members me, B and
     * C gives the list [me, B, C] and a header count of 3. It reads mCurrentUser, which
     * onLoadCurrentUser sets just before calling this method.
     */
    private void setCurrentMember() {
        if (mTalk != null) {
            for (NGGUser user : mTalk.getTalkMemberListModel()) {
                if (!user.getUserId().equals(mCurrentUser.getUserId())) {
                    // 自分自身は追加済みのため除外する
                    mCurrentMemberList.add(user);
                }
            }
        }

        // The container is emptied first, so the redraw shows exactly the list contents.
        mMemberListView.removeAllViews();
        for (NGGUser user : mCurrentMemberList) {
            mMemberListView.addView(getUserView(user));
        }

        TextView memberCount = (TextView) findViewById(R.id.member_count);
        memberCount.setText(getString(R.string.label_select_member_header, mCurrentMemberList.size()));
    }

    private void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.edit_talk_toolbar);
        int titleId = mIsCreate ? R.string.label_common_create_talk : R.string.label_common_edit_talk;
        TextView toolbarTitle = (TextView) mToolbar.findViewById(R.id.title);
        toolbarTitle.setText(titleId);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The progress dialog stays up until a success callback finishes the screen or onEditError
        // dismisses it.
        View submitButton = mToolbar.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();

                List<String> newMemberIdList = getMemberIdList(mNewMemberList);
                String title = mTitle.getText().toString();
                String detail = mDetail.getText().toString();
                // Create path: new member ids come first, then the existing ones, and the current
                // user's id is added only if it is missing. For example, current [me] plus new [B]
                // gives [B, me], which already holds me, so nothing more is added. If no user can
                // be resolved, the list is sent without the user's own id.
                if (mTalk == null) {
                    if (mCurrentUser == null) {
                        mCurrentUser = mPresenter.getLoginUser();
                    }
                    newMemberIdList.addAll(getMemberIdList(mCurrentMemberList));
                    if (mCurrentUser != null && !newMemberIdList.contains(mCurrentUser.getUserId())) {
                        // 自分自身をトークメンバーに含める
                        newMemberIdList.add(mCurrentUser.getUserId());
                    }
                    mPresenter.createTalk(newMemberIdList, title, detail, mTalkThumbnailUri);
                } else {
                    // Edit path: new ids are joined into one string by
                    // StringUtil.delimitCollection and sent together with the title, detail and
                    // thumbnail changes. With no new members, only submitTalkEdit is called.
                    if (!newMemberIdList.isEmpty()) {
                        mPresenter.addTalkMember(StringUtil.delimitCollection(newMemberIdList),
                                title, detail, mTalkThumbnailUri, mIsDeleteImage);
                    } else {
                        mPresenter.submitTalkEdit(title, detail, mTalkThumbnailUri, mIsDeleteImage);
                    }
                }
            }
        });

        // Turns the submit text red at start-up when an existing talk has a name. The title
        // watcher in onResume then takes over the colour and the enabled state.
        if (mTalk != null && !TextUtils.isEmpty(mTalk.getName())) {
            int mainColor = ContextCompat.getColor(this, R.color.app_red);
            ((TextView) mToolbar.findViewById(R.id.submit_button)).setTextColor(mainColor);
        }
    }

    /**
     * Keeps the input order and any duplicates. An empty input gives an empty, mutable list, which
     * the create path appends to.
     */
    private List<String> getMemberIdList(List<NGGUser> userList) {
        List<String> memberIdList = new ArrayList<>();
        for (NGGUser user : userList) {
            memberIdList.add(user.getUserId());
        }
        return memberIdList;
    }

    /**
     * Asks the user to confirm leaving the talk. The positive button calls exitTalk, and its
     * success arrives in onExitTalkSuccess, which finishes the screen.
     */
    private void showExitAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DefaultDialogTheme)
                .setTitle(R.string.label_talk_exit_title)
                .setMessage(R.string.label_talk_exit_message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.label_exit_talk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPresenter.exitTalk();
                    }
                })
                .create();
        alertDialog.show();

        // The button is fetched only after show(), because AlertDialog builds its buttons when it
        // is shown.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(this, R.color.light_gray));

    }

    private void showCannotExitAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DefaultNoTitleDialogTheme)
                .setMessage(R.string.label_cannot_talk_exit)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Asks the user to confirm closing the talk. The positive button calls closeTalk, and
     * onCloseTalkSuccess then finishes the screen.
     */
    private void showCloseAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DefaultDialogTheme)
                .setTitle(R.string.close_talk)
                .setMessage(R.string.label_talk_close_message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.label_close_talk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPresenter.closeTalk();
                    }
                })
                .create();
        alertDialog.show();

        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(this, R.color.light_gray));

    }

    private void showMainTalkAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DefaultNoTitleDialogTheme)
                .setMessage(R.string.label_cannot_talk_close)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    private void showCannotCloseAlertForNonOwner() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DefaultNoTitleDialogTheme)
                .setMessage(R.string.label_cannot_talk_close_non_owner)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Rebuilds the pending-member section. When the list is empty, the header and the container
     * are both hidden and the method returns early, leaving the old header text in place.
     */
    private void setNewMemberListView() {
        mNewMemberListView.removeAllViews();
        TextView memberCount = (TextView) findViewById(R.id.new_member_count);
        int listSize = mNewMemberList.size();

        memberCount.setVisibility(listSize == 0 ? View.GONE : View.VISIBLE);
        mNewMemberListView.setVisibility(listSize == 0 ? View.GONE : View.VISIBLE);

        if (listSize == 0) {
            return;
        }

        for (NGGUser user : mNewMemberList) {
            mNewMemberListView.addView(getUserView(user));
        }

        memberCount.setText(getString(R.string.label_new_member_header, mNewMemberList.size()));
    }

    /**
     * Each row opens that user's profile by user id. It is used for both the existing and the
     * pending member lists.
     */
    private UserItemView getUserView(final NGGUser user) {
        UserItemView userView = new UserItemView(this);
        userView.setUser(user);
        userView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TabProfileActivity.launchActivityWithUserId(view.getContext(), user.getUserId(), null);
            }
        });
        return userView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // New subscriptions are made on every resume and added to mCompositeSubscription.
        // RxBinding's textChangeEvents sends the current text as soon as it is subscribed, so the
        // counters and the submit state refresh right away.
        Observable<TextViewTextChangeEvent> titleChange = RxTextView.textChangeEvents(mTitle);
        Observable<TextViewTextChangeEvent> detailChange = RxTextView.textChangeEvents(mDetail);

        mCompositeSubscription.add(titleChange.subscribe(new CrashlyticsObserver<TextViewTextChangeEvent>() {
            @Override
            public void onNext(TextViewTextChangeEvent textViewTextChangeEvent) {
                int titleLength = TextUtils.isEmpty(textViewTextChangeEvent.text()) ?
                        0 : textViewTextChangeEvent.text().length();

                TextView titleCountView = (TextView) findViewById(R.id.talk_title_count);
                titleCountView.setText(getString(R.string.label_talk_title_count, titleLength));

                // Submit stays enabled only when both the event text and the field's current text
                // are non-empty. For example, deleting the title down to "" disables the button
                // and turns it line_gray, and typing one character makes it app_red again.
                boolean isSubmitEnabled = true;
                if (TextUtils.isEmpty(textViewTextChangeEvent.text()) ||
                        textViewTextChangeEvent.text().length() <= 0) {
                    isSubmitEnabled = false;
                }

                CharSequence title = mTitle.getText();
                if (title == null || title.length() <= 0) {
                    isSubmitEnabled = false;
                }

                mToolbar.findViewById(R.id.submit_button).setEnabled(isSubmitEnabled);
                int mainColor = ContextCompat.getColor(mToolbar.getContext(),
                        isSubmitEnabled ? R.color.app_red : R.color.line_gray);

                TextView submitView = (TextView) mToolbar.findViewById(R.id.submit_button);
                submitView.setTextColor(mainColor);
            }
        }));

        mCompositeSubscription.add(detailChange.subscribe(new CrashlyticsObserver<TextViewTextChangeEvent>() {
            @Override
            public void onNext(TextViewTextChangeEvent textViewTextChangeEvent) {
                int detailLength = TextUtils.isEmpty(textViewTextChangeEvent.text()) ?
                        0 : textViewTextChangeEvent.text().length();

                TextView detailCountView = (TextView) findViewById(R.id.talk_detail_count);
                detailCountView.setText(getString(R.string.label_talk_detail_count, detailLength));
            }
        }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results from either screen are ignored, leaving the thumbnail and member state
        // as they were.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_TALK_THUMBNAIL) {
            // A delete reply clears the preview, drops any picked picture and sets the delete
            // flag. A normal reply with no data Uri is ignored.
            if (data.getBooleanExtra("jp.ixsavel.ImageProxyActivity.select.delete", false)) {
                ((SimpleDraweeView) findViewById(R.id.talk_thumbnail)).setImageURI(Uri.EMPTY);
                if (mTalkThumbnailUri != null && !TextUtils.isEmpty(mTalkThumbnailUri.getPath())) {
                    CommonUtils.removeImage(this, mTalkThumbnailUri);
                }
                mTalkThumbnailUri = Uri.EMPTY;
                mIsDeleteImage = true;
            } else {
                if (data.getData() == null) {
                    return;
                }
                ((SimpleDraweeView) findViewById(R.id.talk_thumbnail)).setImageURI(data.getData());
                mTalkThumbnailUri = data.getData();
                mIsDeleteImage = false;
            }
        } else if (requestCode == AddMemberActivity.RESULT_USER_LIST) {
            // The old selection is cleared and then replaced by the list the add-member screen
            // returned, and the section is redrawn.
            mNewMemberList.clear();
            mNewMemberList = data.getParcelableArrayListExtra("AddMemberActivity.new.member.list");
            setNewMemberListView();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the image behind the picked thumbnail Uri when the screen is destroyed.
        // Uri.EMPTY has an empty path, so nothing is removed when no picture was picked.
        if (mTalkThumbnailUri != null &&
                !TextUtils.isEmpty(mTalkThumbnailUri.getPath())) {
            CommonUtils.removeImage(this, mTalkThumbnailUri);
        }
        super.onDestroy();
    }

    /*
       ITalkEditView implementations
       **/
    @Override
    public void onCreateTalkSuccess(NGGTalk createdTalk) {
        finish();
        // Opens the timeline for the new talk by its id, passing -1 and an empty string as the
        // remaining arguments.
        BaseTimeLineActivity.launchActivityByPostId(this, createdTalk.getTalkId(), -1 , "");
    }

    @Override
    public void onAddMemberSuccess() {
        finish();
    }

    @Override
    public void onCloseTalkSuccess() {
        finish();
    }

    @Override
    public void onExitTalkSuccess() {
        finish();
    }

    @Override
    public void onEditTalkSuccess(NGGTalk editedTalk) {
        finish();
    }

    @Override
    public void onLoadCurrentUser(NGGUser loadedUser) {
        // The current user is stored and added to the list first, and setCurrentMember then
        // appends the rest of the talk's members.
        mCurrentUser = loadedUser;
        mCurrentMemberList.add(loadedUser);
        setCurrentMember();
    }

    @Override
    public void onEditError() {
        dismissProgressDialog();
    }
}
