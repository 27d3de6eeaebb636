/*
 * Renders a horizontal time ruler for a video, one fixed-width row per ten seconds and six rows
 * per minute, each labelled with its time. The row count comes from setCount, which does not
 * refresh, while clear sets it to zero and refreshes.
 */
package jp.ixsavel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.view.component.video.VideoTimeMeter;

public class VideoTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private int count = 0;

    /**
     * Rows per minute; each row stands for ten seconds.
     */
    private final int MINUTE = 6; // 1min amount
    private final int WIDTH;
    private final int END_TIME;

    public VideoTimelineAdapter(int width, int endTime) {
        WIDTH = width;
        END_TIME = endTime;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MeterViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.component_video_meter, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MeterViewHolder meterViewHolder = (MeterViewHolder) holder;

        TextView time = meterViewHolder.movieTime;
        int second = calcSecond(position);
        // Position 8 gives minute 1, second 20 and the label "1:20", while position 4 gives ":40
        // ".
        int minute = calcMinute(position);

        if (minute > 0) {
            time.setText(String.format("%d:%02d", minute, second));
        } else {
            time.setText(String.format(":%02d ",second));
        }
        // Only positions up to 6 go on to update the end-time label and the meter.
        if (position > MINUTE) return;
        TextView endTime = meterViewHolder.endTime;
        endTime.setVisibility(position == getItemCount() - 1 ? View.VISIBLE : View.GONE);
        // The end time is printed as seconds only; an END_TIME of 45 gives ":45 ".
        endTime.setText( position == getItemCount() - 1 ? String.format(":%02d ", END_TIME) : "00");

        // drawLine receives the total row count.
        meterViewHolder.meter.drawLine(getItemCount());

    }

    private int calcSecond(int position) {
        int halfMinutePosition = position % MINUTE;
        // Position modulo 6, times 10; position 11 gives 5, so 50 seconds.
        return halfMinutePosition == 0 ? 0 : (halfMinutePosition) * 10;
    }

    private int calcMinute(int position) {
        return position / MINUTE;
    }

    @Override
    public int getItemCount() {
        return count;
    }

    public void clear() {
        count = 0;
        notifyDataSetChanged();
    }

    public void setCount(int count) {
        // There is no notify here, so the caller must refresh the list itself.
        this.count = count;
    }

    private class MeterViewHolder extends RecyclerView.ViewHolder {
        private TextView movieTime;
        private TextView endTime;
        private VideoTimeMeter meter;

        MeterViewHolder(View itemView) {
            super(itemView);
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // Every row takes the width given to the constructor.
            params.width = WIDTH;
            itemView.setLayoutParams(params);
            movieTime = (TextView)itemView.findViewById(R.id.video_time);
            endTime = (TextView)itemView.findViewById(R.id.video_end_time);
            meter = (VideoTimeMeter)itemView.findViewById(R.id.meter);
        }
    }
}
