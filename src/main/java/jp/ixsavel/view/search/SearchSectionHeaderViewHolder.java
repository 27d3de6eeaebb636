/*
 * Binds the section headers of the search results for users, talks, posts and hash tags. bind sets
 * the count label, the top margin and whether the more button shows. Taps on the header text or
 * the more button post a bus event that asks for more results of that section's kind. The section
 * kind is stored in mViewType, which the constructor sets and each bind overwrites.
 */
package jp.ixsavel.view.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.reset.model.event.OpenMoreHashTagEvent;
import jp.ixsavel.reset.model.event.OpenMoreTalkEvent;
import jp.ixsavel.reset.model.event.OpenMoreUserEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.StringUtil;

public class SearchSectionHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * onClick reads this, so it must follow the type of the latest bind and not only the type
     * given to the constructor.
     */
    private SearchResultType mViewType;
    private ImageButton mMoreResultButton;

    public SearchSectionHeaderViewHolder(View itemView, int type) {
        super(itemView);
        TextView headerText = (TextView) itemView.findViewById(R.id.search_section_header_text);
        headerText.setOnClickListener(this);
        mMoreResultButton = (ImageButton) itemView.findViewById(R.id.more_search_result_button);
        mMoreResultButton.setOnClickListener(this);
        mViewType = SearchResultType.of(type);
    }

    /**
     * Types other than the four section headers match no case, so the text, margin and button from
     * the previous bind stay as they were.
     */
    public void bind(int type, int totalHitSize, int index) {
        Context context = IxsavelApplication.gAppContext;
        TextView headerText = (TextView) itemView.findViewById(R.id.search_section_header_text);
        String value = StringUtil.delimitDigits(String.valueOf(totalHitSize));
        mViewType = SearchResultType.of(type);
        switch (mViewType) {
            case USER_HEADER:
                mMoreResultButton.setVisibility(View.VISIBLE);
                // An index of 1 means the header is directly under the top item, so it gets no
                // gap. Any other index gets a dp8 top margin.
                setMargin(index == 1 ? 0 : context.getResources().getDimensionPixelOffset(R.dimen.dp8));
                headerText.setText(context.getString(R.string.user_with_count, value));
                break;
            case TALK_HEADER:
                mMoreResultButton.setVisibility(View.VISIBLE);
                setMargin(index == 1 ? 0 : context.getResources().getDimensionPixelOffset(R.dimen.dp8));
                headerText.setText(context.getString(R.string.talk_with_count, value));
                break;
            case POST_HEADER:
                // The post section has no more button. onClick also posts nothing for POST_HEADER,
                // so a tap on its text does nothing.
                mMoreResultButton.setVisibility(View.GONE);
                setMargin(index == 1 ? 0 : context.getResources().getDimensionPixelOffset(R.dimen.dp8));
                headerText.setText(context.getString(R.string.post_with_count, value));
                break;
            case HASH_TAG_HEADER:
                mMoreResultButton.setVisibility(View.VISIBLE);
                // The hash tag header always gets a top margin of 0, whatever its index.
                setMargin(0);
                headerText.setText(context.getString(R.string.hash_tag_with_count, value));
                break;
        }
    }

    /**
     * Replaces the whole margin set, so left, right and bottom margins are forced to 0. This
     * depends on the item's layout params being RecyclerView.LayoutParams.
     */
    private void setMargin(int margin) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        params.setMargins(0, margin, 0, 0);
        itemView.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        switch (mViewType) {
            case USER_HEADER:
                BusProvider.getInstance().post(new OpenMoreUserEvent());
                break;
            case TALK_HEADER:
                BusProvider.getInstance().post(new OpenMoreTalkEvent());
                break;
            case HASH_TAG_HEADER:
                BusProvider.getInstance().post(new OpenMoreHashTagEvent());
                break;
        }
    }
}
