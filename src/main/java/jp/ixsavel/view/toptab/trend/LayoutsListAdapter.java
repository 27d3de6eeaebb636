/*
 * Adapter for a trend list that keeps mixed item objects in one list and picks a row layout by
 * each item's class. getItemViewType maps an item to a TrendModuleType ordinal, onCreateViewHolder
 * turns that ordinal back into a holder, and onBindViewHolder casts the item to the type that
 * holder expects. Hashtag strings go in at the front, other items are appended after loading
 * placeholders are dropped, and each change refreshes the whole list.
 */
package jp.ixsavel.view.toptab.trend;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.model.view.dto.EmptyDto;
import jp.ixsavel.model.view.dto.HotRTPostDto;
import jp.ixsavel.model.view.dto.LoadingDto;
import jp.ixsavel.model.view.dto.NewsDto;
import jp.ixsavel.model.view.dto.OrderedTalkDto;
import jp.ixsavel.model.view.dto.SectionHeaderDto;
import jp.ixsavel.model.view.dto.TalkDto;
import jp.ixsavel.model.view.dto.TopRankingTalkDto;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.LoadingViewHolder;

public class LayoutsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds items of several DTO types plus plain strings for hashtags; an index here is the
     * adapter position.
     */
    private List<Object> mList = new ArrayList<>();

    /**
     * Inserts a header at index 0 and the tags at 1 to n, ahead of what is already there: with [A]
     * and tags x, y the list becomes [header, x, y, A]. A second call puts another header and tag
     * set in front.
     */
    public void setHashTag(List<String> hashTagList) {
        mList.add(0, new SectionHeaderDto("人気のハッシュタグ"));
        for (int i = 0 ; i < hashTagList.size(); i++){
            String hashTag = hashTagList.get(i);
            mList.add(i + 1, hashTag);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (TrendModuleType.of(viewType)) {
            case LOADING:
                return new LoadingViewHolder(inflater.inflate(R.layout.item_loading_vertical, parent, false));
            case SECTION_HEADER:
                return new TrendSectionViewHolder(inflater.inflate(R.layout.item_trend_section_header, parent, false));
            case HASH_TAG:
                return new TrendHashTagViewHolder(inflater.inflate(R.layout.item_trend_hash_tag, parent, false));
            case ORDERED_TALK:
            // Ordered and plain talks share one holder and layout, bound from different DTO types.
            case TALK:
                return new TrendTalkViewHolder(inflater.inflate(R.layout.item_trend_talk, parent, false));
            case NEWS:
                return new TrendNewsViewHolder(inflater.inflate(R.layout.item_trend_news, parent, false));
            case HOT_RT_POST:
                return new TrendHotRTPostViewHolder(inflater.inflate(R.layout.item_trend_hot_rt_post, parent, false));
            case TOP_RANKING_TALK:
                return new TrendTopRankingTalkViewHolder(inflater.inflate(R.layout.item_trend_ranking_view, parent, false));
            // EMPTY and any type without its own case fall here.
            default:
                return new EmptyViewHolder(inflater.inflate(R.layout.item_empty, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Object item = mList.get(position);

        // LOADING and EMPTY rows have no case, so their holders are left unbound.
        switch (TrendModuleType.of(getItemViewType(position))) {
            case SECTION_HEADER:
                ((TrendSectionViewHolder) holder).bind((SectionHeaderDto) item);
                break;
            case ORDERED_TALK:
                ((TrendTalkViewHolder) holder).bind((OrderedTalkDto) item);
                break;
            case TALK:
                ((TrendTalkViewHolder) holder).bind((TalkDto) item);
                break;
            case NEWS:
                ((TrendNewsViewHolder) holder).bind((NewsDto) item);
                break;
            case HOT_RT_POST:
                ((TrendHotRTPostViewHolder) holder).bind((HotRTPostDto) item);
                break;
            case TOP_RANKING_TALK:
                ((TrendTopRankingTalkViewHolder) holder).bind((TopRankingTalkDto) item);
                break;
            case HASH_TAG:
                ((TrendHashTagViewHolder) holder).bind((String)item);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = mList.get(position);

        // The first matching check wins, so an item that is both an OrderedTalkDto and a TalkDto
        // is typed ORDERED_TALK; anything unmatched becomes EMPTY.
        if (item instanceof EmptyDto) {
            return TrendModuleType.EMPTY.ordinal();
        } else if (item instanceof LoadingDto) {
            return TrendModuleType.LOADING.ordinal();
        } else if (item instanceof SectionHeaderDto) {
            return TrendModuleType.SECTION_HEADER.ordinal();
        } else if (item instanceof OrderedTalkDto){
            return TrendModuleType.ORDERED_TALK.ordinal();
        } else if (item instanceof TalkDto) {
            return TrendModuleType.TALK.ordinal();
        } else if (item instanceof NewsDto) {
            return TrendModuleType.NEWS.ordinal();
        } else if (item instanceof HotRTPostDto) {
            return TrendModuleType.HOT_RT_POST.ordinal();
        } else if (item instanceof TopRankingTalkDto) {
            return TrendModuleType.TOP_RANKING_TALK.ordinal();
        } else if (item instanceof String) {
            return TrendModuleType.HASH_TAG.ordinal();
        }

        return TrendModuleType.EMPTY.ordinal();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Returns null instead of throwing for a position outside the list.
     */
    public Object getItem(int position) {
        if (position >= 0 && position < mList.size()) {
            return mList.get(position);
        }
        return null;
    }

    /**
     * Removes all items, the hashtags and their header included.
     */
    public void clearItems() {
        mList.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<Object> items) {
        // Every LoadingDto is dropped first, so a loading row is replaced by the new page rather
        // than left in the middle of it.
        removeLoadingItem();
        mList.addAll(items);
        notifyDataSetChanged();
    }

    private void removeLoadingItem() {
        // The iterator's own remove lets items be deleted while walking the list.
        Iterator iterator = mList.iterator();
        while(iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof LoadingDto) {
                iterator.remove();
            }
        }
    }
}
