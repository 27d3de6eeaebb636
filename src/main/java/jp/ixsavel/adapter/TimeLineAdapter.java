/*
 * Feeds a RecyclerView with a talk's timeline: NGGPost entries and loading placeholders held in
 * one list, followed by a single "next talk" row. It also serves date and unread separator headers
 * to a header decoration. Posts enter through refreshPosts, mergePosts, addPosts or
 * addNewPostsAndRefresh, and each path rebuilds the list in sorted order through a TreeSet.
 * getItemViewType turns each entry into a PostViewType ordinal, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder binds the post. onBindViewHolder also reconciles posts
 * being sent against the sending registry kept by BaseProgressBarActivity. mUnreadPostId is shared
 * between binding and the unread header, and binding can move it forward.
 */
package jp.ixsavel.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.model.view.dto.FooterLoadingDto;
import jp.ixsavel.model.view.dto.HeaderLoadingDto;
import jp.ixsavel.presenters.views.ReTalkView;
import jp.ixsavel.view.activity.BaseProgressBarActivity;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.OpenGraphView;
import jp.ixsavel.view.component.PostDateViewHolder;
import jp.ixsavel.view.component.PostUnreadViewHolder;
import jp.ixsavel.view.component.TimelineHeaderDecoration;
import jp.ixsavel.view.timeline.LoadingViewHolder;
import jp.ixsavel.view.timeline.MediaPostViewHolder;
import jp.ixsavel.view.timeline.MultiPostViewHolder;
import jp.ixsavel.view.timeline.NewsPostViewHolder;
import jp.ixsavel.view.timeline.PostViewHolder;
import jp.ixsavel.view.timeline.PostViewType;
import jp.ixsavel.view.timeline.QuoteCommentViewHolder;
import jp.ixsavel.view.timeline.ReTalkMediaPostViewHolder;
import jp.ixsavel.view.timeline.ReTalkMultiPostViewHolder;
import jp.ixsavel.view.timeline.ReTalkNewsPostViewHolder;
import jp.ixsavel.view.timeline.ReTalkQuoteCommentViewHolder;
import jp.ixsavel.view.timeline.ReTalkTextPostViewHolder;
import jp.ixsavel.view.timeline.StampPostViewHolder;
import jp.ixsavel.view.timeline.SystemMessageViewHolder;
import jp.ixsavel.view.timeline.TextPostViewHolder;
import jp.ixsavel.view.timeline.ToNextViewHolder;

/**
 * Also acts as the click listener for the next-talk row; onBindViewHolder attaches itself to that
 * row's itemView.
 */
public class TimeLineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, TimelineHeaderAdapter<PostDateViewHolder, PostUnreadViewHolder> {
    /**
     * One-shot flag set by refreshPosts. The next bind of the next-talk row clears it, so forcing
     * that row to show applies only once.
     */
    private boolean mNextViewForceShow;


    /**
     * Callback for taps on the next-talk row, forwarded by onClick.
     */
    public interface OnNextClickListener {
        void onClick();
    }


    /**
     * onClick calls this without a null check, so it must be set through setOnNextClickListener
     * before the next-talk row can be tapped.
     */
    private OnNextClickListener mOnNextClickListener;

    private PostViewHolder.PostCallbacks mCallbacks;

    private ReTalkView mReTalkView;

    /**
     * Holds NGGPost and HeaderLoadingDto/FooterLoadingDto objects. sort replaces the list with a
     * new one, so no outside code should keep a reference to it.
     */
    private List<Object> mTimelineEntities = new ArrayList<>();

    private TalkUiSetting mTalkUiSetting;

    private NGGTalk mTalk;

    /**
     * When null, the next-talk position is built as an EmptyViewHolder and is never bound.
     */
    private NGGTalk mNextTalk;

    /**
     * Its header cache is cleared when the data or UI settings change, because header views are
     * built from both.
     */
    private TimelineHeaderDecoration mDecoration;

    /**
     * Returned unchanged as the top margin of the floating header.
     */
    private int mOwnerHeaderHeight = 0;

