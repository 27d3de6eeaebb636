/*
 * Fills the post detail header for a stamp post. bind first runs the base class init, then treats
 * the first body entry as a stamp. An image value starting with "http" is loaded directly.
 * Otherwise an asset path is built from the pack and stamp ids. An OutOfMemoryError during loading
 * is reported through tracking instead of ending the app.
 */
package jp.ixsavel.view.timeline.postdetail;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.utils.TrackingUtil;

public class StampPostDetailHeaderViewHolder extends BasePostDetailHeaderViewHolder{

    private SimpleDraweeView mStampView;

    public StampPostDetailHeaderViewHolder(View itemView) {
        super(itemView);
        mStampView = (SimpleDraweeView) itemView.findViewById(R.id.post_stamp);
    }

    public void bind(NGGPost post) {
        init(post);
        // Only OutOfMemoryError is caught here. Other failures, such as a first body entry of
        // another type, propagate to the caller.
        try {
            List<BodyDto.BaseBodyType> bodyList = post.getBodyList();
            if (bodyList != null && bodyList.size() > 0) {
                BodyDto.BodyType2 stamp = (BodyDto.BodyType2) bodyList.get(0);
                if (!TextUtils.isEmpty(stamp.image) && stamp.image.startsWith("http")) {
                    mStampView.setImageURI(Uri.parse(stamp.image));
                } else {
                    String url = String.format("pack/%04d/stamp/%04d_%03d_01.png", stamp.packId, stamp.packId, stamp.stampId);
                    mStampView.setImageURI(Uri.parse("asset:///" + url));
                }
            }
        } catch (OutOfMemoryError error) {
            // 新しい画像のデコードに失敗
            TrackingUtil.trackDebugException("TimeLineAdapter#setStamp#createBitmap", "OutOfMemoryError", 1L);
        }
    }
}
