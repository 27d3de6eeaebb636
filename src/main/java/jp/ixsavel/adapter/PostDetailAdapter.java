/*
 * Builds the flat row list for a post detail screen and maps each row to a view holder.
 * integrateItems rebuilds mItemList from the post, clap users, retalk posts and comments every
 * time data changes, then refreshes the whole list. Empty marker objects stand for the fixed rows
 * and sit alongside the real NGGPost and CommentInfo entries; getItemViewType tells them apart
 * with instanceof checks. Counts are bound from fields, so setCount can refresh one header row in
 * place. init must run once after construction, because the list is empty until the first rebuild.
 */
package jp.ixsavel.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.model.api.GoodUsersDto;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.reset.model.event.PostDetailMoreRetalkEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.PostCommentReadPreviousViewHolder;
import jp.ixsavel.view.component.PostCommentViewHolder;
import jp.ixsavel.view.component.ReadMoreViewHolder;
import jp.ixsavel.view.timeline.postdetail.CommentPostDetailHeaderViewHolder;
import jp.ixsavel.view.timeline.postdetail.CountViewHolder;
import jp.ixsavel.view.timeline.postdetail.HorizontalUserViewHolder;
import jp.ixsavel.view.timeline.postdetail.MediaPostDetailHeaderViewHolder;
import jp.ixsavel.view.timeline.postdetail.MultiPostDetailHeaderViewHolder;
import jp.ixsavel.view.timeline.postdetail.NewsPostDetailHeaderViewHolder;
import jp.ixsavel.view.timeline.postdetail.PostDetailActionViewHolder;
import jp.ixsavel.view.timeline.postdetail.PostDetailViewType;
import jp.ixsavel.view.timeline.postdetail.ReTalkPostViewHolder;
import jp.ixsavel.view.timeline.postdetail.StampPostDetailHeaderViewHolder;
import jp.ixsavel.view.timeline.postdetail.TextPostDetailHeaderViewHolder;

/**
 * 投稿詳細アダプタ.
 */
public class PostDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ReadMoreViewHolder.ItemClickListener {

    /**
     * Post shown in the header and action rows; its counts also seed the three count fields and
     * the two paging flags.
     */
    private NGGPost mPost; // 投稿詳細
    /**
     * Bound into the clap header row. It is filled from the post's good count only while it is
     * still zero, so a value given to setCount survives later rebuilds.
     */
    private long mClapCount = 0; // クラップ数
    private long mRetalkCount = 0; // ReTalk数
    private long mCommentCount = 0; // コメント数
    /**
     * Adds a "read more" row after the retalk posts; set by the constructor and then by
     * setReTalkPosts.
     */
    private boolean mHasNextRetalk = false; // 次のreTalkがあるかどうか
    /**
     * Adds a "read previous" row above the comments; recomputed by setPostComments.
     */
    private boolean mHasPreviousComment = false; // 前のコメントがあるかどうか
    private final List<NGGPost> mReTalkPosts = new ArrayList<>(); // reTalkポスト
    private final List<GoodUsersDto> mClapUsers = new ArrayList<>(); // クラップユーザ
    private final List<CommentInfo> mPostComments = new ArrayList<>(); // 投稿にかかるコメント
    /**
     * Rows in display order. Each entry is either a marker object, an NGGPost (one retalk row) or
     * a CommentInfo (one comment row), and the adapter position is the index into this list.
     */
    private final List<Object> mItemList = new ArrayList<>(); // アイテムリスト
    private PostDetailActionViewHolder.Callbacks mCallbacks; // コールバック

    /**
     * The three values below are the countType arguments accepted by setCount and updateCountView;
     * any other value is ignored.
     */
    public static final int CLAP_COUNT = 1; // クラップ数
    public static final int RETALK_COUNT = 2; // リトーク数
    public static final int COMMENT_COUNT = 3; // コメント数

