/*
 * Shows comments in a RecyclerView, merging each new batch into one sorted list without duplicates
 * and rendering deleted talk comments as blank views. The merge uses a TreeSet, so order and
 * duplicate detection follow CommentInfo's own comparison. Each comment row gets this adapter as
 * its CommentControlCallbacks. Deleting or blocking from a row therefore calls back into
 * removeItem, which flags the matching comment instead of dropping it.
 */
package jp.ixsavel.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.timeline.watchfeed.CommentViewHolder;

public class CommentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements CommentViewHolder.CommentControlCallbacks {
    /**
     * View type codes returned by getItemViewType: DELETE gets an empty plain View, and COMMENT
     * gets the item_comment layout.
     */
    private static final int DELETE = 0;
    private static final int COMMENT = 1;
    private CommentViewHolder.CommentActionCallbacks mCallbacks;
    private List<CommentInfo> mComments = new ArrayList<>();
    private boolean mIsMember;
    private boolean mIsQuoteEnabled = false;

    public CommentListAdapter(CommentViewHolder.CommentActionCallbacks callbacks,
                              boolean isMember, boolean isQuoteEnabled) {
        mCallbacks = callbacks;
        mIsMember = isMember;
        mIsQuoteEnabled = isQuoteEnabled;
    }

    /**
     * Returns null for a position at or past the end; a negative position still reaches get and
     * throws.
     */
    public CommentInfo getComment(int position) {
        CommentInfo comment = null;
        if (position < mComments.size()) {
            comment = mComments.get(position);
        }
        return comment;
    }

    public void updateList(List<CommentInfo> comments) {
        // The lock is on the current list object, which is replaced below, so later calls
        // lock a different object.
        synchronized (mComments) {
            TreeSet<CommentInfo> mergedComments = new TreeSet<>(mComments);
            // TreeSet.addAll keeps an element already present, so when an incoming comment
            // compares equal to a held one, the held one stays and the new copy is dropped.
            mergedComments.addAll(comments);
            mComments = new ArrayList<>(mergedComments);
            notifyDataSetChanged();
        }
    }

    public void removeItem(@NonNull CommentInfo info) {
        synchronized (this) {
            // Only a comment whose delete flag is true is acted on; a null or false flag returns
            // at once without notifying.
            if (info.delete == null || !info.delete) return;
            for (CommentInfo comment : mComments) {
                if (comment.talkId.equals(info.talkId) &&
                    comment.commentId.equals(info.commentId)) {
                    // The first comment with the same talkId and commentId is flagged in place, so
                    // positions and the list size stay unchanged.
                    comment.delete = true;
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == DELETE) {
            return new EmptyViewHolder(new View(parent.getContext()));
        } else {
            return new CommentViewHolder(LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.item_comment, parent, false),
                                         mCallbacks,
                                         this,
                                         mIsMember);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CommentViewHolder commentHolder;

        if (getItemViewType(position) == COMMENT) {
            commentHolder = (CommentViewHolder) holder;
            commentHolder.bind(mComments.get(position));
            // The reply button shows only when the user is a member, quoting is enabled and the
            // comment is not a post comment. Otherwise it is GONE, which also resets a recycled
            // holder.
            commentHolder.setReplyButtonVisibility(
                mIsMember && mIsQuoteEnabled && !mComments.get(position).isPostComment() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mComments.get(position).isDeletedTalkComment() ? DELETE : COMMENT;
    }

    @Override
    public int getItemCount() {
        return mComments == null ? 0 : mComments.size();
    }

    /**
     * Both delete and block go through removeItem, so they take effect only when the passed
     * comment already has delete set to true.
     */
    @Override
    public void onDeleteComment(CommentInfo commentInfo) {
        removeItem(commentInfo);
    }

    @Override
    public void onBlock(CommentInfo commentInfo) {
        removeItem(commentInfo);
    }
}
