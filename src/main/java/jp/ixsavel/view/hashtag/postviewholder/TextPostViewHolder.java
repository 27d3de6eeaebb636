/*
 * Binds a text post and decides whether it shows a link preview. After filling the common fields
 * it takes the text and any URL body. It then loads the open graph view from the URL found in the
 * text if there is one, otherwise from the URL body, and hides the view when neither exists.
 */
package jp.ixsavel.view.hashtag.postviewholder;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import jp.ixsavel.R;
import jp.ixsavel.data.model.TalkPost;
import jp.ixsavel.data.model.post.BasePostBody;
import jp.ixsavel.data.model.post.PostBodyType;
import jp.ixsavel.data.model.post.TextPostBody;
import jp.ixsavel.data.model.post.UrlPostBody;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.view.component.OpenGraphView;

public class TextPostViewHolder extends BasePostViewHolder {
    public TextPostViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(TalkPost post) {
        this.post = post;
        text.setPost(post);
        thumbnail.setImageURI(Uri.parse(post.user.thumbnailUrl));
        userName.setText(post.user.name);
        talkName.setText(post.talk.name);
        setCount(commentButton, post.totalCommentCount);
        setCount(retalkButton, post.totalRtCount);
        setCount(likeButton, post.totalLikeCount);
        registerDate.setText(DateParseUtil.toTimeOrDay(itemView.getContext(), post.registerDate.getTime() * 1000));
        boolean hasUrlPost = false;
        String urlContent = "";

        for (BasePostBody body : post.contents) {
            if (PostBodyType.getBodyType(body.bodyType) == PostBodyType.TEXT) {
                TextPostBody textPostBody = (TextPostBody) body;
                text.setText(textPostBody.text);
            } else if (PostBodyType.getBodyType(body.bodyType) == PostBodyType.URL) {
                UrlPostBody urlPostBody = (UrlPostBody) body;
                // If there are several URL bodies, the last one wins.
                urlContent = urlPostBody.url;
                hasUrlPost = true;
            }
        }

        OpenGraphView view = (OpenGraphView) itemView.findViewById(R.id.open_graph_view);
        if (TextUtils.isEmpty(text.getUrl()) && TextUtils.isEmpty(urlContent)) {
            view.loadOpenGraphData(null, false);
            view.setVisibility(View.GONE);
        } else {
            // A text with a link plus a URL body previews the text's link, yet hasUrlPost is still
            // true.
            view.loadOpenGraphData(!TextUtils.isEmpty(text.getUrl()) ? text.getUrl() : urlContent, true);
            view.setVisibility(View.VISIBLE);
        }
        // Called in both branches, with whether any URL body was present, even when the preview is
        // hidden.
        view.changeView(hasUrlPost);
    }
}