    /**
     * Nothing is shown until init is called, because mItemList starts empty.
     */
    public PostDetailAdapter(NGGPost post, PostDetailActionViewHolder.Callbacks callbacks){
       this.mPost = post;
        this.mCallbacks = callbacks;
        // Assumes more retalks exist when the post reports over 3, e.g. rtCount 5 gives true and
        // rtCount 3 gives false.
        mHasNextRetalk = post.getRtCount() != null && post.getRtCount() > 3;
        // Likewise assumes older comments exist when the post reports over 4 comments.
        mHasPreviousComment = mPost.getCommentCount() != null && mPost.getCommentCount() > 4;
    }

    /**
     * 初期化.
     * <br/>アイテム一覧を作る.
     */
    public void init(){
        integrateItems();
    }

    /**
     * 再度の投稿を加える.
     * @param retalkPosts 再度の投稿リスト
     * @param hasNextRetalk 次の再度の投稿がまだあるかどうか
     */
    public void setReTalkPosts(List<NGGPost> retalkPosts, boolean hasNextRetalk){
        // The flag is stored even when the list is empty, and the list is still rebuilt, so the
        // "read more" row can be dropped on the last page.
        mHasNextRetalk = hasNextRetalk;
        if(retalkPosts.size() == 0) {
            integrateItems();
            return;
        }

        // Appends after the rows already loaded; entries are not checked for duplicates.
        mReTalkPosts.addAll(retalkPosts);
        integrateItems();
    }

    /**
     * クラップユーザを設定する.
     * @param clapUsers クラップユーザ
     */
    public void setClapUsers(List<GoodUsersDto> clapUsers){
        // An empty list adds nothing but still rebuilds the rows.
        if(clapUsers.size() == 0) {
            integrateItems();
            return;
        }

        mClapUsers.addAll(clapUsers);
        integrateItems();
    }

    /**
     * クラップユーザを設定する.
     * @param clapUser クラップユーザ
     */
    public void setClapUser(GoodUsersDto clapUser){
        // A null user only rebuilds the rows.
        if(clapUser == null){
            integrateItems();
            return;
        }
        // Finds an existing entry with the same userId so the same user is not listed twice.
        GoodUsersDto sameUser = null;
        for (GoodUsersDto user: mClapUsers){
            if(user.user.userId.equals(clapUser.user.userId)){
                sameUser = user;
                break;
            }
        }
        if(sameUser != null){
            mClapUsers.remove(sameUser);
        }
        // The new or repeated clap user always moves to the front, e.g. [A, B, C] plus B gives [B,
        // A, C].
        mClapUsers.add(0, clapUser);
        integrateItems();
    }

    /**
     * 投稿にかかるコメントを設定する.
     * @param comments コメント一覧
     * @param hasPreviousComment 前のコメントがあるかどうか
     * @return 追加したコメント数（前のコメントがない場合は1を引いた値）
     */
    public int setPostComments(@Nullable List<CommentInfo> comments, boolean hasPreviousComment){
        // Merges without clearing the comments already held.
        return setPostComments(comments, hasPreviousComment, false);
    }

