/*
 * Shows stamp images from the app's assets in a RecyclerView and publishes an event when one is
 * tapped. setStampIds replaces the asset paths. Each holder remembers the path it was last bound
 * to. On a click, the holder adds that path to the stamp history, splits it into pack and stamp
 * ids through StampHelper, and posts a ClickStampEvent on the shared event bus.
 */
package jp.ixsavel.view.component.keyboard;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.helpers.StampHelper;
import jp.ixsavel.reset.model.event.ClickStampEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;

public class StampAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<String> mPathList = new ArrayList<>();

    public void setStampIds(final List<String> stampIds) {
        mPathList.clear();
        mPathList.addAll(stampIds);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new StampViewHolder(inflater.inflate(R.layout.item_stamp, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof StampViewHolder)) {
            return;
        }
        final StampViewHolder h = (StampViewHolder) holder;
        h.bind(mPathList.get(position));
    }


    @Override
    public int getItemCount() {
        return mPathList.size();
    }

    private class StampViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set only by bind, and read by the click handler. A holder bound to an empty path keeps
         * whatever path it had before, or null if it was never bound.
         */
        private String mPath;
        private SimpleDraweeView mStamp;

        public StampViewHolder(View itemView) {
            super(itemView);
            mStamp = (SimpleDraweeView) itemView.findViewById(R.id.stamp);
            mStamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    StampHelper.addStampHistory(mPath);
                    // Both ids are parsed as decimal ints, and parseInt throws
                    // NumberFormatException if the returned text is not a number.
                    int packId = Integer.parseInt(StampHelper.getPackId(mPath));
                    int stampOrEmojiId = Integer.parseInt(StampHelper.getStampOrEmojiId(mPath));
                    BusProvider.getInstance().post(new ClickStampEvent(packId, stampOrEmojiId));
                }
            });
        }

        public void bind(final String path) {
            if (TextUtils.isEmpty(path)) {
                return;
            }
            mPath = path;
            mStamp.setImageURI(Uri.parse("asset:///" + path));
        }
    }
}
