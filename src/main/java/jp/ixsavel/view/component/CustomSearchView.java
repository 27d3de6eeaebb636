/*
 * Wraps the support SearchView as an always-expanded search box whose submitted queries are saved
 * to the talk search recent-suggestions provider and whose saved history is read back into a
 * SearchKeywordAdapter. Submits, focus changes and every text edit are forwarded to one
 * OnSearchEventListener, which most handlers call without a null check, so setListener has to be
 * called before the view can take focus or receive text. History is reloaded when an adapter is
 * attached and whenever the field gains focus, and removeHistory deletes one entry from both the
 * provider and the adapter.
 */
package jp.ixsavel.view.component;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.search.SearchKeywordAdapter;
import jp.ixsavel.content.provider.TalkSearchSuggestionProvider;

public class CustomSearchView extends SearchView {
    private static final String URI_CONTENT = "content://";
    private SearchAutoComplete mSearchComplete;
    private OnSearchEventListener mListener;
    private SearchKeywordAdapter mKeywordAdapter;

    /**
     * Callbacks for the host screen: onSearchTextRemoved fires each time the field becomes empty,
     * and afterTextChanged receives the full field text after every edit, including programmatic
     * ones such as clearText.
     */
    public interface OnSearchEventListener {
        void onSearchTextSubmit(String text);
        void onSearchTextRemoved();
        void onFocus();
        void onFocusClear();
        void afterTextChanged(String query);
    }

    public CustomSearchView(Context context) {
        this(context, null);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews();
    }


    /**
     * Attaching an adapter loads history at once, because the load run from the constructor
     * returned early while no adapter was set.
     */
    public void setKeyWordAdapter(SearchKeywordAdapter suggestAdapter) {
        mKeywordAdapter = suggestAdapter;
        setRecentSuggestAdapter();
    }

    private void initializeViews() {
        setIconifiedByDefault(false);
        setIconified(false);
        setRecentSuggestAdapter();
        setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus the listener is told first and the history is then reloaded, so queries
                // saved since the last load appear; on blur the soft keyboard is hidden before the
                // listener is told.
                if (hasFocus) {
                    mListener.onFocus();
                    setRecentSuggestAdapter();
                } else {
                    setImeVisibility(false);
                    mListener.onFocusClear();
                }
            }
        });
        setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting stores the query as a recent suggestion, forwards it, then drops
                // focus and hides the keyboard through the overridden clearFocus.
                saveRecentQuery(query);
                onSearchTextSubmit(query);
                clearFocus();
                mSearchComplete.clearFocus();
                // Returning false leaves SearchView's own submit handling in place after these
                // steps.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // search_src_text is the inner editable field of the support SearchView; the text watcher,
        // getSearchedText and clearText all work on it.
        mSearchComplete = (SearchAutoComplete) findViewById(R.id.search_src_text);
        mSearchComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A length below 1 means the last character was deleted or the text was cleared;
                // for example clearText triggers onSearchTextRemoved and then afterTextChanged
                // with an empty string.
                if (s.length() < 1) {
                    mListener.onSearchTextRemoved();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mListener.afterTextChanged(editable.toString());
            }
        });
    }

    @Override
    public void setQueryHint(CharSequence hint) {
        // Applies the text_black color and the dp16 dimension, read in pixels, to the inner field
        // each time a hint is set, then sets the hint itself.
        TextView searchText = (TextView) this.findViewById(R.id.search_src_text);
        if (searchText != null) {
            searchText.setTextColor(ContextCompat.getColor(getContext(),R.color.text_black));
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dp16));
        }
        super.setQueryHint(hint);
    }

    public String getSearchedText() {
        if (mSearchComplete == null) {
            return "";
        }
        return TextUtils.isEmpty(mSearchComplete.getText().toString()) ? "" : mSearchComplete.getText().toString();
    }

    public void clearText() {
        if (mSearchComplete == null) {
            return;
        }
        mSearchComplete.setText("");
    }

    public void setListener(OnSearchEventListener listener) {
        mListener = listener;
    }

    private void onSearchTextSubmit(String keyword) {
        if (mListener != null) {
            mListener.onSearchTextSubmit(keyword);
            mSearchComplete.clearFocus();
        }
    }

    @Override
    public void clearFocus() {
        mSearchComplete.clearFocus();
        setImeVisibility(false);
    }

    public void setImeVisibility(final boolean visible) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            imm.showSoftInput(this, 0);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    private void saveRecentQuery(String keyword) {
        SearchRecentSuggestions mSearchKeywords = new SearchRecentSuggestions(
                getContext(), "jp.ixsavel.content.provider.talk.search", TalkSearchSuggestionProvider.MODE);
        mSearchKeywords.saveRecentQuery(keyword, null);
    }

    public void removeHistory(String text) {
        // Deletes every provider row whose display1 column equals the given text, then removes the
        // same text from the adapter so the list updates without a reload; the adapter must
        // already be set.
        getContext().getContentResolver().delete(Uri.parse("content://jp.ixsavel.content.provider.talk.search/suggestions"),
                "display1=?", new String[]{text});
        mKeywordAdapter.removeHistory(text);
    }

    private void setRecentSuggestAdapter() {
        if (mKeywordAdapter == null) {
            return;
        }
        ContentResolver cr = getContext().getContentResolver();
        String uriString = URI_CONTENT + "jp.ixsavel.content.provider.talk.search/search_suggest_query";
        Uri uri = Uri.parse(uriString);
        List<String> list = new ArrayList<>();
        // Reads the search_suggest_query path of the same authority the queries are saved to,
        // passing selection " ?", argument "_" and sort "DESC" to the provider as given.
        Cursor cursor = cr.query(uri, null, " ?", new String[]{"_"}, "DESC");

        if (cursor != null) {
            int columnTextIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            int count = cursor.getCount();
            // Each pass reads the text-1 column of the current row and advances, so the list keeps
            // the cursor's row order.
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                if (cursor.getColumnCount() > columnTextIndex) {
                    list.add(cursor.getString(columnTextIndex));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // A null cursor leaves the list empty, so the adapter's history is cleared rather than
        // kept.
        mKeywordAdapter.setHistory(list);
    }
}
