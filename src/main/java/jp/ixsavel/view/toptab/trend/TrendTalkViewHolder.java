/*
 * Binds one talk row, for either a ranked talk or a plain talk, into the same layout: title,
 * digit-grouped watch count, one-line centered detail, display time and thumbnail. The ranked form
 * shows a rank badge colored by position, and the plain form hides it, so each bind sets the badge
 * one way or the other on a recycled holder. A tap opens the talk's timeline with -1 as post id
 * and source "trend".
 */
package jp.ixsavel.view.toptab.trend;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.model.view.dto.OrderedTalkDto;
import jp.ixsavel.model.view.dto.TalkDto;
import jp.ixsavel.model.view.talk.PublishedTalkModel;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.utils.StringUtil;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.listener.OnSingleClickListener;

/**
 * RecyclerView.ViewHolder for {@link OrderedTalkDto}, {@link TalkDto}.
 */
class TrendTalkViewHolder extends RecyclerView.ViewHolder {

    /**
     * Rank badge colors from resources. Ranks 1 to 5 use indexes 0 to 4 and every higher rank uses
     * index 5, so the array needs at least six entries.
     */
    private final int[] mColors;

    /**
     * The badge's text size from the layout, in pixels, kept so setRanking can restore it after
     * shrinking the text for rank 100.
     */
    private final float mRankTextSizePx;

    TrendTalkViewHolder(View itemView) {
        super(itemView);
        mColors = itemView.getResources().getIntArray(R.array.ranking_number);
        mRankTextSizePx = ((TextView) itemView.findViewById(R.id.ranking_icon)).getTextSize();
    }

    public void bind(final OrderedTalkDto dto) {
        final PublishedTalkModel m = dto.publishedTalkModel;
        TextView name = (TextView) itemView.findViewById(R.id.talk_title);
        name.setText(m.name());
        setWatchCount(m.totalWatchCount());
        setDetail(m.detail(), false);
        // displayTime must be non-null here; its getTime value is passed to DateParseUtil without
        // scaling.
        setDisplayTime(DateParseUtil.toTimeOrDay(itemView.getContext(),
                m.displayTime().getTime()));
        // An empty thumbnail URL clears the recycled image.
        setThumbnail(m.thumbnail());

        setRanking(dto.order);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseTimeLineActivity.launchActivityByPostId(v.getContext(),
                        m.id(),
                        -1,
                        "trend");
            }
        });
    }

    public void bind(final TalkDto dto) {
        final PublishedTalkModel m = dto.publishedTalkModel;
        TextView name = (TextView) itemView.findViewById(R.id.talk_title);
        name.setText(m.name());

        // Hidden here because setRanking makes it visible, and a recycled holder may have shown a
        // rank.
        View rankingIconTextView = itemView.findViewById(R.id.ranking_icon);
        rankingIconTextView.setVisibility(View.GONE);

        setDetail(m.detail(), false);
        setWatchCount(m.totalWatchCount());
        setDisplayTime(DateParseUtil.toTimeOrDay(itemView.getContext(),
                m.displayTime().getTime()));
        setThumbnail(m.thumbnail());

        itemView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                BaseTimeLineActivity.launchActivityByPostId(v.getContext(),
                        m.id(),
                        -1,
                        "trend");
            }
        });
    }

    private void setThumbnail(String url) {
        SimpleDraweeView thumb = (SimpleDraweeView) itemView.findViewById(R.id.talk_thumb);
        if (TextUtils.isEmpty(url)) {
            thumb.setImageURI((Uri) null);
            return;
        }
        thumb.setImageURI(Uri.parse(url));
    }

    /**
     * Always called with false in this class, which gives one centered line, while true allows two
     * lines aligned to start. The margins, top dp1 and right dp12, are set on the existing params
     * object.
     */
    private void setDetail(String text, boolean isVideoTalkSection) {
        TextView detail = (TextView) itemView.findViewById(R.id.talk_detail);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) detail.getLayoutParams();

        detail.setMaxLines(isVideoTalkSection ? 2 : 1);
        detail.setGravity(isVideoTalkSection ? Gravity.START : Gravity.CENTER);

        layoutParams.setMargins(0,
                itemView.getResources().getDimensionPixelOffset(R.dimen.dp1),
                itemView.getResources().getDimensionPixelOffset(R.dimen.dp12),
                0);
        detail.setText(text);
    }

    private void setWatchCount(int totalWatchCount) {
        TextView watchCount = (TextView) itemView.findViewById(R.id.total_watch_count);
        watchCount.setText(StringUtil.delimitDigits(String.valueOf(totalWatchCount)));
    }

    /**
     * A null or empty text leaves the previous time in place.
     */
    private void setDisplayTime(String timeText) {
        if (TextUtils.isEmpty(timeText)) {
            return;
        }
        TextView times = (TextView) itemView.findViewById(R.id.display_time);
        times.setText(timeText);
    }

    /**
     * Makes the badge visible before parsing the rank. A non-numeric string throws
     * NumberFormatException, and a rank of zero or less returns with the badge visible and its
     * previous text and color.
     */
    private void setRanking(String rank) {
        TextView textView = (TextView) itemView.findViewById(R.id.ranking_icon);
        textView.setVisibility(View.VISIBLE);
        int rankInt = Integer.valueOf(rank);
        if (rankInt <= 0) {
            return;
        }
        textView.setText(String.valueOf(rank));
        // Three-digit rank 100 gets a smaller text size; other ranks restore the layout's size.
        if (rankInt == 100) {
            // setTextSize(float) is in sp, while the restore below uses pixels because getTextSize
            // returned pixels.
            textView.setTextSize(8f);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRankTextSizePx);
        }
        // The badge background must be a GradientDrawable; its stroke and the text share the rank
        // color.
        GradientDrawable bg = (GradientDrawable) textView.getBackground();

        int color;
        // For example, rank 3 uses mColors[2], and rank 12 uses mColors[5].
        if (rankInt < 6) {
            color = mColors[rankInt - 1];
        } else {
            color = mColors[5];
        }

        bg.setStroke(itemView.getResources().getDimensionPixelOffset(R.dimen.dp1), color);
        textView.setTextColor(color);
    }
}
