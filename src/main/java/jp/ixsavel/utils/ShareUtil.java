/*
 * Builds ACTION_SEND intents for sharing news, talks and posts as plain text, with an optional
 * image stream. showShareDialog picks which post and talk supply the name, URL and image, then
 * starts the intent from one of the builders. Every builder passes its intent to
 * AnimationUtil.startBottomActivityAnimation before returning it.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;

public final class ShareUtil {

	public static void showShareDialog(Context context, NGGPost post) {
		String name, shareUrl;
		int shareType;
		
		shareType = post.getPostType();
		NGGPost rootPost = post.getRootPost();
		// A type 5 post whose root post carries a talk is shared as that root: the name and URL
		// come from the root's talk, and the URL ends with the root's post id. The root's type
		// then decides whether an image is attached. Otherwise the post's own talk must be
		// non-null.
		if (shareType == 5 && rootPost != null && rootPost.getPostTalk() != null) {
			NGGTalk postTalk = rootPost.getPostTalk();
			name = postTalk.getName();
			shareUrl = postTalk.getShareUrl() + "/" + rootPost.getPostId();
			shareType = rootPost.getPostType();
		} else {
			name = post.getPostTalk().getName();
			shareUrl = post.getPostTalk().getShareUrl() + "/" + post.getPostId();
			rootPost = post;
		}
		
		File image = null;
		// An image is attached only for types 3 and 7, and only when Fresco already holds the
		// thumbnail; no download is started here.
		if ((shareType == 3 || shareType == 7)
				&& !TextUtils.isEmpty(rootPost.getThumbnail())
				&& FrescoUtil.isImageDownloaded(Uri.parse(rootPost.getThumbnail()))) {
			image = FrescoUtil.getJPEGImageOnMemory(Uri.parse(rootPost.getThumbnail()), context);
		}

		// Sharability is read from the original post, while text and sender come from rootPost.
		// With empty post text, the talk name is passed and createPostShareIntent uses the talk
		// format. Otherwise the sender name is passed, or an empty string when it is missing.
		if (post.isSharable()) {
			String postText = rootPost.getPostText();
			String userName = "";
			if (rootPost.getPostSenderSafeWay() != null && rootPost.getPostSenderSafeWay().getName() != null) {
				userName = rootPost.getPostSenderSafeWay().getName();
			}
			Intent intent = createPostShareIntent(context, TextUtils.isEmpty(postText) ? name : userName,
					postText, shareUrl, image != null ? image.getAbsolutePath() : null
					);
			context.startActivity(intent);
		} else {
			Intent intent = createTalkShareIntent(context, name, shareUrl);
			context.startActivity(intent);
		}
	}

    @NonNull
    public static Intent createNewsShareIntent(@NonNull Context context, @NonNull String newsUrl) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String content = context.getString(R.string.formatter_news_share_content, newsUrl);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        AnimationUtil.startBottomActivityAnimation(context, shareIntent);
        return shareIntent;
    }

	/**
	 * トークシェアのインテントを作成します。
     *
	 * @param context コンテキスト
	 * @param talkName トーク名
	 * @param talkUrl トークURL
	 * @return インテント
	 */
    @NonNull
	public static Intent createTalkShareIntent(@NonNull Context context, @NonNull String talkName, @NonNull String talkUrl) {
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		String formatter = context.getString(R.string.formatter_talk_share_content, talkName, talkUrl);
        shareIntent.putExtra(Intent.EXTRA_TEXT, formatter);
		AnimationUtil.startBottomActivityAnimation(context, shareIntent);

		return shareIntent;
	}

	/**
	 * 投稿シェアのインテントを作成します。
	 *
	 * @param context コンテキスト
	 * @param name ユーザー名
	 * @param content コンテンツ
	 * @param postUrl 投稿URL
	 * @return インテント
	 */
    @NonNull
	public static Intent createPostShareIntent(@NonNull Context context,
                                               @NonNull String name,
                                               @NonNull String content,
                                               @NonNull String postUrl) {
        return createPostShareIntent(context, name, content, postUrl, null);
    }

	/**
	 * 投稿シェアのインテントを作成します。
	 *
	 * @param context コンテキスト
	 * @param name ユーザー名
	 * @param content コンテンツ
	 * @param postUrl 投稿URL
	 * @param imageUri PhotoどポストないならNull
	 * @return インテント
	 */
    @NonNull
	public static Intent createPostShareIntent(@NonNull Context context,
                                               @NonNull String name,
                                               @NonNull String content,
                                               @NonNull String postUrl,
                                               @Nullable String imageUri) {

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		String formatter;
		// Shared text is kept to 140 characters by trimming only the post content. Example: a
		// 150-character text with 50-character content gives exceed = 150 - 140 + 3 = 13. That
		// keeps 37 characters plus "...", so the rebuilt text is 10 shorter, at 140.
		int maxLength = 140;
		String triler = "...";
		if (TextUtils.isEmpty(content)) {
			formatter = context.getString(R.string.formatter_talk_share_content, name, postUrl);
		} else {
			formatter = context.getString(R.string.formatter_post_share_content, name, content, postUrl);
		}
		if (formatter.length() > maxLength && !TextUtils.isEmpty(content)) {
			int exceed = formatter.length() - maxLength + triler.length();
			// When content is shorter than exceed, Math.max keeps no characters and only "..."
			// remains, so the text can still be longer than 140.
			String limitContent = content.substring(0, Math.max(0, content.length() - exceed)) + triler;
			formatter = context.getString(R.string.formatter_post_share_content, name, limitContent, postUrl);
		}

		if (!TextUtils.isEmpty(imageUri)) {
            if (CommonUtils.isAndroid7Above()) {
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(context, "jp.ixsavel.provider", new File(imageUri)));
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageUri)));
                shareIntent.setDataAndType(
                        Uri.fromFile(new File(imageUri)), "image/*");
            }
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, formatter);

		AnimationUtil.startBottomActivityAnimation(context, shareIntent);
		return shareIntent;
	}
}