    /**
     * 投稿にかかるコメントを設定する.
     * @param comments コメント
     * @param hasPreviousComment 前のコメントがあるかどうか
     * @param reset リセットするかどうか
     * @return 追加したコメント数（前のコメントがない場合は1を引いた値）
     */
    public int setPostComments(@Nullable List<CommentInfo> comments, boolean hasPreviousComment, boolean reset){
        // Kept so that an empty call rebuilds the rows only when the "read previous" flag actually
        // flips.
        boolean oldHasPreviousComment = mHasPreviousComment;
        // Older comments are offered only when the caller says so and the post's comment count is
        // unknown or larger than the comments held so far. Example: commentCount 10 with 6 valid
        // comments held keeps the flag; commentCount 6 clears it.
        mHasPreviousComment = hasPreviousComment && (mPost.getCommentCount() == null || mPost.getCommentCount() > getValidPostCommentSize());
        if(comments == null || comments.size() == 0) {
            if(mHasPreviousComment != oldHasPreviousComment){
                integrateItems();
            }
            return 0;
        }

        // With reset, the old comments are dropped before merging, so only the new list remains.
        if (reset) mPostComments.clear();
        synchronized (mPostComments) {
            // The TreeSet orders the merged comments by CommentInfo's own ordering and drops any
            // that compare equal to one already present, so reloading an overlapping page adds no
            // duplicates.
            TreeSet<CommentInfo> mergedComments = new TreeSet<>(this.mPostComments);
            mergedComments.addAll(comments);
            this.mPostComments.clear();
            this.mPostComments.addAll(new ArrayList<>(mergedComments));
        }
        // After a reset the valid comment size has changed, so the flag is worked out again
        // against the new list.
        if (reset) mHasPreviousComment = hasPreviousComment && (mPost.getCommentCount() == null || mPost.getCommentCount() > getValidPostCommentSize());

        integrateItems();

        // Returns the size of the incoming list, minus one when no older comments remain. Example:
        // 5 comments with no more history returns 4; with history it returns 5. Duplicates dropped
        // by the merge are still counted.
        return comments.size() - (mHasPreviousComment ? 0 : 1);
    }

    /**
     * 投稿コメントを削除する
     * @param postComment 投稿コメント
     */
    public void removePostComment(CommentInfo postComment){
        // Nothing happens for null; otherwise the first equal comment is removed and the rows are
        // rebuilt.
        if(postComment == null) return;

        mPostComments.remove(postComment);

        integrateItems();
    }

    /**
     * カウントビューを更新する.
     * @param countType カウント種類
     * @return ビューを変化させたかどうか
     */
    private boolean updateCountView(int countType){
        // Stays -1 when the requested section has no header row yet, e.g. no clap users are
        // loaded.
        int pos = -1;
        for(Object item : mItemList){
            if(countType == CLAP_COUNT && item instanceof ClapHeaderItem){
                pos = mItemList.indexOf(item);
                break;
            }else if(countType == RETALK_COUNT && item instanceof RetalkHeaderItem){
                pos = mItemList.indexOf(item);
                break;
            } else if(countType == COMMENT_COUNT && item instanceof PostCommentHeaderItem){
                pos = mItemList.indexOf(item);
                break;
            }
        }
        // Only the header row is refreshed; onBindViewHolder then reads the new count field.
        // Returns false when the header is absent, and the stored count is used at the next
        // rebuild.
        if(pos >= 0 && pos < mItemList.size()){
            notifyItemChanged(pos);
            return true;
        }

        return false;
    }

    /**
     * アイテムをまとめる.
     */
    private void integrateItems(){
        // Every change discards and rebuilds the whole list instead of tracking single inserts or
        // removals.
        mItemList.clear();

        // The header row and the action row are always rows 0 and 1.
        mItemList.add(new PostItem()); // ここで投稿アイテムを入れる
        mItemList.add(new ActionViewItem()); // ここでアクションアイテムを入れる

        // The clap section (count header plus one horizontal user list row) appears only after at
        // least one clap user is known.
        if(mClapUsers.size() > 0){
            // Seeds the count from the post only while it is zero, so a newer value set through
            // setCount is not overwritten.
            if(mClapCount == 0){
                mClapCount = mPost.getGood() != null ? mPost.getGood() : 0;
            }
            mItemList.add(new ClapHeaderItem()); // ここでクラップカウントアイテムを入れる
            mItemList.add(new ClapUserListItem()); // ここでクラップユーザリストアイテムを入れる
        }

        // The retalk section is the header, one row per retalk post, and an optional "read more"
        // row at its end.
        if(mReTalkPosts.size() > 0){
            mItemList.add(new RetalkHeaderItem());// ここでリトークカウントアイテムを入れる
            if(mRetalkCount == 0){
                mRetalkCount = mPost.getRtCount() != null ? mPost.getRtCount() : 0;
            }
            mItemList.addAll(mReTalkPosts); // ここでリトークアイテムを入れる
            if(mHasNextRetalk) mItemList.add(new RetalkReadMoreItem()); // ここでリトーク「さらに表示」アイテムを入れる
        }

        // The comment section places the optional "read previous" row above the comments, which
        // follow in their merged order.
        if(mPostComments.size() > 0){
            mItemList.add(new PostCommentHeaderItem()); // ここでコメントカウントアイテムを入れる
            if(mCommentCount == 0){
                mCommentCount = mPost.getCommentCount() != null ? mPost.getCommentCount() : 0;
            }
            if(mHasPreviousComment) mItemList.add(new PostCommentReadPreviousItem()); // ここでコメント「前を読み込む」アイテムを入れる
            mItemList.addAll(mPostComments); // ここでコメントアイテムを入れる
        }

        // Triggers a full rebind of all rows, which also picks up the count fields.
        notifyDataSetChanged();
    }

