/*
 * Row holder for one saved search word. bind shows the word, and taps post events to the shared
 * event bus: a tap on the word posts a click event, and a tap on the remove button posts a removal
 * event for the same word.
 */
package jp.ixsavel.view.search;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.event.SearchHistoryClickedEvent;
import jp.ixsavel.reset.model.event.SearchHistoryRemoveEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;

public class SearchHistoryViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    private TextView mHistoryWord;
    private ImageButton mRemoveButton;

    public SearchHistoryViewHolder(View itemView) {
        super(itemView);
        // The row is registered as well, but onClick only acts for the word view and the remove
        // button, so a tap anywhere else on the row posts nothing.
        itemView.setOnClickListener(this);
        mHistoryWord = (TextView) itemView.findViewById(R.id.history_word);
        mHistoryWord.setOnClickListener(this);
        mRemoveButton = (ImageButton) itemView.findViewById(R.id.remove_button);
        mRemoveButton.setOnClickListener(this);
    }

    public void bind(String word) {
        // An empty or null word returns before setText, so a recycled row keeps showing the
        // earlier word.
        if(TextUtils.isEmpty(word))
            return;

        TextView tv = (TextView) itemView.findViewById(R.id.history_word);
        tv.setText(word);
    }

    @Override
    public void onClick(View view) {
        // The word is read back from the view instead of being stored, so both events carry
        // whatever bind last displayed.
        String historyWord = mHistoryWord.getText().toString();

        if(view == mHistoryWord) {
            BusProvider.getInstance().post(
                    new SearchHistoryClickedEvent(historyWord));
        } else if(view == mRemoveButton) {
            BusProvider.getInstance().post(
                    new SearchHistoryRemoveEvent(historyWord));
        }
    }
}
