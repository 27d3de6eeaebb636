/*
 * Binds a row of up to four ranked talks, each slot made of a container, thumbnail, rank badge and
 * name. bind stores the DTO and fills or hides each slot, with slot n of the DTO going to the
 * views with suffix n. The holder itself is the click listener of all four containers. onClick
 * maps the tapped container back to the matching slot of the stored DTO and opens that talk's
 * timeline at its last post id.
 */
package jp.ixsavel.view.toptab.trend;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.model.view.dto.OrderedTalkDto;
import jp.ixsavel.model.view.dto.TopRankingTalkDto;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;

class TrendTopRankingTalkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final View mContainerView1;
    private final SimpleDraweeView mTalkImageView1;
    private final TextView mRankingTextView1;
    private final TextView mTalkNameTextView1;

    private final View mContainerView2;
    private final SimpleDraweeView mTalkImageView2;
    private final TextView mRankingTextView2;
    private final TextView mTalkNameTextView2;

    private final View mContainerView3;
    private final SimpleDraweeView mTalkImageView3;
    private final TextView mRankingTextView3;
    private final TextView mTalkNameTextView3;

    private final View mContainerView4;
    private final SimpleDraweeView mTalkImageView4;
    private final TextView mRankingTextView4;
    private final TextView mTalkNameTextView4;

    /**
     * Last bound DTO; onClick reads its slots, so taps resolve against the item currently shown.
     */
    private TopRankingTalkDto mDto;

    TrendTopRankingTalkViewHolder(View itemView) {
        super(itemView);

        mContainerView1 = itemView.findViewById(R.id.ranking_container_view_1);
        mTalkImageView1 = (SimpleDraweeView) itemView.findViewById(R.id.talk_image_view_1);
        mRankingTextView1 = (TextView) itemView.findViewById(R.id.talk_ranking_icon_text_view_1);
        mTalkNameTextView1 = (TextView) itemView.findViewById(R.id.talk_title_text_view_1);

        mContainerView2 = itemView.findViewById(R.id.ranking_container_view_2);
        mTalkImageView2 = (SimpleDraweeView) itemView.findViewById(R.id.talk_image_view_2);
        mRankingTextView2 = (TextView) itemView.findViewById(R.id.talk_ranking_icon_text_view_2);
        mTalkNameTextView2 = (TextView) itemView.findViewById(R.id.talk_title_text_view_2);

        mContainerView3 = itemView.findViewById(R.id.ranking_container_view_3);
        mTalkImageView3 = (SimpleDraweeView) itemView.findViewById(R.id.talk_image_view_3);
        mRankingTextView3 = (TextView) itemView.findViewById(R.id.talk_ranking_icon_text_view_3);
        mTalkNameTextView3 = (TextView) itemView.findViewById(R.id.talk_title_text_view_3);

        mContainerView4 = itemView.findViewById(R.id.ranking_container_view_4);
        mTalkImageView4 = (SimpleDraweeView) itemView.findViewById(R.id.talk_image_view_4);
        mRankingTextView4 = (TextView) itemView.findViewById(R.id.talk_ranking_icon_text_view_4);
        mTalkNameTextView4 = (TextView) itemView.findViewById(R.id.talk_title_text_view_4);

        // One listener serves all four containers, and onClick tells them apart by identity.
        mContainerView1.setOnClickListener(this);
        mContainerView2.setOnClickListener(this);
        mContainerView3.setOnClickListener(this);
        mContainerView4.setOnClickListener(this);
    }

    /**
     * A null slot is set to GONE; a filled slot is set back to VISIBLE.
     */
    public void bind(TopRankingTalkDto dto) {
        this.mDto = dto;
        if (mDto.orderedTalk1 != null) {
            mContainerView1.setVisibility(View.VISIBLE);
            setRankingTalk(mDto.orderedTalk1, mTalkImageView1, mTalkNameTextView1, mRankingTextView1);
        } else {
            mContainerView1.setVisibility(View.GONE);
        }

        if (mDto.orderedTalk2 != null) {
            mContainerView2.setVisibility(View.VISIBLE);
            setRankingTalk(mDto.orderedTalk2, mTalkImageView2, mTalkNameTextView2, mRankingTextView2);
        } else {
            mContainerView2.setVisibility(View.GONE);
        }

        if (mDto.orderedTalk3 != null) {
            mContainerView3.setVisibility(View.VISIBLE);
            setRankingTalk(mDto.orderedTalk3, mTalkImageView3, mTalkNameTextView3, mRankingTextView3);
        } else {
            mContainerView3.setVisibility(View.GONE);
        }

        if (mDto.orderedTalk4 != null) {
            mContainerView4.setVisibility(View.VISIBLE);
            setRankingTalk(mDto.orderedTalk4, mTalkImageView4, mTalkNameTextView4, mRankingTextView4);
        } else {
            mContainerView4.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without touching the views when the slot has no published talk model, so those views
     * keep what they showed before; an empty thumbnail URL clears the image.
     */
    private void setRankingTalk(OrderedTalkDto dto, SimpleDraweeView image, TextView name, TextView ranking) {
        if (dto == null || dto.publishedTalkModel == null) {
            return;
        }
        if (!TextUtils.isEmpty(dto.publishedTalkModel.thumbnail())) {
            image.setImageURI(Uri.parse(dto.publishedTalkModel.thumbnail()));
        } else {
            image.setImageURI((Uri) null);
        }
        name.setText(dto.publishedTalkModel.name());

        // Set ranking View.
        setRanking(dto.order, ranking);
    }

    /**
     * Colors are read from resources on each call. Ranks 1 to 5 take their own entry and higher
     * ranks share index 5; for example, rank 4 uses mColors[3] and rank 9 uses mColors[5]. A rank
     * of zero or less returns before any change, and a non-numeric rank throws
     * NumberFormatException.
     */
    private void setRanking(String rank, TextView textView) {
        int[] mColors = textView.getContext().getResources().getIntArray(R.array.ranking_number);

        int rankInt = Integer.valueOf(rank);
        if (rankInt <= 0) {
            return;
        }

        textView.setText(String.valueOf(rank));
        // setTextSize(float) uses sp units, and only rank 100 changes the size here.
        if (rankInt == 100) {
            textView.setTextSize(8f);
        }
        // The badge background must be a GradientDrawable; the stroke is dp1 wide and shares its
        // color with the text.
        GradientDrawable bg = (GradientDrawable) textView.getBackground();

        int color;
        if (rankInt < 6) {
            color = mColors[rankInt - 1];
        } else {
            color = mColors[5];
        }

        bg.setStroke(textView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp1),
                color);
        textView.setTextColor(color);
    }

    /**
     * Only the four containers register this listener, so any other view leaves the slot null and
     * nothing opens.
     */
    @Override
    public void onClick(View v) {
        OrderedTalkDto orderedTalkDto = null;
        if (v == mContainerView1) {
            orderedTalkDto = mDto.orderedTalk1;
        } else if (v == mContainerView2) {
            orderedTalkDto = mDto.orderedTalk2;
        } else if (v == mContainerView3) {
            orderedTalkDto = mDto.orderedTalk3;
        } else if (v == mContainerView4) {
            orderedTalkDto = mDto.orderedTalk4;
        }

        // A null publishedTalkModel in a non-null slot is ignored, as in setRankingTalk.
        if (orderedTalkDto != null && orderedTalkDto.publishedTalkModel != null) {
            // Unlike the talk rows, which pass -1, this passes the talk's last post id.
            BaseTimeLineActivity.launchActivityByPostId(v.getContext(),
                    orderedTalkDto.publishedTalkModel.id(),
                    orderedTalkDto.publishedTalkModel.lastPostId(),
                    "trend");
        }
    }
}