    /**
     * カウントを設定する.
     * @param countType カウントタイプ
     * @param count カウント
     */
    @SuppressWarnings("ConstantConditions")
    public void setCount(int countType, long count){
        // Only a changed value refreshes the view. Example: setCount(CLAP_COUNT, 12) while
        // mClapCount is 12 does nothing.
        boolean needUpdate = false;
        if(countType == CLAP_COUNT){
            needUpdate = mClapCount != count;
            mClapCount = count;
        }else if(countType == RETALK_COUNT){
            needUpdate = mRetalkCount != count;
            mRetalkCount = count;
        }else if(countType == COMMENT_COUNT){
            needUpdate = mCommentCount != count;
            mCommentCount = count;
        }
        if(needUpdate){
            updateCountView(countType);
        }
    }

    /**
     * 新しいreTalkを挿入する.
     * @param post 投稿
     */
    public void insertNewestRetalk(@Nullable NGGPost post){
        // A null post is ignored; otherwise it becomes the first retalk row and the rows are
        // rebuilt.
        if(post == null) return;
        mReTalkPosts.add(0, post);
        integrateItems();
    }

    /**
     * 最初の投稿コメントを取得する.
     * @return 最初の投稿コメント
     */
    @Nullable
    public CommentInfo getFirstPostComment(){
        // Skips comments that failed or are still sending, so the oldest confirmed comment in list
        // order is returned, or null when none exists.
        CommentInfo comment = null;
        if(mPostComments.size() > 0){
            for (int i = 0; i < mPostComments.size(); i++){
                CommentInfo commentInfo = mPostComments.get(i);
                if(!commentInfo.isError() && !commentInfo.isSending()){
                    comment = commentInfo;
                    break;
                }
            }
        }
        return comment;
    }

    /**
     * 最後の投稿コメントを取得する.
     * @return 最後の投稿コメント
     */
    @Nullable
    public CommentInfo getLastPostComment(){
        // Scans from the end, skipping failed or sending comments; null when no confirmed comment
        // exists.
        CommentInfo comment = null;
        if(mPostComments.size() > 0){
            for (int i = mPostComments.size() - 1; i >= 0; i--){
                CommentInfo commentInfo = mPostComments.get(i);
                if(!commentInfo.isError() && !commentInfo.isSending()){
                    comment = commentInfo;
                    break;
                }
            }
        }
        return comment;
    }

    /**
     * 指定位置でコメントを取得する.
     * @param pos 位置
     * @return コメント
     */
    @Nullable
    public CommentInfo getPostComment(int pos){
        // Takes an adapter position rather than a comment index, and returns null for any row that
        // is not a comment.
        if(pos >= 0 && pos < mItemList.size() && mItemList.get(pos) instanceof  CommentInfo){
            return (CommentInfo) mItemList.get(pos);
        }
        return null;
    }

