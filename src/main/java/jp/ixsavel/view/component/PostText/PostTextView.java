/*
 * Turns raw post text into a Spannable with tappable web links, tappable hashtags and inline stamp
 * or emoji images, and displays it through the overridden setText. Every setText call runs
 * createPostText with linking on and passes the talk code of the post given to setPost, so a link
 * tap opens the in-app web view for that talk. URL spans are always added first; hashtag and image
 * spans are added only when linking is requested. The last URL found is kept in a field that
 * getUrl exposes.
 */
package jp.ixsavel.view.component.PostText;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ixsavel.R;
import jp.ixsavel.data.model.TalkPost;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.UrlUtil;
import jp.ixsavel.view.activity.WebViewActivity;
import jp.ixsavel.view.hashtag.HashTagFeedActivity;

/**
 * 投稿テキストView
 * <p>
 * 現在は[絵文字]をイメージ画像へ変換する
 */
public class PostTextView extends AppCompatTextView {

    /**
     * Web URL from the most recent createPostText run, which is the last match when the text has
     * several; setPost resets it to an empty string.
     */
    private String url;
    private TalkPost talkPost;

    public PostTextView(Context context) {
        this(context, null);
    }

    public PostTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // LinkMovementMethod routes touches to the ClickableSpans added in createPostText; without
        // it the links and hashtags would render but not respond.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Only stores the post for later setText calls; text already shown is not rebuilt.
     */
    public void setPost(TalkPost talkPost){
        this.talkPost = talkPost;
        this.url = "";
    }

    public String getUrl() {
        return url;
    }

    public Spannable createPostText(String str, final String talkCode, boolean isLinked){

        final Context context = getContext();
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);

        Matcher webMatcher = UrlUtil.WEB_URL.matcher(str);
        while (webMatcher.find()) {
            this.url = webMatcher.group(1);
            final String linkUrl = this.url;
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    WebViewActivity.launchActivity(context, linkUrl, talkCode, "");
                }
            };
            ssb.setSpan(clickableSpan, webMatcher.start(1), webMatcher.end(1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // hashtag
        if (!isLinked) {
            // With linking off, hashtags and bracket image codes stay plain text and only URL
            // spans are applied.
            return ssb;
        }
        Pattern tp = Pattern.compile(AppSettingUtil.loadHashTagRegex());
        Matcher htm = tp.matcher(str);
        while (htm.find()) {
            if (TextUtils.isEmpty(htm.group())) {
                continue;
            }
            // Drops the first character of the match, so a match "#tag" opens the feed for "tag".
            final String hashTag = htm.group().substring(1, htm.group().length());
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    context.startActivity(new HashTagFeedActivity.IntentBuilder(context).hashTag(hashTag).build());
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    // Draws hashtags in the link color but without the default underline.
                    ds.setUnderlineText(false);
                    ds.setColor(ds.linkColor);
                }
            };
            ssb.setSpan(clickableSpan, htm.start(), htm.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Matches bracket codes such as "[12/3]"; because both digit runs may be empty, "[/]" also
        // matches.
        Pattern p = Pattern.compile("\\[\\d*\\/\\d*\\]");
        Matcher m = p.matcher(str);



        while (m.find()) {
            int index = m.group().indexOf("/");
            String matchStr = m.group();

            if (TextUtils.isEmpty(matchStr)) {
                continue;
            }

            // For "[12/3]", index is 3, so packId is "12" and becomes "0012" after zero-padding to
            // four characters, and stampIndex "3" becomes "003".
            String packId = matchStr.substring(1, index);
            packId = String.format("%4s", packId).replace(" ", "0");
            String stampIndex = matchStr.substring(index + 1, matchStr.length() - 1);
            stampIndex = String.format("%3s", stampIndex).replace(" ", "0");
            InputStream is = null;
            try {
                // Pack 9001 is read from the emoji folder and every other pack from the stamp
                // folder: "[12/3]" gives pack/0012/stamp/0012_003_01.png and "[9001/5]" gives
                // pack/9001/emoji/9001_005_01.png.
                String path = String.format(packId.equals("9001") ? "pack/%s/emoji/%s_%s_01.png" : "pack/%s/stamp/%s_%s_01.png", packId, packId, stampIndex);
                is = context.getAssets().open(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (is == null) {
                continue;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            int size = context.getResources().getDimensionPixelSize(R.dimen.dp18);
            drawable.setBounds(0, 0, size, size);
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            // The image span covers the whole bracket code, so its characters are drawn as one
            // fixed-size square image.
            ssb.setSpan(imageSpan, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text is set as ""; talkPost can still be null here, for example before
        // setPost is called, so an empty talk code is passed instead.
        super.setText(TextUtils.isEmpty(text) ? ""
                : createPostText(text.toString(), talkPost == null ? "" : talkPost.talkCode, true), type);
    }
}
