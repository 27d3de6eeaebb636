/*
 * Shows one CommentInfo in a list row and handles taps and long presses on it. bind stores the
 * comment in mComment, which the click handlers read, and lays the row out in one of two ways: a
 * comment on a post, whose row and links open the post detail, or a plain talk comment. Taps go to
 * the reply callback, the post detail or the sender's profile. A long press offers copy, delete,
 * block and report depending on membership and ownership; delete and block send requests and
 * report success through CommentControlCallbacks.
 */
package jp.ixsavel.view.timeline.watchfeed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SimpleSubscription;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.utils.FrescoUtil;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.utils.LinkUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.PostDetailActivity;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.activity.talk.ReportActivity;

import rx.Observable;
import rx.functions.Func2;

public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

    private final SimpleDraweeView mUserThumbnail;
    private final SimpleDraweeView mUserThumbnailV4;
    private final CardView mUserThumbnailLayout;
    private final CardView mUserThumbnailSecondLayout;
    private final ImageView mOfficialMark;
    private final TextView mUserName;
    private final TextView mCommentText;
    private final TextView mPostInfo;
    private final TextView mUpdateTime;
    private final ImageButton mReplyButton;
    private final View mLayout;
    private final CommentActionCallbacks mCommentActionCallbacks;
    /**
     * Set by bind and read by the click handlers; it stays null until the first non-null bind.
     */
    private CommentInfo mComment;
    /**
     * When true, the long-press menu offers delete for any comment and block for other users'
     * comments.
     */
    private final boolean mIsMember;
    private final CommentControlCallbacks mCommentControlCallbacks;

    public interface CommentActionCallbacks {
        void onReplyComment(CommentInfo comment);
    }

    public interface CommentControlCallbacks {
        void onDeleteComment(CommentInfo comment);

        void onBlock(CommentInfo comment);
    }

    public CommentViewHolder(View itemView, CommentActionCallbacks callbacks,
                             CommentControlCallbacks controlCallbacks, boolean isMember) {
        super(itemView);
        mCommentActionCallbacks = callbacks;
        mUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.comment_user_thumbnail);
        mUserThumbnailV4 = (SimpleDraweeView) itemView.findViewById(R.id.comment_user_thumbnail_v4);
        mUserThumbnailLayout = (CardView) itemView.findViewById(R.id.comment_user_thumbnail_layout);
        mUserThumbnailSecondLayout = (CardView) itemView.findViewById(R.id.comment_user_thumbnail_second_layout);
        mOfficialMark = (ImageView) itemView.findViewById(R.id.official_mark);
        mUserName = (TextView) itemView.findViewById(R.id.comment_user_name);
        mCommentText = (TextView) itemView.findViewById(R.id.comment_text);
        mPostInfo = (TextView) itemView.findViewById(R.id.post_info);
        mUpdateTime = (TextView) itemView.findViewById(R.id.comment_update_time);
        mReplyButton = (ImageButton) itemView.findViewById(R.id.comment_reply_button);
        mLayout = itemView.findViewById(R.id.comment_layout);
        mIsMember = isMember;
        mCommentControlCallbacks = controlCallbacks;

        // Before Android 5 the row uses mUserThumbnailV4 as its thumbnail, and bind repeats the
        // same check so it fills that same view.
        if(!CommonUtils.isAndroid5Above()){
            mUserThumbnailSecondLayout.setVisibility(View.GONE);
            mUserThumbnailLayout.setCardBackgroundColor(Color.TRANSPARENT);
            mUserThumbnailV4.setVisibility(View.VISIBLE);
            ViewUtil.setViewMargin(mOfficialMark, 15, 0, 0, 15);
        }

        // The row and the comment text open the same option menu on a long press.
        itemView.setOnLongClickListener(this);
        mCommentText.setOnLongClickListener(this);

        // Raises the button in its parent's drawing order so it sits above overlapping views.
        mReplyButton.bringToFront();
    }

    public void bind(CommentInfo comment){
        // A null comment leaves the row showing whatever it was last bound to.
        if(comment == null){
            return;
        }

        SimpleDraweeView userThumbnail = mUserThumbnail;
        if(!CommonUtils.isAndroid5Above()){
            userThumbnail = mUserThumbnailV4;
        }

        mComment = comment;

        // A comment on a deleted post gets the delete placeholder instead of a user image, and an
        // empty time.
        if(comment.isDeletedPostComment()){
            userThumbnail.setImageURI("");
            FrescoUtil.setDraweeViewPlaceHolder(userThumbnail, R.drawable.vector_delete_comment_thumbnail);

            mUpdateTime.setText("");
        } else {
            // The thumbnail is requested as a square of 32dp converted to pixels.
            int size = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.dp32);
            ImageUtil.loadImageWithSize(comment.userThumbnail, userThumbnail, size, size);

            mUpdateTime.setText(DateParseUtil.toTimeOrDay(itemView.getContext(), comment.time.getTime()));
        }

        // Thumbnail taps fall through to the last branch of onClick, which opens the sender's
        // profile.
        userThumbnail.setOnClickListener(this);

        mUserName.setText(comment.userName);
        mOfficialMark.setVisibility(comment.isOfficial() ? View.VISIBLE : View.GONE);

        // Holders are recycled, so both branches set the same properties: a row used first for a
        // post comment and then for a plain one must lose its post info, click listener and gray
        // selector.
        if(comment.isPostComment()) {
            mCommentText.setText(comment.getPostCommentTextForTalkComment());
            mUserName.setVisibility(View.GONE);
            mPostInfo.setText(comment.getPostInfo());
            mPostInfo.setVisibility(View.VISIBLE);
            mPostInfo.setOnClickListener(this);

            mLayout.setOnClickListener(this);
            mLayout.setBackground(ContextCompat.getDrawable(mLayout.getContext(),
                    R.drawable.selector_transparent_gray_background));

            // Tapping a link inside a post comment's text opens the post detail, like a tap on the
            // row.
            LinkUtil.addLink(mCommentText, comment.talkId, new LinkUtil.OnClickListener() {
                @Override
                public void onClickedWithScope(int startIndex, int endIndex) {
                    // Talk comment <a href="" /> click
                    startPostDetail();
                }
            });

        } else {
            mCommentText.setText(comment.commentText);
            mUserName.setVisibility(View.VISIBLE);
            mPostInfo.setText("");
            mPostInfo.setVisibility(View.GONE);
            mPostInfo.setOnClickListener(null);
            mLayout.setOnClickListener(null);
            mLayout.setBackgroundColor(Color.TRANSPARENT);
            LinkUtil.addLink(mCommentText, comment.talkId); // using Talk link
        }


        mReplyButton.setOnClickListener(this);
    }

    /**
     * Does nothing if the layout had no reply button.
     */
    public void setReplyButtonVisibility(int visibility) {
        if (mReplyButton == null) {
            return;
        }

        mReplyButton.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by the clicked view. The only other view given this listener is the
        // thumbnail, so the last branch opens the sender's profile.
        if(v == mReplyButton) {
            mCommentActionCallbacks.onReplyComment(mComment);
        } else if(v == mPostInfo || v == mLayout) {
            startPostDetail();
        } else {
            TabProfileActivity.launchActivityWithUserId(v.getContext(),
                    mComment.sender, "comment");
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // If comment was deleted. Show nothing.
        if(mComment == null || mComment.isDelete()) {
            return true;
        }

        final Context context = v.getContext();
        final ListView listView = new ListView(context);
        final ArrayList<String> optionItems = new ArrayList<>();

        // The menu is rebuilt on each press: copy always, then delete and block by membership and
        // ownership, then report for other users' comments. A member pressing another user's
        // comment sees Copy, Delete, Block, Report; a non-member pressing their own sees Copy,
        // Delete.
        optionItems.add(context.getString(R.string.label_common_copy));

        if (mIsMember) {
            // delete/block
            optionItems.add(context.getString(R.string.delete));
            if (!mComment.isMine(v.getContext())) {
                optionItems.add(context.getString(R.string.label_common_block));
            }
        } else {
            // delete
            if (mComment.isMine(v.getContext())) {
                optionItems.add(context.getString(R.string.delete));
            }
        }

        if (!mComment.isMine(v.getContext())) {
            optionItems.add(context.getString(R.string.report_title));
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context,
                R.layout.item_list_dialog_default, optionItems);
        listView.setAdapter(arrayAdapter);

        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.DefaultDialogTheme)
                .setView(listView).create();

        // Which items are present varies, so choices are matched by label rather than by index. A
        // position past the list runs no action, but the dialog still closes.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < optionItems.size()) {
                    if (optionItems.get(position).equals(context.getString(R.string.label_common_copy))) {
                        // CopyText
                        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("CopyText", mComment.commentText);
                        clipboardManager.setPrimaryClip(clipData);
                    } else if (optionItems.get(position).equals(context.getString(R.string.report_title))) {
                        ReportActivity.IntentBuilder builder = new ReportActivity.IntentBuilder(context);
                        context.startActivity(builder.commentInfo(mComment).build());
                    } else if (optionItems.get(position).equals(context.getString(R.string.delete))) {
                        // The bound comment is captured now, so if the holder is rebound before
                        // the response arrives, the flag and callback still apply to the comment
                        // that was chosen.
                        final CommentInfo comment = mComment;
                        // The observer releases its own subscription once a result or an error
                        // arrives.
                        final SimpleSubscription simpleSubscription = new SimpleSubscription();
                        simpleSubscription.set(new TalkModelHandler(context)
                                .requestTalkCommentDelete(mComment.talkId, mComment.commentId)
                                .subscribe(new CrashlyticsObserver<NGGComment>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        simpleSubscription.unsubscribe();
                                    }

                                    @Override
                                    public void onNext(NGGComment nggComment) {
                                        simpleSubscription.unsubscribe();

                                        // The comment is marked deleted only after the request
                                        // returns a result, and is then passed to onDeleteComment.
                                        comment.delete = true;
                                        mCommentControlCallbacks.onDeleteComment(comment);
                                    }
                                }));
                    } else if (optionItems.get(position).equals(context.getString(R.string.label_common_block))) {
                        // Blocking user who was a sender comment
                        blockUser(context);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
        return true;
    }

    private void blockUser(final Context context){
        // Without a context no dialog can be shown, so nothing happens.
        if(context == null){
            return;
        }

        // The dialog's texts are read through the application context, while the dialog itself is
        // shown with the given context.
        final Context appContext = IxsavelApplication.gAppContext;
        AlertUtil.showAlert(context,
                null, // title
                appContext.getString(R.string.label_block_attention),
                appContext.getString(R.string.block),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming sends the comment deletion and the block of its sender at the
                        // same time.
                        final CommentInfo comment = mComment;
                        final SimpleSubscription simpleSubscription = new SimpleSubscription();
                        simpleSubscription.set(
                                Observable.zip(
                                        new TalkModelHandler(context)
                                                .requestTalkCommentDelete(mComment.talkId,
                                                        mComment.commentId.intValue()),
                                        new UserModelHandler(context).requestRelationBlock(mComment.sender),
                                        new Func2<NGGComment, NGGUser, Object>() {
                                            @Override
                                            public Object call(NGGComment nggComment, NGGUser nggUser) {
                                                comment.delete = true;
                                                mCommentControlCallbacks.onBlock(comment);
                                                return null;
                                            }
                                        }
                                )
                                .subscribe(new CrashlyticsObserver<Object>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        simpleSubscription.unsubscribe();
                                    }

                                    @Override
                                    public void onNext(Object o) {
                                        // The combined item is the combiner's null return value;
                                        // the real work has already run inside the combiner.
                                        super.onNext(o);
                                        simpleSubscription.unsubscribe();
                                    }
                                })
                        );
                    }
                },
                appContext.getString(R.string.cancel),
                null // cancel listener
        );
    }

    private void startPostDetail() {
        // Reached from the post info, the row and links in the text. It does nothing unless the
        // comment belongs to a post that is present, and it passes the comment id as an int.
        if(mComment != null && mComment.isPostComment() && mComment.post != null) {
            PostDetailActivity.launchActivity(itemView.getContext(), mComment.post,
                    mComment.commentId.intValue());
        }
    }
}
