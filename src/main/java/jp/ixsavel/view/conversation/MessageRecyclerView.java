/*
 * A vertical RecyclerView for conversation messages that reports its scrolling to a
 * ConversationView. On each scroll it records the first and last visible positions. It asks for
 * older messages when a loading cell is fully visible at the top, and for newer ones when it is
 * fully visible at the bottom. It also tells the view when the last-watched message reaches the
 * top or the last item is fully shown. setView must be called for these callbacks, and the
 * keyboard-closing touch hook, to do anything.
 */
package jp.ixsavel.view.conversation;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.request.type.ListDirection;

public class MessageRecyclerView extends RecyclerView {

    /**
     * Both positions stay -1 until the first scroll with a view attached. The last position is
     * also passed as the offset argument in scrollToPositionWithOffset.
     */
    private Integer mLastVisiblePosition = -1;
    private Integer mFirstVisiblePosition = -1;
    private ConversationView mView;
    /**
     * Taken from getAdapter on the first scroll and then kept, so the adapter must be a
     * ConversationMessageListAdapter set before scrolling starts. A later setAdapter is not picked
     * up here.
     */
    private ConversationMessageListAdapter mAdapter;

    /**
     * Id of the message the user last saw. On each scroll it is compared with the message fully
     * visible at the top.
     */
    private Long mLastWatchMessageId;

    public MessageRecyclerView(Context context) {
        this(context, null);
    }

    public MessageRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public void setView(ConversationView view) {
        mView = view;
    }

    public void init(Context context) {
        final LinearLayoutManager manager = new LinearLayoutManager(context);
        setLayoutManager(manager);

        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (mAdapter == null) {
                    mAdapter = (ConversationMessageListAdapter) getAdapter();
                }

                if (mView == null) {
                    return;
                }

                int topPosition = manager.findFirstCompletelyVisibleItemPosition();

                mFirstVisiblePosition = manager.findFirstVisibleItemPosition();

                if (topPosition == 0 && MessageViewType.get(mAdapter.getItemViewType(topPosition)) == MessageViewType.LOADING) {
                    // The message just below the loading cell is passed as the anchor for loading
                    // older messages.
                    Object message = mAdapter.getMessage(1);
                    mView.onLoadMore(message, ListDirection.PREV);
                    // Returning here skips the bottom checks, so mLastVisiblePosition keeps its
                    // earlier value during a top load-more.
                    return;
                } else if (mAdapter.getMessage(topPosition) instanceof ConversationMessage) {
                    Long id = (((ConversationMessage) mAdapter.getMessage(topPosition)).id);
                    // Both ids must be non-null, and equals compares the Long values rather than
                    // the references.
                    if (id != null && mLastWatchMessageId != null && id.equals(mLastWatchMessageId)) {
                        mView.onShowLastWatchMessage();
                    }
                }

                mLastVisiblePosition = manager.findLastVisibleItemPosition();

                int bottomPosition = manager.findLastCompletelyVisibleItemPosition();
                // Example: with 20 items and position 19 fully visible, a loading cell there
                // requests NEXT with getMessage(19) as the anchor. Any other cell at 19 means the
                // newest message is shown, which triggers onShowLastMessage.
                if (bottomPosition == mAdapter.getItemCount() - 1 && MessageViewType.get(mAdapter.getItemViewType(bottomPosition)) == MessageViewType.LOADING) {
                    Object message = mAdapter.getMessage(bottomPosition);
                    mView.onLoadMore(message, ListDirection.NEXT);
                } else if (bottomPosition == mAdapter.getItemCount() - 1) {
                    mView.onShowLastMessage();
                }
            }
        });
        addOnItemTouchListener(new OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (mView == null) {
                    return false;
                }

                mView.closeKeyboard();
                // Returning false lets the touch continue to the list, so scrolling still works
                // after the keyboard is closed.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    public void scrollToBottom() {
        // Jumps to the last index without smooth scrolling.
        scrollToPosition(getAdapter().getItemCount() - 1);
    }

    public Integer getFirstVisiblePosition() {
        return mFirstVisiblePosition;
    }

    public Integer getLastVisiblePosition() {
        return mLastVisiblePosition;
    }

    public void scrollToPositionWithOffset(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        // The last visible position recorded on scroll is handed to the layout manager as its
        // offset argument.
        layoutManager.scrollToPositionWithOffset(position, mLastVisiblePosition);
    }

    public void setLastWatchMessageId(Long id) {
        mLastWatchMessageId = id;
    }
}
