/*
 * Shows a photo message received from another user. After the base class binds the shared message
 * state, the content is read from the live message or, when there is none, from the cached
 * deserialized content. The thumbnail is loaded into the photo view, and the view is sized to the
 * full image's dimensions when they are known. A tap opens the full image URL in the preview
 * screen.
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

public class FriendPhotoMessageViewHolder extends BaseFriendMessageViewHolder {

    public FriendPhotoMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(Object item, boolean isNew) {
        super.bind(item, isNew);

        // mMessage and mCache are filled by super.bind, so this must come after it. The cast
        // assumes the bound item carries photo content.
        final PhotoContent content = (PhotoContent) (mMessage == null ? mCache.getDeserializedContent() : mMessage.content);

        // Both the thumbnail and the full image URL are required; without them the photo view
        // keeps its previous state. A missing thumbnail is treated the same way.
        if (content == null || content.thumbnail == null || TextUtils.isEmpty(content.thumbnail.url) || content.image == null || TextUtils.isEmpty(content.image.url)) {
            return;
        }

        SimpleDraweeView photo = (SimpleDraweeView) itemView.findViewById(R.id.photo_message);
        photo.setImageURI(Uri.parse(content.thumbnail.url));

        // Resizing is skipped unless both width and height are present, so the view keeps whatever
        // size an earlier bind gave it.
        if(content.image.size != null && content.image.size.width != null && content.image.size.height != null) {
            ImageUtil.resizeView(photo, content.image.size.width, content.image.size.height, false);
        }

        // A new listener is set on every bind and captures this bind's content, so a recycled view
        // opens the current message's image.
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePreviewActivity.IntentBuilder builder = new ImagePreviewActivity.IntentBuilder(view.getContext());
                view.getContext().startActivity(builder.url(content.image.url).build());
            }
        });
    }
}
