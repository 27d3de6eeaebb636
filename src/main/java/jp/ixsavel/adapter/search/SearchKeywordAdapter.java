/*
 * Builds a flat RecyclerView row list from two string lists, pickup words and search history, each
 * preceded by a header row only when that list is non-empty. setPickupWord and setHistory replace
 * a source list and then rebuild mItems, which getItemViewType, onBindViewHolder and getItemCount
 * all read; the marker classes at the bottom tell each row's kind. Header titles are held in
 * fields and handed to SimpleHeaderViewHolder when a holder is created, so a holder made earlier
 * keeps the title it was given.
 */
package jp.ixsavel.adapter.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.search.PickupWordViewHolder;
import jp.ixsavel.view.search.SearchHistoryViewHolder;
import jp.ixsavel.view.search.SimpleHeaderViewHolder;

/**
 * 検索キーワードのAdapter. ピックアップワードと検索履歴をヘッダ付きで出します.
 */
public class SearchKeywordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<String> mPickupWords = new ArrayList<>();
    private final List<String> mHistories = new ArrayList<>();
    /**
     * Display rows in order: optional PickupWordHeader, PickupWord rows, optional
     * SearchHistoryHeader, SearchHistory rows; adapter positions are indexes into this list.
     */
    private final List<Object> mItems = new ArrayList<>();

    private String mPickupWordTitle;
    private String mSearchHistoryTitle;

    /**
     * View type codes returned by getItemViewType; -1 marks any other row and falls through to an
     * EmptyViewHolder in onCreateViewHolder.
     */
    private static final int PICKUP_WORD_HEADER = 0;
    private static final int PICKUP_WORD = 1;
    private static final int SEARCH_HISTORY_HEADER = 2;
    private static final int SEARCH_HISTORY = 3;

    public void setPickupWord(List<String> pickupWords, String title) {
        mPickupWordTitle = title;
        mPickupWords.clear();
        mPickupWords.addAll(pickupWords);
        setItems();
    }

    public void setHistory(List<String> histories) {
        mHistories.clear();
        mHistories.addAll(histories);
        setItems();
    }

    /**
     * Only stores the title, with no rebuild or notify, so it reaches the header only when that
     * header's holder is next created.
     */
    public void setSearchHistoryTitle(String title) {
        mSearchHistoryTitle = title;
    }

    /**
     * Finds the first SearchHistory row whose text equals history, removes that row with an
     * item-removed notification, then removes the matching entry from mHistories. A removeIndex of
     * 0 after the loop means no match, since a history row is always preceded by at least the
     * history header.
     */
    public void removeHistory(String history) {
        int removeIndex = 0;
        for(int i=0;i<mItems.size();i++) {
            if(mItems.get(i) instanceof SearchHistory) {
                SearchHistory searchHistory = (SearchHistory) mItems.get(i);
                if(searchHistory.history.equals(history)) {
                    removeIndex = i;
                    break;
                }
            }
        }
        if (removeIndex <= 0) {
            return;
        }
        mItems.remove(removeIndex);
        notifyItemRemoved(removeIndex);

        // Turns the position in the displayed rows into an index in mHistories by subtracting the
        // rows before the first history: the pickup header and words, if any, and the history header.
        int historyIndex = removeIndex - (mPickupWords.isEmpty() ? 1 : mPickupWords.size() + 2);

        // For example, with three pickup words the history rows start at position 5 (header, three
        // words, history header), so removing the row at position 6 gives historyIndex 1.
        if (historyIndex >= mHistories.size()) {
            return;
        }
        mHistories.remove(historyIndex);
    }

    /**
     * ピックアップワードと検索履歴から表示用のリストを作り直します.
     */
    private void setItems() {
        // Rebuilds from scratch on every setter call and notifies a full data change; two pickup
        // words and one history give five rows: header, word, word, history header, history.
        mItems.clear();
        if (mPickupWords.size() > 0) {
            mItems.add(0, new PickupWordHeader());
            for (String pickupWord: mPickupWords) {
                mItems.add(new PickupWord(pickupWord));
            }
        }
        if (mHistories.size() > 0) {
            mItems.add(new SearchHistoryHeader());
            for(String history: mHistories) {
                mItems.add(new SearchHistory(history));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;
        if (viewType == PICKUP_WORD_HEADER) {
            holder = new SimpleHeaderViewHolder(inflater.inflate(R.layout.item_search_section, parent, false),
                    mPickupWordTitle);
        } else if (viewType == PICKUP_WORD) {
            holder = new PickupWordViewHolder(inflater.inflate(R.layout.item_pickup_word, parent, false));
        } else if (viewType == SEARCH_HISTORY_HEADER) {
            holder = new SimpleHeaderViewHolder(inflater.inflate(R.layout.item_search_section, parent, false),
                    mSearchHistoryTitle);
        } else if (viewType == SEARCH_HISTORY) {
            holder = new SearchHistoryViewHolder(inflater.inflate(R.layout.item_search_history, parent, false));
        } else if (holder == null) {
            holder = new EmptyViewHolder(new View(parent.getContext()));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Headers bind nothing here because their title was supplied at creation; the instanceof
        // checks keep a holder of another type, such as the EmptyViewHolder made for -1, from
        // being cast.
        if (viewType == PICKUP_WORD && holder instanceof PickupWordViewHolder) {
            PickupWordViewHolder viewHolder = (PickupWordViewHolder) holder;
            PickupWord pickupWord = (PickupWord) mItems.get(position);
            viewHolder.bind(pickupWord.word);
        } else if (viewType == SEARCH_HISTORY && holder instanceof SearchHistoryViewHolder) {
            SearchHistoryViewHolder viewHolder = (SearchHistoryViewHolder) holder;
            SearchHistory searchHistory = (SearchHistory) mItems.get(position);
            viewHolder.bind(searchHistory.history);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1 for negative positions; otherwise the row's marker class selects the type
        // code.
        if(position < 0 || mItems.size() < position) {
            return -1;
        }
        Object item = mItems.get(position);
        if(item instanceof PickupWordHeader) {
            return PICKUP_WORD_HEADER;
        } else if(item instanceof PickupWord) {
            return PICKUP_WORD;
        } else if(item instanceof SearchHistoryHeader) {
            return SEARCH_HISTORY_HEADER;
        } else if(item instanceof SearchHistory) {
            return SEARCH_HISTORY;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /* private class */
    private class PickupWordHeader {

    }

    private class PickupWord {
        final String word;

        private PickupWord(String word) {
            this.word = word;
        }
    }

    private class SearchHistoryHeader {

    }

    private class SearchHistory {
        final String history;

        private SearchHistory(String history) {
            this.history = history;
        }
    }
}
