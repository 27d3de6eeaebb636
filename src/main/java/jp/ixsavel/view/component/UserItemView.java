/*
 * Shows one user as a row: construction inflates the item_talk_member layout into this frame and
 * keeps references to its thumbnail, name and detail views, and setUser later fills those views
 * from an NGGUser. The one- and two-argument constructors chain into the three-argument one, so
 * init runs once per instance.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGUser;

public class UserItemView extends FrameLayout {

    public SimpleDraweeView mUserThumbnail;
    public TextView mUserName;
    public TextView mUserDetail;

    public UserItemView(final Context context) {
        this(context, null);
    }

    public UserItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(final Context context) {
        // The layout is inflated with attachToRoot false and then added by addView, so its root
        // becomes a child of this frame.
        View item = LayoutInflater.from(context).inflate(R.layout.item_talk_member, this, false);

        mUserThumbnail = (SimpleDraweeView) item.findViewById(R.id.member_user_thumbnail);
        mUserName = (TextView) item.findViewById(R.id.member_user_name);
        mUserDetail = (TextView) item.findViewById(R.id.member_user_detail);

        addView(item);
    }

    public void setUser(final NGGUser user) {
        // A null user leaves all three views as they are.
        if (user == null) {
            return;
        }
        // A null thumbnail skips setImageURI, so the view keeps whatever image it already shows.
        if (user.getThumbnail() != null)
            mUserThumbnail.setImageURI(Uri.parse(user.getThumbnail()));
        mUserName.setText(user.getName());
        // This branch only ever makes the detail visible; an empty detail leaves the view's text
        // and visibility as set by the layout or an earlier call.
        if (!TextUtils.isEmpty(user.getDetail())) {
            mUserDetail.setText(user.getDetail());
            mUserDetail.setVisibility(VISIBLE);
        }
    }
}
