/*
 * Shows retalk, comment, clap and others buttons and forwards each tap to the Callbacks passed in.
 * With readOnly set, the constructor greys out and disables retalk and comment. bind greys out and
 * disables all four buttons for a deleted post. No code here enables a button again, so a disabled
 * state stays for the holder's life.
 */
package jp.ixsavel.view.timeline.postdetail;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.utils.DrawableUtil;

/**
 * ポストに対するアクションを表すViewHolder
 */
public class PostDetailActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageButton mReTalkButton;
    private ImageButton mCommentButton;
    private ImageButton mClapButton;
    private ImageButton mOthersButton;
    /**
     * Set once in the constructor. onClick calls it for every tap on an enabled button.
     */
    private Callbacks mCallbacks;

    public PostDetailActionViewHolder(View itemView, boolean readOnly, Callbacks callbacks) {
        super(itemView);
        mCallbacks = callbacks;

        mCommentButton = (ImageButton) itemView.findViewById(R.id.post_comment_button);
        mCommentButton.setOnClickListener(this);
        mReTalkButton = (ImageButton) itemView.findViewById(R.id.post_retalk_button);
        mReTalkButton.setOnClickListener(this);
        mOthersButton = (ImageButton) itemView.findViewById(R.id.post_others_button);
        mOthersButton.setOnClickListener(this);
        if (readOnly) {
            mReTalkButton.setEnabled(false);
            final Context context = itemView.getContext();
            // The line_gray color tints the normal icons, so disabled buttons look greyed out and
            // do not respond to taps.
            int color = ContextCompat.getColor(context, R.color.line_gray);
            mReTalkButton.setImageDrawable(DrawableUtil.changeColor(context, color, R.drawable.retalk_icon_gray));
            mCommentButton.setEnabled(false);
            mCommentButton.setImageDrawable(DrawableUtil.changeColor(context, color, R.drawable.comment_icon_gray));
        }
        // Looked up after the readOnly block, so readOnly leaves the clap button enabled.
        mClapButton = (ImageButton) itemView.findViewById(R.id.post_clap_button);
        mClapButton.setOnClickListener(this);
    }

    public void bind(NGGPost post) {
        if (post == null) {
            return;
        }

        if (post.isDeleted()) {
            final Context context = itemView.getContext();
            int color = ContextCompat.getColor(context, R.color.line_gray);
            mReTalkButton.setEnabled(false);
            mReTalkButton.setImageDrawable(DrawableUtil.changeColor(context, color, R.drawable.retalk_icon_gray));
            mCommentButton.setEnabled(false);
            mCommentButton.setImageDrawable(DrawableUtil.changeColor(context, color, R.drawable.comment_icon_gray));
            mClapButton.setEnabled(false);
            mClapButton.setImageDrawable(DrawableUtil.changeColor(context, color, R.drawable.vector_post_detail_clap));
            mOthersButton.setEnabled(false);
            mOthersButton.setImageDrawable(DrawableUtil.changeColor(context, color, R.drawable.vector_post_detail_dots));
        }
    }

    @Override
    public void onClick(View v) {
        // Disabled views do not deliver clicks, so each callback fires only for a button that is
        // still enabled.
        if (v == mCommentButton) {
            mCallbacks.onComment();
        } else if (v == mReTalkButton) {
            mCallbacks.onReTalk();
        } else if (v == mClapButton) {
            mCallbacks.onClap();
        } else if (v == mOthersButton) {
            mCallbacks.onOthers();
        }
    }

    /**
     * Receives the four button actions. Each method corresponds to exactly one button.
     */
    public interface Callbacks {

        void onComment();

        void onReTalk();

        void onClap();

        void onOthers();
    }
}
