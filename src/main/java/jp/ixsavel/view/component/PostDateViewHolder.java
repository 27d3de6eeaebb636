/*
 * A date header row for a post list. setDate shows a month, day and weekday label made by
 * DateParseUtil and ignores a null date. The constructor flag either keeps the layout's background
 * or clears it.
 */
package jp.ixsavel.view.component;

import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import jp.ixsavel.R;
import jp.ixsavel.utils.DateParseUtil;

public class PostDateViewHolder extends RecyclerView.ViewHolder {

    private final TextView mHeader;

    public PostDateViewHolder(View itemView, boolean shouldSetBackgroundColor) {
        super(itemView);
        mHeader = (TextView) itemView.findViewById(R.id.date);
        if (!shouldSetBackgroundColor) {
            // A colour of 0 is fully transparent ARGB, so the header's background disappears.
            mHeader.setBackgroundColor(0);
        }
    }

    public void setDate(Date date) {
        if ((date == null) || (mHeader == null)) {
            return;
        }
        mHeader.setText(DateParseUtil.toMonthDayWeekDay(itemView.getContext(), date.getTime()));
    }

    public void setTextColor(@ColorInt int textColor) {
        mHeader.setTextColor(textColor);
    }
}
