package jp.ixsavel.view.search;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.event.PickupWordClickedEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;

/**
 * Posts the tapped word on the event bus rather than handling the search itself.
 */
public class PickupWordViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    public PickupWordViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        // The word view shares the listener with the row, so onClick reads the word from the
        // word view whichever of the two was tapped.
        itemView.findViewById(R.id.pickup_word).setOnClickListener(this);
    }

    public void bind(String word) {
        // An empty word leaves the previous text in place on a recycled holder.
        if(TextUtils.isEmpty(word))
            return;

        TextView tv = (TextView) itemView.findViewById(R.id.pickup_word);
        tv.setText(word);

    }

    @Override
    public void onClick(View view) {
        // A tap on the row itself passes the row view, so the word is read from the TextView.
        String pickupWord = ((TextView) itemView.findViewById(R.id.pickup_word)).getText().toString();
        BusProvider.getInstance().post(
                new PickupWordClickedEvent(pickupWord));
    }
}
