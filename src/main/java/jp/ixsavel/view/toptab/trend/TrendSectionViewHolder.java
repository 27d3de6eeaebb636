/*
 * Binds a section header row: its title, an optional read-more button that opens MoreTalkActivity
 * with the header's read-more data, and a background that is white for ranking headers and gray
 * otherwise.
 */
package jp.ixsavel.view.toptab.trend;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.model.view.dto.SectionHeaderDto;
import jp.ixsavel.view.activity.talk.MoreTalkActivity;

public class TrendSectionViewHolder extends RecyclerView.ViewHolder {
    public TrendSectionViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(final SectionHeaderDto dto) {
        TextView sectionTitle = (TextView) itemView.findViewById(R.id.section_title);
        sectionTitle.setText(dto.sectionTitle);

        Button moreButton = (Button) itemView.findViewById(R.id.more_load_button);
        // Without read-more data, the listener is cleared and the button is set GONE, so a
        // recycled header cannot launch a previous section's list.
        moreButton.setOnClickListener(dto.readMoreDto != null ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreTalkActivity.launchActivity(v.getContext(), dto.readMoreDto);
            }
        } : null);
        moreButton.setVisibility(dto.readMoreDto == null
                ? View.GONE : View.VISIBLE);
        itemView.setBackgroundColor(dto.isRankingHeader ?
                Color.WHITE : ContextCompat.getColor(itemView.getContext(), R.color.background_gray));
    }
}
