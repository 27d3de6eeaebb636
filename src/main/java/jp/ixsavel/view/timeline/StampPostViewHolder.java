/*
 * Shows a stamp post as a single image taken from the first body element. The image comes either
 * from a web address or from a bundled asset whose path is built from the stamp's pack and stamp
 * ids. A tap on the stamp passes the last bound post to the detail callback. The owner and others
 * variants show or hide the sender's name and thumbnail and re-anchor the update time view to
 * match.
 */
package jp.ixsavel.view.timeline;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.TrackingUtil;
import jp.ixsavel.utils.ViewUtil;

public class StampPostViewHolder extends PostViewHolder {
    private SimpleDraweeView mStampView;

    /**
     * Set in bind and read by the click listener; null until the first bind.
     */
    private NGGPost mPost;

    public StampPostViewHolder(View itemView, PostCallbacks callbacks) {
        super(itemView, PostViewType.STAMP, callbacks);
        mStampView = (SimpleDraweeView) itemView.findViewById(R.id.post_stamp);
        mStampView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onOpenDetail(mPost);
            }
        });
    }

    @Override
    public void bind(NGGPost post) {
        mPost = post;
        try {
            List<BodyDto.BaseBodyType> bodyList = post.getBodyList();
            if (bodyList != null && bodyList.size() > 0) {
                BodyDto.BodyType2 bodyStamp = (BodyDto.BodyType2) bodyList.get(0);
                // An image that is empty or does not start with http (which also covers https) is
                // replaced by a bundled asset; for packId 3 and stampId 12 the format gives
                // pack/0003/stamp/0003_012_01.png.
                if (TextUtils.isEmpty(bodyStamp.image) || !bodyStamp.image.startsWith("http")) {

                    String path = String.format(
                            "pack/%04d/stamp/%04d_%03d_01.png",
                            bodyStamp.packId, bodyStamp.packId,
                            bodyStamp.stampId);
                    mStampView.setImageURI(Uri.parse("asset:///" + path));

                } else {
                    mStampView.setImageURI(Uri.parse(bodyStamp.image));
                }
            }
        } catch (OutOfMemoryError e) {
            TrackingUtil.trackDebugException(
                    "TimeLineAdapter#setStamp#createBitmap",
                    "OutOfMemoryError", 1L);
        }
    }

    /**
     * For the user's own post the name and thumbnail are hidden but keep their space, and the
     * update time is moved from right alignment to the left edge of the post content.
     */
    @Override
    public void setOwnerPost() {
        // 名前の非表示
        if (mUserName != null) {
            mUserName.setVisibility(View.INVISIBLE);
        }
        // ユーザメニュー非表示
        if (mUserThumbnail != null) {
            mUserThumbnail.setVisibility(View.INVISIBLE);

            // 更新時刻の調整
            if (mUpdateTime != null) {
                RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) mUpdateTime
                        .getLayoutParams();
                if (mPostContent != null) {
                    // The opposite rule is removed first because a RelativeLayout child keeps
                    // every rule added to it; on SDK 17 and above the end and start rules are
                    // swapped the same way.
                    ViewUtil.removeRule(newParams,
                            RelativeLayout.ALIGN_RIGHT);
                    newParams.addRule(RelativeLayout.ALIGN_LEFT,
                            mPostContent.getId());
                    if (CommonUtils.isSDK17Above()) {
                        ViewUtil.removeRule(newParams,
                                RelativeLayout.ALIGN_END);
                        newParams.addRule(RelativeLayout.ALIGN_START,
                                mPostContent.getId());
                    }
                }
            }
        }
    }

    @Override
    public void setOthersPost() {
        // 名前の表示
        if (mUserName != null) {
            mUserName.setVisibility(View.VISIBLE);
        }
        // ユーザメニュー表示
        if (mUserThumbnail != null) {
            mUserThumbnail.setVisibility(View.VISIBLE);

            // 更新時刻の調整
            if (mUpdateTime != null) {
                RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) mUpdateTime
                        .getLayoutParams();
                if (mPostContent != null) {
                    ViewUtil.removeRule(newParams,
                            RelativeLayout.ALIGN_LEFT);
                    if (CommonUtils.isSDK17Above()) {
                        ViewUtil.removeRule(newParams,
                                RelativeLayout.ALIGN_START);
                    }
                    // For others' posts the update time is placed to the right of the visible user
                    // name once its left and start alignments are removed.
                    newParams.addRule(RelativeLayout.RIGHT_OF,
                            mUserName.getId());
                    if (CommonUtils.isSDK17Above()) {
                        ViewUtil.removeRule(newParams,
                                RelativeLayout.ALIGN_START);
                        newParams.addRule(RelativeLayout.RIGHT_OF,
                                mUserName.getId());
                    }
                }
            }
        }
    }
}
