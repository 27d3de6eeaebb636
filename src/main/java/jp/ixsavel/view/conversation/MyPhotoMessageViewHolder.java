/*
 * Shows a photo message sent by the current user. The content comes from the live message or the
 * cache, and the thumbnail is dimmed to half opacity while the message is sending or has failed. A
 * tap opens the full image, does nothing while sending, and shows the base class's alert when the
 * message has failed. A long press shows that alert in every state. The view is resized to the
 * full image's size when that size is known.
 */
package jp.ixsavel.view.conversation;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.data.model.response.PhotoContent;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.view.activity.ImagePreviewActivity;

public class MyPhotoMessageViewHolder extends BaseMyMessageViewHolder {

    /**
     * Looked up once in the constructor and reused on every bind.
     */
    private SimpleDraweeView mPhoto;

    public MyPhotoMessageViewHolder(View view) {
        super(view);
        mPhoto = (SimpleDraweeView) view.findViewById(R.id.photo_message);

        mPhoto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showAlert();

                // Returning true consumes the long press, so no click follows the alert.
                return true;
            }
        });
    }

    @Override
    public void bind(Object item, boolean isNew) {
        super.bind(item, isNew);

        final PhotoContent content = (PhotoContent) (mMessage == null ? mCache.getDeserializedContent() : mMessage.content);

        // A missing thumbnail is treated like missing content.
        if (content == null || content.thumbnail == null || TextUtils.isEmpty(content.thumbnail.url)) {
            return;
        }
        mPhoto.setImageURI(Uri.parse(content.thumbnail.url));
        // Set on every bind, so a recycled view that was dimmed returns to full opacity when the
        // new message is neither failed nor sending.
        mPhoto.setAlpha(mIsError || (mMessage != null && mMessage.isSending()) ? 0.5f : 1);

        // Without an image the click listener from an earlier bind is cleared from the
        // recycled view.
        if (content.image == null) {
            mPhoto.setOnClickListener(null);
            return;
        }
        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mMessage and mIsError are read when the photo is tapped, so they reflect the
                // most recent bind of this holder.
                if (mMessage != null && mMessage.isSending()) {
                    return;
                }
                if (mIsError) {
                    showAlert();
                    return;
                }
                // The URL is checked only here, so a photo whose image has an empty URL is still
                // shown, but a tap on it does nothing.
                if (content.image == null || TextUtils.isEmpty(content.image.url)) {
                    return;
                }

                ImagePreviewActivity.IntentBuilder builder = new ImagePreviewActivity.IntentBuilder(view.getContext());
                view.getContext().startActivity(builder.url(content.image.url).build());
            }
        });

        // When any size field is missing, the view keeps the size it had from an earlier bind.
        if(content.image.size != null && content.image.size.width != null && content.image.size.height != null) {
            ImageUtil.resizeView(mPhoto, content.image.size.width, content.image.size.height, false);
        }
    }
}
