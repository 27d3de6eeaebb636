/*
 * Shows a stamp image inside the user's own message row and handles taps on it. bind takes the
 * stamp from the message or, without one, from the cache, turns its pack and stamp ids into an
 * asset path, and dims the image while sending or after an error. A tap shows the alert only for a
 * failed message, and a long press shows it for any message that is not being sent.
 */
package jp.ixsavel.view.conversation;

import android.net.Uri;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.data.model.response.StampContent;

public class MyStampMessageViewHolder extends BaseMyMessageViewHolder {
    private SimpleDraweeView mStamp;

    public MyStampMessageViewHolder(View itemView) {
        super(itemView);
        mStamp = (SimpleDraweeView)itemView.findViewById(R.id.stamp_message);
        mStamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMessage != null && mMessage.isSending()) return;
                if (mIsError) showAlert();
            }
        });
        mStamp.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mMessage != null && mMessage.isSending()) return false;
                showAlert();
                return false;
            }
        });
    }

    @Override
    public void bind(Object chatContent, boolean isMine) {
        super.bind(chatContent, isMine);
        StampContent stampContent = (StampContent)(
            mMessage == null ? mCache.getDeserializedContent() : mMessage.content);
        if (stampContent == null || stampContent.stampId == null || stampContent.packId == null)
            return;

        // Both ids are zero padded, so packId 3 and stampId 12 give
        // pack/0003/stamp/0003_012_01.png, which is read from the app's assets.
        String fileName = String.format("pack/%04d/stamp/%04d_%03d_01.png",
            stampContent.packId, stampContent.packId, stampContent.stampId);
        mStamp.setImageURI(Uri.parse("asset:///" + fileName));
        mStamp.setAlpha(mIsError || (mMessage != null && mMessage.isSending()) ? .5f : 1f);
    }
}
