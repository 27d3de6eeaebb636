/*
 * Binds one talk row in the search results: thumbnail, name, detail and a watch count with an
 * official icon. A tap on the row hides the soft keyboard and then opens that talk's timeline.
 */
package jp.ixsavel.view.search;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.utils.StringUtil;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;

public class SearchTalkViewHolder extends RecyclerView.ViewHolder {

    private final SimpleDraweeView mTalkThumbnail;
    private final TextView mTalkTitle;
    private final TextView mTalkDetail;
    private final TextView mTalkWatchCount;


    public SearchTalkViewHolder(View itemView) {
        super(itemView);
        mTalkThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.searched_talk_thumbnail);
        mTalkTitle = (TextView) itemView.findViewById(R.id.searched_talk_title);
        mTalkDetail = (TextView) itemView.findViewById(R.id.searched_talk_detail);
        mTalkWatchCount = (TextView) itemView.findViewById(R.id.searched_talk_watch_count);
    }

    public void bind(final NGGTalk talk) {
        // The listener is replaced on every bind, so it captures the talk now shown and not one
        // from an earlier bind of this recycled holder.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
                // The post id passed here is -1, unlike the post rows, which pass a real post id.
                BaseTimeLineActivity.launchActivityByPostId(v.getContext(), talk.getTalkId(), -1, "search");
            }
        });
        // A null thumbnail clears whatever image the recycled view last showed.
        if (talk.getThumbnail() != null) {
            mTalkThumbnail.setImageURI(Uri.parse(talk.getThumbnail()));
        } else {
            mTalkThumbnail.setImageURI((Uri) null);
        }
        mTalkTitle.setText(talk.getName());
        mTalkDetail.setText(talk.getDetail());
        // The official icon is set or cleared on both branches, so a recycled view never keeps the
        // previous talk's icon.
        if (talk.isOfficial()) {
            Drawable watchDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_talk_official);
            mTalkWatchCount.setCompoundDrawablesWithIntrinsicBounds(watchDrawable, null, null, null);
        } else {
            mTalkWatchCount.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        // The gap is used only when the official icon is present. Without the icon it is 0.
        mTalkWatchCount.setCompoundDrawablePadding(talk.isOfficial() ?
                itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp4) : 0);
        // The early return skips the watch count, so a talk with no display time shows no
        // count text.
        if (talk.getDisplayTime() == null) {
            mTalkWatchCount.setText("");
            return;
        }
        // The count text from delimitDigits is followed by the label_common_watch resource string.
        String watchCount = StringUtil.delimitDigits(String.valueOf(talk.getTotalWatchCount()))
                + itemView.getContext().getResources().getString(R.string.label_common_watch);
        mTalkWatchCount.setText(watchCount);
    }

    /**
     * Hides the keyboard for the window that holds this row, using the item view's window token.
     */
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) itemView.getContext()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(itemView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