    /**
     * Starts at -1 until a caller sets it; it is passed through to the decoration as is.
     */
    private float mTopHeaderAlpha = -1f;

    /**
     * Post id that gets the unread separator. It is an int while post ids are long;
     * hasUnreadSeparator compares the two directly.
     */
    private int mUnreadPostId;

    /**
     * nextTalk may be null, which hides the next-talk row. The timeline list starts empty until
     * posts are supplied.
     */
    public TimeLineAdapter(@Nullable NGGTalk nextTalk, PostViewHolder.PostCallbacks callbacks, ReTalkView talkView, NGGTalk talk) {
        mCallbacks = callbacks;
        mReTalkView = talkView;
        mNextTalk = nextTalk;
        mTalk = talk;
    }

    public void setTalk(NGGTalk talk) {
        this.mTalk = talk;
        notifyDataSetChanged();
    }

    /**
     * Date header text colour and unread header background are read from this setting only when
     * those holders are created, so cached headers are cleared to rebuild them with the new
     * colours.
     */
    public void setTalkUiSetting(TalkUiSetting uiSetting) {
        this.mTalkUiSetting = uiSetting;
        if (mDecoration != null) {
            mDecoration.clearHeaderCache();
        }
        notifyDataSetChanged();
    }

    public void setTopHeaderAlpha(float topHeaderAlpha) {
        mTopHeaderAlpha = topHeaderAlpha;
    }

    public void setTimelineDecoration(TimelineHeaderDecoration decoration) {
        this.mDecoration = decoration;
    }

    /**
     * Returns null for indices out of range, including the trailing next-talk position, and for
     * loading placeholders.
     */
    public NGGPost getPost(int position) {
        if(position >= 0 && position < mTimelineEntities.size() ) {
            if(mTimelineEntities.get(position) instanceof NGGPost) {
                return (NGGPost)mTimelineEntities.get(position);
            }
        }

        return null;
    }

