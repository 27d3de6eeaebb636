/*
 * Binds a reply post into a row. Besides the common header, counts and date, it shows the quoted
 * comment's author name followed by the reply_to string, then puts the post's text bodies into the
 * text view.
 */
package jp.ixsavel.view.hashtag.postviewholder;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.data.model.TalkPost;
import jp.ixsavel.data.model.post.BasePostBody;
import jp.ixsavel.data.model.post.PostBodyType;
import jp.ixsavel.data.model.post.TextPostBody;
import jp.ixsavel.utils.DateParseUtil;

public class CommentPostViewHolder extends BasePostViewHolder {
    private TextView receiveUserName;

    public CommentPostViewHolder(View itemView) {
        super(itemView);

        receiveUserName = ((TextView) itemView.findViewById(R.id.receive_user_name));
    }

    public void bind(TalkPost post) {
        this.post = post;
        text.setPost(post);
        thumbnail.setImageURI(Uri.parse(post.user.thumbnailUrl));
        userName.setText(post.user.name);
        // Needs quoteComment and its user to be present for every post bound here.
        receiveUserName.setText(post.quoteComment.user.name
                + itemView.getContext().getString(R.string.reply_to));
        talkName.setText(post.talk.name);
        setCount(commentButton, post.totalCommentCount);
        setCount(retalkButton, post.totalRtCount);
        setCount(likeButton, post.totalLikeCount);
        registerDate.setText(DateParseUtil.toTimeOrDay(itemView.getContext(), post.registerDate.getTime() * 1000));

        // Each text body overwrites the one before it, so with two text bodies only the second is
        // shown.
        for (BasePostBody body : post.contents) {
            if (PostBodyType.getBodyType(String.valueOf(body.bodyType)) == PostBodyType.TEXT) {
                TextPostBody textPostBody = (TextPostBody) body;
                text.setText(textPostBody.text);
            }
        }
    }
}
