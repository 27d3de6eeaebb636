/*
 * Converts between inline tag text and what an EditText shows. It builds emoji tags of the form
 * <emoji id="pack_emoji" /> and photo tags that carry a URI, and it can read the URI back out of a
 * photo tag or strip photo tags from text. When inserting text at the cursor, it turns each emoji
 * tag into an EmojiSpan drawn as a thumbnail over the tag's own characters. The tag text stays in
 * the buffer under the span, so the content can later be read back as tagged text.
 */
package jp.ixsavel.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ixsavel.R;
import jp.ixsavel.text.style.EmojiSpan;

/**
 * テキストスパン等を含んだEditTextを扱うユーティリティクラス
 */
@SuppressWarnings("unused")
public class EditTextUtil {

    /**
     * 絵文字画像IDから絵文字IDの文字列（パック+絵文字のID）を取得する
     * @param packId
     * @param emojiId
     * @return
     */
    public static String getEmojiIdentifier(Integer packId, Integer emojiId) {
        // If either id is null the result is null; pack 2 and emoji 15 give <emoji id="2_15" />,
        // which is the exact shape getEmojiId strips back to 2_15.
        if (packId != null && emojiId != null) {
            return "<emoji id=\"" + packId + "_" + emojiId + "\" />";
        }
        return null;
    }

    /**
     * 画像URIから画像IDの文字列を取得する
     * @param contentsUri
     * @return
     */
    public static String getPhotoIdentifier(Uri contentsUri) {
        if (contentsUri == null) {
            return null;
        }
        return "<photo src=\"" + contentsUri.toString() + "\" />";
    }


    /**
     * EditTextに追加の文字列を挿入する
     *
     * @param editText
     * @param appendText
     */
    public static void appendTextToEditText(EditText editText, String appendText) {

        // Insertion starts at the selection start, and startIndex moves past each inserted piece
        // so the pieces keep their original order.
        int startIndex = editText.getSelectionStart();
        String input = appendText;
        // The cast needs the EditText's editable text to be a SpannableStringBuilder, otherwise a
        // ClassCastException is thrown.
        SpannableStringBuilder sb = (SpannableStringBuilder) editText.getText();

        while (input.length() != 0) {
            if (input.contains("<emoji")) {
                int emojiTagStart = input.indexOf("<emoji");
                // Plain text before the next tag is inserted as is, then input is cut so that it
                // begins at the tag.
                if (emojiTagStart != 0) {
                    String str = input.substring(0, input.indexOf("<emoji"));
                    sb.insert(startIndex, str);
                    startIndex += str.length();
                    input = input.substring(input.indexOf("<emoji"));
                }

                String emojiTag = input.substring(0, input.indexOf("/>") + "/>".length());
                String emojiId = getEmojiId(emojiTag);
                // The id is split at "_" into pack and emoji parts; a missing second part or an
                // empty part ends in an exception caught below, and that tag is skipped.
                String[] splitIds = emojiId.split("_");
                try {
                    if (TextUtils.isDigitsOnly(splitIds[0]) && TextUtils.isDigitsOnly(splitIds[1])) {
                        int pack = Integer.parseInt(splitIds[0]);
                        int sticker = Integer.parseInt(splitIds[1]);
                        // The tag text itself is inserted and the span covers exactly its
                        // characters; ids with non-digit characters fail the check above, so
                        // neither tag nor span is added, but the tag is still consumed.
                        sb.insert(startIndex, emojiTag);
                        // Pack 3 and sticker 7 give pack/3/thumbnail/3_007_01_thumb.png, with the
                        // sticker zero-padded to three digits.
                        String path = String.format(Locale.getDefault(), "pack/%d/thumbnail/%d_%03d_01_thumb.png", pack, pack, sticker);
                        Bitmap bitmap = AssetsFileReader.getBitmap(editText.getContext(), path);
                        Drawable drawable = new BitmapDrawable(bitmap);
                        // Each thumbnail is scaled to a square whose side is the dp20 dimension in
                        // pixels.
                        int sizeDimen = editText.getContext().getResources().getDimensionPixelSize(R.dimen.dp20);
                        drawable.setBounds(0, 0, sizeDimen, sizeDimen);
                        EmojiSpan span = new EmojiSpan(pack, sticker, drawable);
                        sb.setSpan(span, startIndex, startIndex + emojiTag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        startIndex += emojiTag.length();

                    }
                    input = input.substring(input.indexOf("/>") + "/>".length());
                } catch (Exception e) {
                    LogUtil.me(e);
                    // 不正なタグは読み飛ばす
                    input = input.substring(input.indexOf("/>") + "/>".length());
                }
            } else {
                // With no tag left, the rest goes in as plain text and the loop ends; input that
                // ends right after a tag ends the loop by becoming empty instead.
                sb.insert(startIndex, input);
                break;
            }

        }
    }

    /**
     * 文字列から画像URIのコンテンツ部分のみを抽出して返す
     *
     * @param photoTag
     * @return
     */
    public static String getPhotoContents(String photoTag) {
        if (TextUtils.isEmpty(photoTag)) {
            return photoTag;
        }
        String contents = "";
        Pattern p = Pattern.compile("src\\s*=\\s*([\"'])?([^\"']*)");
        Matcher m = p.matcher(photoTag);
        if (m.find()) {
            return m.group(2);
        }
        return contents;
    }

    /**
     * 文字列から画像URIに関連するテキストを除去して返す
     * @param photoTag
     * @return
     */
    public static String removePhotoContents(String photoTag) {
        if (TextUtils.isEmpty(photoTag)) {
            return photoTag;
        }
        // The reluctant match removes each <photo ...> up to its first '>' and leaves the
        // surrounding text in place.
        return photoTag.replaceAll("<photo.+?>", "");
    }

    /**
     * 絵文字IDの文字列から絵文字IDのみを返す
     *
     * @param emojiIdStr
     * @return
     */
    private static String getEmojiId(String emojiIdStr) {
        // Only the exact spacing written by getEmojiIdentifier is removed; <emoji id="2_15" />
        // becomes 2_15.
        String emojiId = emojiIdStr.replace("<emoji id=\"", "");
        emojiId = emojiId.replace("\" />", "");
        return emojiId;
    }

}
