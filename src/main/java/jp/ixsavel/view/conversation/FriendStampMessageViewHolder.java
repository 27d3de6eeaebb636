/*
 * Shows a stamp message from another user, taking its content from the live message or the cache,
 * as the other friend holders do. The stamp is drawn from its image URL when that URL is
 * non-empty. Otherwise it comes from a bundled asset addressed by pack and stamp id, and binding
 * stops early when neither source is usable.
 */
package jp.ixsavel.view.conversation;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.data.model.response.StampContent;

public class FriendStampMessageViewHolder extends BaseFriendMessageViewHolder {

    public FriendStampMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(Object item, boolean isNew) {
        super.bind(item, isNew);

        StampContent content = (StampContent) (mMessage == null ? mCache.getDeserializedContent() : mMessage.content);

        // Binding stops when there is no content, or when no non-empty URL exists and either id is
        // missing. The format call below therefore runs only with both ids set.
        if (content == null || (content.image == null && noIds(content))
                || (content.image != null && TextUtils.isEmpty(content.image.url) && noIds(content))) {
            return;
        }
        // Without a usable image URL, fall back to the bundled stamp asset
        Uri uri = Uri.parse(content.image != null && !TextUtils.isEmpty(content.image.url) ?
                content.image.url : String.format("asset:///pack/%04d/stamp/%04d_%03d_01.png", content.packId, content.packId, content.stampId));

        SimpleDraweeView stamp = (SimpleDraweeView) itemView.findViewById(R.id.stamp_message);
        stamp.setImageURI(uri);
    }

    /**
     * True when either id is missing, which rules out the asset fallback.
     */
    private boolean noIds(StampContent content) {
        return content.stampId == null || content.packId == null;
    }
}