    /**
     * Checks whether a post with the same post id lies in the layout manager's visible range. It
     * returns false when nothing is reported visible (-1) or the range goes past getItemCount.
     */
    public boolean isPostVisible(NGGPost post, LinearLayoutManager linearLayoutManager) {
        if(post == null || linearLayoutManager == null) {
            return false;
        }

        int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
        if(firstVisible < 0 || lastVisible >= getItemCount()) {
            return false;
        }

        long postId = post.getPostId();

        // Scans from the bottom of the visible range upward, stopping at the first match by post
        // id.
        for(int i=lastVisible; i>=firstVisible; i--) {
            NGGPost p = getPost(i);
            if(p == null) continue;

            if(p.getPostId() == postId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Any object other than the two loading DTO types is ignored. sort strips these placeholders,
     * so one added here lasts only until the next list change that sorts.
     */
    public void addLoadingItem(int index, Object dto) {
        if(dto instanceof HeaderLoadingDto || dto instanceof FooterLoadingDto) {
            mTimelineEntities.add(index, dto);

            notifyDataSetChanged();
        }
    }

    public void refreshPosts(List<NGGPost> posts, int unreadPostId) {
        refreshPosts(posts, unreadPostId, false);
    }

    /**
     * The force flag is stored even when posts is null or empty. In that case the existing entries
     * and the unread id are left as they were.
     */
    public void refreshPosts(List<NGGPost> posts, int unreadPostId, boolean nextViewForceShow) {
        mNextViewForceShow = nextViewForceShow;

        if(posts == null || posts.size() == 0) {
            return;
        }

        // Replaces all current entries, loading placeholders included, and drops cached headers
        // since dates may change.
        mTimelineEntities.clear();
        if (mDecoration != null) {
            mDecoration.clearHeaderCache();
        }

        mTimelineEntities.addAll(posts);

        mUnreadPostId = unreadPostId;

        mTimelineEntities = sort(mTimelineEntities);

        notifyDataSetChanged();
    }

    /**
     * Keeps existing entries, drops loading placeholders, then appends the new posts. TreeSet
     * keeps the first of any entries whose compareTo gives 0, and here existing instances come
     * first, so an already listed copy wins over an incoming duplicate.
     */
    public void mergePosts(List<NGGPost> posts, int unreadPostId) {
        if(posts == null || posts.size() == 0) {
            return;
        }

        removeItem(HeaderLoadingDto.class);

        removeItem(FooterLoadingDto.class);

        mTimelineEntities.addAll(posts);

        mUnreadPostId = unreadPostId;

        mTimelineEntities = sort(mTimelineEntities);

        notifyDataSetChanged();
    }

    /**
     * Keeps the current unread id.
     */
    public void addPosts(List<NGGPost> posts, boolean top) {
        addPosts(posts, top, mUnreadPostId);
    }

    /**
     * With top, new posts are inserted at index 0 before sorting, so when a duplicate compares
     * equal the incoming instance is kept. Otherwise new posts are appended and the existing
     * instance is kept. The unread id is updated only after the change is notified.
     */
    public void addPosts(List<NGGPost> posts, boolean top, int unreadPostId) {
        if(posts == null || posts.size() == 0) {
            return;
        }

        if(top) {
            mTimelineEntities.addAll(0, posts);

            mTimelineEntities = sort(mTimelineEntities);
            removeItem(HeaderLoadingDto.class);
            mTimelineEntities = sort(mTimelineEntities);

            notifyDataSetChanged();
        }
        else {
            mTimelineEntities.addAll(posts);
            mTimelineEntities = sort(mTimelineEntities);
            removeItem(FooterLoadingDto.class);
            mTimelineEntities = sort(mTimelineEntities);

            notifyDataSetChanged();
        }

        mUnreadPostId = unreadPostId;
    }

    /**
     * Loading DTOs are removed first because every element of the TreeSet must be comparable to
     * the others under NGGPost's natural ordering. removeItem works on the field, which is what
     * every caller passes. Entries that compare equal collapse into one.
     */
    private List<Object> sort(List<Object> timelineEntities) {
        removeItem(HeaderLoadingDto.class);
        removeItem(FooterLoadingDto.class);

        TreeSet<Object> timeLineEntitiesTree = new TreeSet<>(timelineEntities);
        // sort
        timelineEntities = new ArrayList<>(timeLineEntitiesTree);

        return timelineEntities;
    }

    /**
     * Registers the post as sending, drops the footer loader and silently removes any entry with
     * the same local id. It then adds the post and re-sorts, so a resent local post replaces its
     * earlier copy.
     */
    public void addNewPostsAndRefresh(NGGPost post) {
        BaseProgressBarActivity.addSendingPost(post);

        removeItem(FooterLoadingDto.class);
        deletePost(post, false);

        mTimelineEntities.add(post);

        mTimelineEntities = sort(mTimelineEntities);

        notifyDataSetChanged();
    }

    /**
     * Only registers the post as sending; the timeline is not changed.
     */
    public void addSendingPost(NGGPost post) {
        BaseProgressBarActivity.addSendingPost(post);
    }

    public void deletePost(NGGPost post) {
        deletePost(post, true);
    }

    /**
     * Matches by local id, so a post without one cannot be removed here. refresh is false when the
     * caller notifies the adapter itself afterwards.
     */
    private void deletePost(NGGPost post, boolean refresh) {
        if(post == null || post.getLocalId() == null) {
            return;
        }

        Iterator<Object> iterator = mTimelineEntities.iterator();

        String localId = post.getLocalId();
        while(iterator.hasNext()) {
            Object object = iterator.next();
            // Entries with no local id are skipped, since they cannot match.
            if(object != null && object instanceof NGGPost) {
                String postLocalId = ((NGGPost) object).getLocalId();
                if(postLocalId == null) {
                    continue;
                }

                if(localId.equals(postLocalId)) {
                    iterator.remove();
                }
            }
        }

        if(refresh) {
            notifyDataSetChanged();
        }
    }

    /**
     * The map is keyed by post id cast to int. Matching posts are updated in place with the good
     * count, retalk count, delete flag and comment count. A post whose delete flag becomes true is
     * then typed DELETED by getItemViewType and shown empty. recyclerView is only null-checked.
     */
    public void updatePostSummary(Map<Integer, NGGPost> posts, RecyclerView recyclerView) {
        if (posts == null || posts.isEmpty() || recyclerView == null) {
            return;
        }

        for (Object o : mTimelineEntities) {
            if (o instanceof NGGPost) {
                NGGPost post = (NGGPost) o;
                NGGPost updatedPost = posts.get((int) post.getPostId());
                if (updatedPost != null) {
                    post.setGood(updatedPost.fetchGood());
                    post.setRtCount(updatedPost.fetchRtCount());
                    post.setDelete(updatedPost.getDelete());
                    post.setCommentCount(updatedPost.fetchCommentCount());
                }
            }
        }
        notifyDataSetChanged();

    }

    /**
     * Returns the first post that is neither in error nor sending. If every post is in one of
     * those states, the last post seen is returned instead; null only when there is no post at
     * all.
     */
    @Nullable
    public NGGPost getFirstPost() {
        NGGPost post = null;

        for (Object o : mTimelineEntities) {
            if (o instanceof NGGPost) {
                post = (NGGPost)o;
                if(!post.isError() && !post.isSending()) {
                    break;
                }
            }
        }

        return post;
    }

    /**
     * Needs getItemCount of 3 or more, that is at least two entries plus the next-talk row;
     * otherwise it returns null. It scans from the end and falls back to the earliest post seen
     * when all are error or sending.
     */
    public NGGPost getLastPost() {
        if(mTimelineEntities != null && getItemCount() >= 3) {
            NGGPost post = null;

            for(int i=mTimelineEntities.size()-1; i >= 0; --i) {
                if(mTimelineEntities.get(i) instanceof NGGPost) {
                    post = (NGGPost)mTimelineEntities.get(i);
                    if(!post.isError() && !post.isSending()) {
                        break;
                    }
                }
            }

            return post;
        }
        else {
            return null;
        }
    }

    /**
     * Removes every instance of clazz, subclasses included, without notifying the adapter; callers
     * notify afterwards.
     */
    public void removeItem(Class clazz) {
        ListIterator<Object> iterator = mTimelineEntities.listIterator();
        while (iterator.hasNext()) {
            if (clazz.isInstance(iterator.next())) {
                iterator.remove();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        PostViewType postViewType = PostViewType.of(viewType);

        switch (postViewType) {
            case TEXT:
            case RT_COMMENT_POST:
                return new TextPostViewHolder(layoutInflater.inflate(R.layout.item_post_text, parent, false), postViewType, mCallbacks);
            case STAMP:
                return new StampPostViewHolder(layoutInflater.inflate(R.layout.item_post_stamp, parent, false), mCallbacks);
            case PHOTO:
            case VIDEO:
                return new MediaPostViewHolder(layoutInflater.inflate(R.layout.item_post_media, parent, false), postViewType, mCallbacks);
            case COMMENT:
                return new QuoteCommentViewHolder(layoutInflater.inflate(R.layout.item_post_quote_comment, parent, false), mCallbacks);
            case MULTI_PHOTO:
            case MULTI_VIDEO:
                return new MultiPostViewHolder(layoutInflater.inflate(R.layout.item_post_multi, parent, false), postViewType, mCallbacks);
            case NEWS:
                return new NewsPostViewHolder(layoutInflater.inflate(R.layout.item_post_news, parent, false), mCallbacks);
            case RT_TEXT:
                return new ReTalkTextPostViewHolder(layoutInflater.inflate(R.layout.item_post_retalk_text, parent, false), postViewType, mCallbacks);
            case RT_PHOTO:
            case RT_VIDEO:
                return new ReTalkMediaPostViewHolder(layoutInflater.inflate(R.layout.item_post_retalk_media, parent, false), postViewType, mCallbacks);
            case RT_COMMENT:
                return new ReTalkQuoteCommentViewHolder(layoutInflater.inflate(R.layout.item_post_retalk_quote_comment, parent, false), mCallbacks);
            case RT_MULTI_PHOTO:
            case RT_MULTI_VIDEO:
                return new ReTalkMultiPostViewHolder(layoutInflater.inflate(R.layout.item_post_retalk_multi, parent, false), postViewType, mCallbacks);
            case RT_NEWS:
                return new ReTalkNewsPostViewHolder(layoutInflater.inflate(R.layout.item_post_retalk_news, parent, false), mCallbacks);
            case SYS_CLOSE_TALK:
            case SYS_CREATE_TALK:
            case SYS_START_TALK:
            case SYS_TALK_ADD_MEMBER:
            case SYS_TALK_EXIT_MEMBER:
                return new SystemMessageViewHolder(layoutInflater.inflate(R.layout.item_post_system_message, parent, false), postViewType, mCallbacks);
            case LOADING:
                return new LoadingViewHolder(layoutInflater.inflate(R.layout.item_loading_vertical, parent, false), mTalkUiSetting);
            case TO_NEXT_TALK:
                // A blank view is used when there is no next talk. onBindViewHolder returns early
                // for EmptyViewHolder, so it is never cast to ToNextViewHolder.
                if (mNextTalk == null) {
                    return new EmptyViewHolder(new View(parent.getContext()));
                } else {
                    return new ToNextViewHolder(layoutInflater.inflate(R.layout.item_next_talk, parent, false));
                }
            default:
                return new EmptyViewHolder(new View(parent.getContext()));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading and blank holders carry no data. Returning here also covers deleted posts and a
        // next-talk row with no next talk.
        if (holder instanceof LoadingViewHolder || holder instanceof EmptyViewHolder) {
            return;
        }

        // check item position and bind

        if(position >= mTimelineEntities.size()) {
            ToNextViewHolder nextViewHolder = (ToNextViewHolder) holder;
            nextViewHolder.bind(mNextTalk);
            nextViewHolder.itemView.setOnClickListener(this);

            // Shown when forced once or when the adapter already holds the talk's last post.
            // Clearing the flag here makes later binds depend on hasTalkLastPost alone.
            if (mNextViewForceShow || hasTalkLastPost()) {
                mNextViewForceShow = false;
                nextViewHolder.show();
            }
            else {
                nextViewHolder.hide();
            }
            return;
        }

        Object object = mTimelineEntities.get(position);
        // Null or deleted entries are not bound. Loading DTOs were already filtered out through
        // their holder type, so the cast below only sees posts.
        if(object == null || (object instanceof NGGPost && (((NGGPost)object).getDelete() != null) && ((NGGPost)object).getDelete())) {
            return;
        }

        // treatment timeout post
        NGGPost post = (NGGPost) object;
        // A post still flagged as sending with a local id, but no longer in the sending registry,
        // is turned into an error and saved.
        if (post.getLocalId() != null && post.isSending() && !BaseProgressBarActivity.containsPost(post)) {
            post.setError();
            post.safeUpdate();
        }

        // bind
        PostViewHolder postViewHolder = (PostViewHolder) holder;
        // The type comes from the holder, which was created from this position's getItemViewType,
        // not read again from the post.
        final PostViewType type = postViewHolder.getViewType();
        switch (type) {
            case TEXT:
            case RT_COMMENT_POST:
            case STAMP:
            case PHOTO:
            case VIDEO:
            case COMMENT:
            case MULTI_PHOTO:
            case MULTI_VIDEO:
            case NEWS:
            case RT_TEXT:
            case RT_PHOTO:
            case RT_VIDEO:
            case RT_COMMENT:
            case RT_MULTI_PHOTO:
            case RT_MULTI_VIDEO:
            case RT_NEWS:
                // Content posts get the retalk view through initPost before bind, then the post
                // info and UI setting.
                postViewHolder.initPost(post, mReTalkView);
                postViewHolder.bind(post);
                postViewHolder.updatePostInfo(post);
                postViewHolder.setTalkUiSetting(mTalkUiSetting);
                break;
            case SYS_CLOSE_TALK:
            case SYS_CREATE_TALK:
            case SYS_START_TALK:
            case SYS_TALK_ADD_MEMBER:
            case SYS_TALK_EXIT_MEMBER:
                // System messages only need the post and the UI colours.
                postViewHolder.bind(post);
                postViewHolder.setTalkUiSetting(mTalkUiSetting);
                break;
            default:
                break;
        }

        // Read before the unread id can change below, so the check uses the value in force when
        // this bind started.
        boolean isUnread = hasUnreadSeparator(mUnreadPostId, position);
        // A post already sent but still registered is removed from the registry. If it is not
        // itself the unread marker, the marker moves past it so the user's own post does not count
        // as unread. Example: marker 50, own post id 52 → marker becomes 53. Own post id 50 with
        // marker 50 → unchanged.
        if (!post.isSending() && post.getLocalId() != null && BaseProgressBarActivity.containsPost(post)) {
            BaseProgressBarActivity.removeSendingPost(post);
            if (post.getPostId() >= mUnreadPostId && !isUnread) {
                mUnreadPostId = (int)post.getPostId() + 1;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the trailing next-talk row, counted even when the list is empty.
        return mTimelineEntities.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The value from super is discarded.
        super.getItemViewType(position);

        PostViewType viewType;

        // With no entries, position 0 (the only one) gets -1, not TO_NEXT_TALK.
        if(mTimelineEntities.size() == 0) {
            return -1;
        }
        else if(position >= mTimelineEntities.size()) {
            viewType = PostViewType.TO_NEXT_TALK;
            return viewType.ordinal();
        }

        Object object = mTimelineEntities.get(position);

        if(object instanceof HeaderLoadingDto || object instanceof FooterLoadingDto) {
            viewType = PostViewType.LOADING;
        }
        else {
            // TEXT is the fallback for post type codes not listed in the switch.
            viewType = PostViewType.TEXT;

            NGGPost post = (NGGPost)object;
            // Deleted posts take priority over every post type.
            if (post.getDelete() != null && post.getDelete()) {
                viewType = PostViewType.DELETED;
                return viewType.ordinal();
            }
            switch (post.getPostType()) {
                case 1: viewType = PostViewType.TEXT; break;
                case 2: viewType = PostViewType.STAMP; break;
                case 3: viewType = PostViewType.PHOTO; break;
                // Code 5 is resolved from its root post's type by getReTalkSourcePostType.
                case 5: viewType = getReTalkSourcePostType(post); break;
                case 4: viewType = PostViewType.COMMENT; break;
                case 6: viewType = PostViewType.VIDEO; break;
                case 7: viewType = PostViewType.MULTI_PHOTO; break;
                case 8: viewType = PostViewType.MULTI_VIDEO; break;
                case 9: viewType = PostViewType.NEWS; break;
                case 10: viewType = PostViewType.RT_COMMENT_POST; break;
                case 100: viewType = PostViewType.SYS_CREATE_TALK; break;
                case 101: viewType = PostViewType.SYS_TALK_ADD_MEMBER; break;
                case 102: viewType = PostViewType.SYS_TALK_EXIT_MEMBER; break;
                case 103: viewType = PostViewType.SYS_CLOSE_TALK; break;
                case 104: viewType = PostViewType.SYS_START_TALK; break;
            }
        }

        return viewType.ordinal();
    }

    /**
     * Posts from the same day share a header id. A non-post position borrows the next post's day
     * through getValidPost. Sending, error or deleted posts, or no post at all, give
     * Long.MAX_VALUE.
     */
    @Override
    public long getHeaderId(int position) {
        NGGPost post = getValidPost(position);
        if (post != null && post.getYearMonthDay() > 0) {
            return post.getYearMonthDay();
        }
        else {
            return Long.MAX_VALUE;
        }
    }

    @Override
    public PostDateViewHolder onCreateFloatingDateHeaderViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new PostDateViewHolder(layoutInflater.inflate(R.layout.view_date_separator, parent, false), true);
    }

    @Override
    public PostDateViewHolder onCreateDateHeaderViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        PostDateViewHolder holder = new PostDateViewHolder(layoutInflater.inflate(R.layout.view_date_separator, parent, false), false);

        // The text colour is applied only when the whole theme chain down to rgbaApp1 is present.
        if (mTalkUiSetting != null && mTalkUiSetting.getTheme() != null && mTalkUiSetting.getTheme().rgbaApp1 != null) {
            holder.setTextColor(mTalkUiSetting.getTheme().rgbaApp1.getColor());
        }

        return holder;
    }

    @Override
    public void onBindDateHeaderViewHolder(PostDateViewHolder holder, int position) {
        NGGPost post = getValidPost(position);
        if (post != null) {
            holder.setDate(post.getTime());
        }
    }

    @Override
    public PostUnreadViewHolder onCreateUnreadHeaderViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final PostUnreadViewHolder holder = new PostUnreadViewHolder(layoutInflater.inflate(R.layout.view_unread_separator, parent, false));

        // Without a colour setting the layout's own background stays.
        if (mTalkUiSetting != null && mTalkUiSetting.color != null) {
            holder.setBackgroundColor(mTalkUiSetting.color.rgba.getColor());
        }

        return holder;
    }

    @Override
    public boolean hasUnreadHeaderViewHolder(int position) {
        return hasUnreadSeparator(mUnreadPostId, position);
    }

    @Override
    public int getTopHeaderTopMargin() {
        return mOwnerHeaderHeight;
    }

    @Override
    public float getTopHeaderAlpha() {
        return mTopHeaderAlpha;
    }

    public void setOwnerHeaderHeight(int headerHeight) {
        this.mOwnerHeaderHeight = headerHeight;
    }

    /**
     * False only when the talk reports a last post id greater than the newest settled post loaded.
     * Example: talk last id 120, loaded last 118 → false, and the next-talk row stays hidden. A
     * missing talk, post or id counts as true.
     */
    private boolean hasTalkLastPost() {
        if (mTalk != null){
            NGGPost lastPost = getLastPost();
            if (lastPost != null && mTalk.getLastPostId() != null && mTalk.getLastPostId() > lastPost.getPostId()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A non-post position falls back to the nearest later non-deleted post. A post that is
     * deleted, in error or sending yields null rather than a fallback.
     */
    private NGGPost getValidPost(int position) {
        NGGPost post = getPost(position);
        if (post == null) {
            post =  getNextPost(position);
        }

        if (post != null && !post.isDeleted() && !post.isError() && !post.isSending()) {
            return post;
        }
        else {
            return null;
        }
    }

    /**
     * A missing root post and root types with no case here (stamp code 2, for example) all map to
     * RT_TEXT.
     */
    private PostViewType getReTalkSourcePostType(NGGPost post) {
        if (post.getRootPost() == null) {
            return PostViewType.RT_TEXT;
        }

        PostViewType postViewType = PostViewType.RT_TEXT;
        switch (post.getRootPost().getPostType()) {
            case 1: postViewType = PostViewType.RT_TEXT; break;
            case 3: postViewType = PostViewType.RT_PHOTO; break;
            case 6: postViewType = PostViewType.RT_VIDEO; break;
            case 7: postViewType = PostViewType.RT_MULTI_PHOTO; break;
            case 8: postViewType = PostViewType.RT_MULTI_VIDEO; break;
            case 9: postViewType = PostViewType.RT_NEWS; break;
            case 4: postViewType = PostViewType.RT_COMMENT; break;
            case 10: postViewType = PostViewType.RT_COMMENT_POST; break;
        }

        return postViewType;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Open Graph data loads when a holder comes on screen and is cleared when it leaves.
        if (holder instanceof OpenGraphView.OGViewHolder) {
            ((OpenGraphView.OGViewHolder)holder).loadOpenGraphData();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof OpenGraphView.OGViewHolder) {
            ((OpenGraphView.OGViewHolder)holder).clear();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the next-talk row registers this listener.
        mOnNextClickListener.onClick();
    }

    public void setOnNextClickListener(OnNextClickListener onNextClickListener) {
        this.mOnNextClickListener = onNextClickListener;
    }

    /**
     * Post id 1 never gets the separator. Sending, error and deleted posts are excluded too, so
     * the marker shows only on a settled post whose id equals unreadPostId.
     */
    private boolean hasUnreadSeparator(int unreadPostId, int position) {
        NGGPost post = getPost(position);
        return post != null && !post.isSending() && !post.isError() && post.getPostId() != 1 && !post.isDeleted()
                && (unreadPostId == post.getPostId());
    }

    /**
     * Walks backwards from position - 1, skipping deleted posts and loading DTOs. It returns null
     * when position is 0 or beyond the list.
     */
    private NGGPost getPreviousPost(int position) {
        if(position-1 >= 0 && position-1 < mTimelineEntities.size()) {

            for(int i=position-1; i >= 0; --i) {

                if(mTimelineEntities.get(i) instanceof NGGPost)
                {
                    NGGPost post = (NGGPost)mTimelineEntities.get(i);
                    if(post.isDeleted()) {
                        continue;
                    } else {
                        return post;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Walks forward from position + 1, skipping deleted posts and loading DTOs. It returns null at
     * the last entry or past the end.
     */
    private NGGPost getNextPost(int position) {
        if(position+1 >= 0 && position+1 < mTimelineEntities.size()) {

            for(int i=position+1; i < mTimelineEntities.size(); ++i) {

                if(mTimelineEntities.get(i) instanceof NGGPost)
                {
                    NGGPost post = (NGGPost)mTimelineEntities.get(i);
                    if(post.isDeleted()) {
                        continue;
                    } else {
                        return post;
                    }
                }
            }
        }

        return null;
    }

    public void scrollToTop(RecyclerView recyclerView) {
        scrollToTop(recyclerView, false);
    }

    public void scrollToTop(RecyclerView recyclerView, boolean isAnimate) {
        // getItemCount is always at least 1 because of the next-talk row, so position 0 is always
        // valid.
        if (getItemCount() > 0) {
            if (isAnimate) {
                recyclerView.smoothScrollToPosition(0);
            }
            else {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    public void scrollToBottom(RecyclerView recyclerView) {
        scrollToBottom(recyclerView, false);
    }

    public void scrollToBottom(RecyclerView recyclerView, boolean isAnimate) {
        if (getItemCount() > 0) {
            if (isAnimate) {
                // The last adapter position is the next-talk row, not the newest post.
                recyclerView.smoothScrollToPosition(getItemCount() - 1);
            }
            else {
                recyclerView.scrollToPosition(getItemCount() - 1);
            }
        }
    }

    public void scrollToPost(int postSerialId, RecyclerView recyclerView) {
        scrollToPost(postSerialId, recyclerView, 0);
    }

    /**
     * index counts every entry, loaders included, so it equals the adapter position. Only the
     * first post with a matching id is used. A non-zero offset is applied only with a
     * LinearLayoutManager. Ids of 0 or less are ignored.
     */
    public void scrollToPost(int postSerialId, RecyclerView recyclerView, int translationY) {
        if (recyclerView == null || postSerialId <= 0) {
            return;
        }

        int index = 0;
        for (Object obj : mTimelineEntities) {
            if (obj instanceof NGGPost) {
                NGGPost post = (NGGPost)obj;
                if (post.getPostId() == postSerialId) {
                    if (recyclerView.getLayoutManager() instanceof  LinearLayoutManager && translationY != 0) {
                        ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(index, translationY);
                    }
                    else {
                        recyclerView.getLayoutManager().scrollToPosition(index);
                    }
                    return;
                }
            }
            ++index;
        }
    }

    /**
     * True only for a position at or past the end of a non-empty list, and only when a next talk
     * exists.
     */
    public boolean isNextView(int position) {
        return getItemViewType(position) == PostViewType.TO_NEXT_TALK.ordinal() && mNextTalk != null;
    }
}
