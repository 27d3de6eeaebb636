/*
 * Shows one user who clapped a post as a row in a horizontal list: thumbnail, name and an official
 * mark. A tap on the thumbnail or name opens that user's profile. bind stores the user id that
 * onClick reads. On incomplete data it clears the id, so taps on that row do nothing.
 */
package jp.ixsavel.view.timeline.postdetail;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.model.api.GoodUsersDto;
import jp.ixsavel.view.activity.TabProfileActivity;

/**
 * 某かのポストにクラップしたユーザーを表示するViewHolder
 */
public class ClapUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private SimpleDraweeView mUserThumbnail;
    private ImageView mOfficialMark;
    private TextView mUserName;
    /**
     * Set only by bind. It is null when the bound user lacked a thumbnail, name or id, which turns
     * onClick into a no-op.
     */
    private String mUserId;

    public ClapUserViewHolder(View itemView) {
        super(itemView);
        mUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.horizontal_item_user_thumbnail);
        mOfficialMark = (ImageView) itemView.findViewById(R.id.official_mark);
        mUserThumbnail.setOnClickListener(this);
        mUserName = (TextView) itemView.findViewById(R.id.horizontal_item_user_name);
        mUserName.setOnClickListener(this);
    }

    public void bind(GoodUsersDto goodUsersDto) {
        // The row is cleared unless user, thumbnail, name and user id are all non-empty, so a
        // recycled row does not keep the previous user.
        if (goodUsersDto.user == null || TextUtils.isEmpty(goodUsersDto.user.thumbnail)
                || TextUtils.isEmpty(goodUsersDto.user.name) || TextUtils.isEmpty(goodUsersDto.user.userId)) {
            mUserId = null;
            // The cast picks the Uri overload of setImageURI, since a bare null would match more
            // than one overload.
            mUserThumbnail.setImageURI((Uri) null);
            mUserName.setText(null);
            mOfficialMark.setVisibility(View.GONE);
            return;
        }
        mUserId = goodUsersDto.user.userId;
        if (goodUsersDto.user.thumbnail != null) {
            mUserThumbnail.setImageURI(Uri.parse(goodUsersDto.user.thumbnail));
        }
        mUserName.setText(goodUsersDto.user.name);
        // The mark is set both ways on every bind, so a recycled row never shows another user's
        // official state.
        mOfficialMark.setVisibility(goodUsersDto.user.isOfficial() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (TextUtils.isEmpty(mUserId)) {
            return;
        }
        TabProfileActivity.launchActivityWithUserId(v.getContext(), mUserId, "comment");
    }
}
