/*
 * Footer row with a find-friends button and a strip of three friend thumbnails. Clicking the
 * button opens FindFriendActivity and logs a click event tagged with the logged-in user id and
 * home screen labels, using the clicked view's context for both. bind decides from the list size
 * whether the thumbnail strip is shown.
 */
package jp.ixsavel.view.component;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.FindFriendActivity;
import jp.ixsavel.view.listener.OnSingleClickListener;

public class FindFriendFooterViewHolder extends RecyclerView.ViewHolder {
    private final SimpleDraweeView mThumbnail1;
    private final SimpleDraweeView mThumbnail2;
    private final SimpleDraweeView mThumbnail3;

    public FindFriendFooterViewHolder(View itemView) {
        super(itemView);
        Button findButton = (Button) itemView.findViewById(R.id.home_find_button);
        mThumbnail1 = (SimpleDraweeView) itemView.findViewById(R.id.thumbnail_1);
        mThumbnail2 = (SimpleDraweeView) itemView.findViewById(R.id.thumbnail_2);
        mThumbnail3 = (SimpleDraweeView) itemView.findViewById(R.id.thumbnail_3);
        findButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                FindFriendActivity.launchActivity(view.getContext());
                LogTrackingManager.getManager(view.getContext()).logTrackingClickWithUserId(view.getContext(),
                        UserUtil.loadLoginUserId(view.getContext()),"home", "home",
                        "find_friends");
            }
        });
    }

    public void bind(List<String> friendList) {
        // Only a list of exactly three entries is shown, each parsed as an image URI in order;
        // sizes such as 0, 2 or 4 hide the whole strip instead of showing part of it.
        if (friendList.size() != 3) {
            itemView.findViewById(R.id.friend_thumbnails_container).setVisibility(View.GONE);
        } else {
            itemView.findViewById(R.id.friend_thumbnails_container).setVisibility(View.VISIBLE);
            mThumbnail1.setImageURI(Uri.parse(friendList.get(0)));
            mThumbnail2.setImageURI(Uri.parse(friendList.get(1)));
            mThumbnail3.setImageURI(Uri.parse(friendList.get(2)));
        }
    }
}