    /**
     * 最初の可視コメントのオフセットを取得する.
     * @param recyclerView リサイクラービュー
     * @return ペア<位置, オフセット>
     */
    public Pair<Integer, Float> getFirstVisiblePostCommentOffset(RecyclerView recyclerView){
        // Returns position 0 with offset 0 when there is no view or no comment row is attached.
        if(recyclerView == null) return Pair.create(0, (float)0);

        // Walks only the child views that are attached now, in layout order, so the first match is
        // the topmost visible comment.
        final int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++){
            View childView = recyclerView.getChildAt(i);
            if(childView != null){
                // A child with no adapter position gives -1, which getItemViewType maps to
                // UNKNOWN_ITEM, so that child is skipped.
                int pos = recyclerView.getChildAdapterPosition(childView);
                if(getItemViewType(pos) == PostDetailViewType.POST_COMMENT.ordinal()){
                    // The Y value is the child's top edge within the RecyclerView; together with
                    // the position it lets a caller restore the scroll after a rebuild.
                    return Pair.create(pos, childView.getY());
                }
            }
        }
        return Pair.create(0, (float)0);
    }

    /**
     * 指定したコメントまでスクロールする.
     * @param layoutManager Linearレイアウトマネージャ
     * @param commentId コメントId
     */
    public void scrollToPostComment(final LinearLayoutManager layoutManager, int commentId){
        // Does nothing when no comment row has the given id.
        if(layoutManager == null) return;
        for (Object item : mItemList){
            if(item instanceof CommentInfo){
                CommentInfo info = (CommentInfo) item;
                // Compares after converting commentId to int, so the id must fit in an int.
                if(commentId == info.commentId.intValue()){
                    layoutManager.scrollToPosition(mItemList.indexOf(item));
                    return;
                }
            }
        }
    }

    /**
     * コメントセクションタイトルまでスクロールする.
     * @param layoutManager Linearレイアウトマネージャ
     */
    public void scrollToPostCommentSection(final LinearLayoutManager layoutManager){
        // Does nothing when the comment section has no header row.
        if(layoutManager == null) return;

        for (Object item : mItemList){
            if(item instanceof PostCommentHeaderItem){
                // The -20 offset places the header 20 pixels above the top edge. The loop does not
                // stop early, but the list holds at most one comment header.
                layoutManager.scrollToPositionWithOffset(mItemList.indexOf(item), -20);
            }
        }
    }

    /**
     * ボトムへスクロールする.
     * @param layoutManager Linearレイアウトマネージャ
     */
    public void scrollToBottom(final LinearLayoutManager layoutManager){
        if(layoutManager == null) return;
        // Targets the last row, whatever section it belongs to.
        layoutManager.scrollToPosition(mItemList.size() - 1);
    }

    /**
     * 可視コメント数を取得する.
     * @return 可視コメント数
     */
    public int getValidPostCommentSize(){
        // Returns the index plus one of the last comment that did not fail and is not sending, not
        // a count of such comments. Example: [ok, error, ok, sending] gives 3 and [sending] gives
        // 0. setPostComments compares this against the post's comment count.
        int count = 0;
        if(mPostComments.size() > 0){
            for (int i = mPostComments.size() - 1; i >= 0; i--){
                CommentInfo commentInfo = mPostComments.get(i);
                if(!commentInfo.isError() && !commentInfo.isSending()){
                    count = i + 1;
                    break;
                }
            }
        }
        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type inflates its own layout; the three count types share one layout and
        // differ only in the type passed to CountViewHolder.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if(viewType == PostDetailViewType.TEXT_HEADER.ordinal()){
            return new TextPostDetailHeaderViewHolder(inflater.inflate(R.layout.view_text_post_detail, parent, false));
        }else if(viewType == PostDetailViewType.STAMP_HEADER.ordinal()){
            return new StampPostDetailHeaderViewHolder(inflater.inflate(R.layout.view_stamp_post_detail, parent, false));
        }else if(viewType == PostDetailViewType.MEDIA_HEADER.ordinal()){
            return new MediaPostDetailHeaderViewHolder(inflater.inflate(R.layout.view_media_post_detail, parent, false));
        }else if(viewType == PostDetailViewType.MULTI_HEADER.ordinal()){
            return new MultiPostDetailHeaderViewHolder(inflater.inflate(R.layout.view_multi_post_detail, parent, false));
        }else if(viewType == PostDetailViewType.COMMENT_HEADER.ordinal()){
            return new CommentPostDetailHeaderViewHolder(inflater.inflate(R.layout.view_comment_post_detail, parent, false));
        }else if(viewType == PostDetailViewType.NEWS_HEADER.ordinal()){
            return new NewsPostDetailHeaderViewHolder(inflater.inflate(R.layout.view_news_post_detail, parent, false));
        }else if(viewType == PostDetailViewType.ACTION.ordinal()) {
            // The action row receives the post's stamp flag and the callbacks given to the
            // constructor.
            return new PostDetailActionViewHolder(inflater.inflate(R.layout.view_post_detail_action, parent, false), mPost.isStamp(), mCallbacks);
        }else if(viewType == PostDetailViewType.CLAP_COUNT.ordinal()){
            return new CountViewHolder(inflater.inflate(R.layout.item_post_action_count, parent, false), PostDetailViewType.CLAP_COUNT);
        }else if(viewType == PostDetailViewType.CLAP_USER_LIST.ordinal()){
            return new HorizontalUserViewHolder(inflater.inflate(R.layout.item_horizontal_user_list, parent, false));
        } else if(viewType == PostDetailViewType.RETALK_COUNT.ordinal()){
            return new CountViewHolder(inflater.inflate(R.layout.item_post_action_count, parent, false), PostDetailViewType.RETALK_COUNT);
        } else if(viewType == PostDetailViewType.RETALK_USER.ordinal()){
            return new ReTalkPostViewHolder(inflater.inflate(R.layout.item_retalk_user, parent, false));
        } else if(viewType == PostDetailViewType.RETALK_READ_MORE.ordinal()){
            // This adapter is the "read more" click listener, see onClick.
            return new ReadMoreViewHolder(inflater.inflate(R.layout.item_read_more, parent, false), this);
        } else if(viewType == PostDetailViewType.POST_COMMENT_COUNT.ordinal()){
            return new CountViewHolder(inflater.inflate(R.layout.item_post_action_count, parent, false), PostDetailViewType.POST_COMMENT_COUNT);
        } else if(viewType == PostDetailViewType.POST_COMMENT_READ_PREVIOUS.ordinal()){
            return new PostCommentReadPreviousViewHolder(inflater.inflate(R.layout.item_post_comment_read_more, parent, false));
        } else if(viewType == PostDetailViewType.POST_COMMENT.ordinal()){
            return new PostCommentViewHolder(inflater.inflate(R.layout.item_post_comment, parent, false));
        }

        // UNKNOWN_ITEM, which also covers deleted comments, gets an empty plain View, so such rows
        // take no visible space.
        return new EmptyViewHolder(new View(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The type is worked out again from the position rather than read from the holder.
        int type = getItemViewType(position);

        if(type == PostDetailViewType.TEXT_HEADER.ordinal()){
            TextPostDetailHeaderViewHolder headerViewHolder = (TextPostDetailHeaderViewHolder)viewHolder;
            headerViewHolder.bind(mPost);
        }else if(type == PostDetailViewType.STAMP_HEADER.ordinal()){
            StampPostDetailHeaderViewHolder headerViewHolder = (StampPostDetailHeaderViewHolder)viewHolder;
            headerViewHolder.bind(mPost);
        }else if(type == PostDetailViewType.MEDIA_HEADER.ordinal()){
            MediaPostDetailHeaderViewHolder headerViewHolder = (MediaPostDetailHeaderViewHolder)viewHolder;
            headerViewHolder.bind(mPost);
        }else if(type == PostDetailViewType.MULTI_HEADER.ordinal()){
            MultiPostDetailHeaderViewHolder headerViewHolder = (MultiPostDetailHeaderViewHolder)viewHolder;
            headerViewHolder.bind(mPost);
        }else if(type == PostDetailViewType.COMMENT_HEADER.ordinal()){
            CommentPostDetailHeaderViewHolder headerViewHolder = (CommentPostDetailHeaderViewHolder)viewHolder;
            // The comment header also receives the post's comment.
            headerViewHolder.bind(mPost, mPost.getComment());
        }else if(type == PostDetailViewType.NEWS_HEADER.ordinal()){
            NewsPostDetailHeaderViewHolder headerViewHolder = (NewsPostDetailHeaderViewHolder)viewHolder;
            headerViewHolder.bind(mPost);
        }else if(type == PostDetailViewType.ACTION.ordinal()){
            PostDetailActionViewHolder actionViewHolder = (PostDetailActionViewHolder)viewHolder;
            actionViewHolder.bind(mPost);
        }else if(type == PostDetailViewType.CLAP_COUNT.ordinal()){
            CountViewHolder clapViewHolder = (CountViewHolder) viewHolder;
            clapViewHolder.bind(mClapCount);
        }else if(type == PostDetailViewType.RETALK_COUNT.ordinal()){
            CountViewHolder reTalkViewHolder = (CountViewHolder) viewHolder;
            reTalkViewHolder.bind(mRetalkCount);
        }else if(type == PostDetailViewType.RETALK_USER.ordinal()){
            ReTalkPostViewHolder reTalkPostViewHolder = (ReTalkPostViewHolder) viewHolder;
            // Retalk rows bind the NGGPost stored at that position, unlike the header rows, which
            // all bind mPost.
            if(mItemList.size() >= position && position >= 0 && mItemList.get(position) instanceof NGGPost){
                reTalkPostViewHolder.bind((NGGPost) mItemList.get(position));
            }
        }else if(type == PostDetailViewType.CLAP_USER_LIST.ordinal()){
            HorizontalUserViewHolder userListHolder = (HorizontalUserViewHolder) viewHolder;
            // The whole clap user list goes into one row.
            userListHolder.setClapUsers(mClapUsers);
        }else if(type == PostDetailViewType.POST_COMMENT_COUNT.ordinal()){
            CountViewHolder commentCountViewHolder = (CountViewHolder) viewHolder;
            commentCountViewHolder.bind(mCommentCount);
        }else if(type == PostDetailViewType.POST_COMMENT.ordinal()){
            // The position is checked again before the cast, because a deleted comment maps to
            // UNKNOWN_ITEM and a stale position could point at another row.
            if(position < 0 || position >= mItemList.size() || !(mItemList.get(position) instanceof CommentInfo)) return;
            PostCommentViewHolder postCommentViewHolder = (PostCommentViewHolder)viewHolder;
            postCommentViewHolder.bind((CommentInfo) mItemList.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The result of the base call is discarded; the type comes only from the row at the
        // position.
        super.getItemViewType(position);

        // Positions outside the list, including -1, map to UNKNOWN_ITEM.
        if(position >= mItemList.size() || position < 0) return PostDetailViewType.UNKNOWN_ITEM.ordinal();

        if(mItemList.get(position) instanceof PostItem){
            // Row 0 takes its type from the post type, so one post item can produce any of six
            // header layouts.
            return getHeaderType().ordinal();
        }else if(mItemList.get(position) instanceof ActionViewItem){
            return PostDetailViewType.ACTION.ordinal();
        }else if(mItemList.get(position) instanceof ClapHeaderItem){
            return PostDetailViewType.CLAP_COUNT.ordinal();
        }else if(mItemList.get(position) instanceof RetalkHeaderItem){
            return PostDetailViewType.RETALK_COUNT.ordinal();
        }else if(mItemList.get(position) instanceof ClapUserListItem){
            return PostDetailViewType.CLAP_USER_LIST.ordinal();
        }else if(mItemList.get(position) instanceof NGGPost){
            // Any NGGPost in the list is a retalk row, because the post itself is represented by
            // the PostItem marker.
            return PostDetailViewType.RETALK_USER.ordinal();
        }else if(mItemList.get(position) instanceof RetalkReadMoreItem){
            return PostDetailViewType.RETALK_READ_MORE.ordinal();
        }else if(mItemList.get(position) instanceof PostCommentHeaderItem){
            return PostDetailViewType.POST_COMMENT_COUNT.ordinal();
        } else if(mItemList.get(position) instanceof PostCommentReadPreviousItem){
            return PostDetailViewType.POST_COMMENT_READ_PREVIOUS.ordinal();
        } else if(mItemList.get(position) instanceof CommentInfo && !((CommentInfo)mItemList.get(position)).delete){
            return PostDetailViewType.POST_COMMENT.ordinal();
        }
        return PostDetailViewType.UNKNOWN_ITEM.ordinal();
    }

    /**
     * ヘッダタイプを取得する.
     * @return ヘッダタイプ
     */
    private PostDetailViewType getHeaderType(){
        // Post types not listed below fall back to the text header.
        PostDetailViewType type = PostDetailViewType.TEXT_HEADER;
        switch (mPost.getPostType()){
            case 1:
            case 10:
                    type = PostDetailViewType.TEXT_HEADER;
                    break;
            case 2:
                    type = PostDetailViewType.STAMP_HEADER;
                    break;
            case 3:
            case 6:
                    type = PostDetailViewType.MEDIA_HEADER;
                    break;
            case 4:
                    type = PostDetailViewType.COMMENT_HEADER;
                    break;
            case 7:
            case 8:
                    type = PostDetailViewType.MULTI_HEADER;
                    break;
            case 9:
                    type = PostDetailViewType.NEWS_HEADER;
                    break;
            default:
                    break;
        }

        return type;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    // アイテムリスト単位のモデル ここから

    private static class PostItem{ // 投稿アイテム
    }

    private static class ActionViewItem{ // アクションアイテム
    }

    private static class ClapHeaderItem{ // クラップヘッダーアイテム
    }

    private static class ClapUserListItem{ // クラップユーザリストアイテム
    }

    private static class RetalkHeaderItem{ // リトークヘッダーアイテム
    }

    private static class RetalkReadMoreItem{ // 再度の投稿の「もっと読み込む」
    }

    private static class PostCommentHeaderItem{ // 返信ヘッダー
    }

    private static class PostCommentReadPreviousItem{ // コメントの「前を読み込む」
    }

    // 　ここまで

    @Override
    public void onClick(View view) {
        // Sends a PostDetailMoreRetalkEvent on the shared bus. This adapter loads no data itself;
        // the next page arrives through setReTalkPosts.
        BusProvider.getInstance().post(new PostDetailMoreRetalkEvent());
    }

    public boolean isPostSection(int pos){
        // True only for row 0, unless the header type also matched some other row.
        return getItemViewType(pos) == getHeaderType().ordinal();
    }

    public boolean isClapSection(int pos){
        // Matches only the clap count header row, not the clap user list row below it.
        return getItemViewType(pos) == PostDetailViewType.CLAP_COUNT.ordinal();
    }

    public boolean isRetalkSection(int pos){
        // Matches each retalk post row but not its header or "read more" row.
        return getItemViewType(pos) == PostDetailViewType.RETALK_USER.ordinal();
    }

    public boolean isPostCommentSection(int pos){
        // Matches comment rows that are not deleted; the "read previous" and header rows do not
        // match.
        return getItemViewType(pos) == PostDetailViewType.POST_COMMENT.ordinal();
    }
}
