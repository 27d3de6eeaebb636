/*
 * Shows the lines of the emoticon.txt asset as clickable cells, one per line with no decoding. A
 * tap posts a ClickEmoticonEvent with that text on the shared bus.
 */
package jp.ixsavel.view.component.keyboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.event.ClickEmoticonEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AssetsFileReader;

/**
 * Emoticon adapter.
 */
public class EmoticonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<String> mEmoticonList = new ArrayList<>();

    public EmoticonAdapter(Context context) {
        try {
            // Read as UTF-16; an IOException leaves the list empty, so getItemCount returns 0.
            mEmoticonList.addAll(AssetsFileReader.readAsStringList(context, "emoticon.txt", "UTF-16"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new EmoticonViewHolder(inflater.inflate(R.layout.item_emoticon, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EmoticonViewHolder) {
            ((EmoticonViewHolder) holder).bind(mEmoticonList.get(position));
        }

    }

    @Override
    public int getItemCount() {
        return mEmoticonList.size();
    }

    public class EmoticonViewHolder extends RecyclerView.ViewHolder {
        private TextView mEmoticon;

        public EmoticonViewHolder(View itemView) {
            super(itemView);
            this.mEmoticon = (TextView) itemView.findViewById(R.id.emoticon);
        }

        /**
         * The listener is set again on each bind so a recycled holder posts its current text.
         */
        public void bind(final String emoticon) {
            mEmoticon.setText(emoticon);
            mEmoticon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusProvider.getInstance().post(new ClickEmoticonEvent(emoticon));
                }
            });
        }
    }
}
