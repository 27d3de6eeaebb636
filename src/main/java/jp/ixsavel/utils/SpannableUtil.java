/*
 * Converts between post bodies and styled text. parseEditableToPostBody walks an editor's text and
 * its spans into an ordered list of text, stamp and photo bodies.
 * getPostType1SpannableStringBuilder and getPostString go the other way, turning a body list or
 * its JSON into display text; toBodyType2Spannable loads stamps from app assets as image spans.
 * The remaining methods work on an EditText: simulateDeleteKey removes a whole span on one
 * backspace and cleans up a photo's temporary files, while the click handlers insert emoji or
 * emoticon text or build a StampSpan. createClickableSpan links regex matches in a string to a web
 * view.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.SuggestionSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ixsavel.R;
import jp.ixsavel.data.gson.PostBodyDeserializer;
import jp.ixsavel.data.model.post.BasePostBody;
import jp.ixsavel.data.model.post.NewsPostBody;
import jp.ixsavel.data.model.post.PostBodyType;
import jp.ixsavel.data.model.post.StampPostBody;
import jp.ixsavel.data.model.post.TextPostBody;
import jp.ixsavel.data.model.post.UrlPostBody;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.reset.model.event.ClickEmojiEvent;
import jp.ixsavel.reset.model.event.ClickEmoticonEvent;
import jp.ixsavel.reset.model.event.ClickStampEvent;
import jp.ixsavel.reset.model.event.DeleteThumbFromEditTextEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.text.style.EmojiSpan;
import jp.ixsavel.text.style.PhotoSpan;
import jp.ixsavel.text.style.StampSpan;
import jp.ixsavel.view.activity.WebViewActivity;

public class SpannableUtil {
	public static final SpannableStringBuilder EMPTY = new SpannableStringBuilder("");

	/**
	 * Preconditions: readyPost is a SpannableStringBuilder, and the counted spans do not overlap,
	 * since start and end positions are paired purely by sorted order.
	 */
	public static List<BodyDto.BaseBodyType> parseEditableToPostBody(Editable readyPost) {
		List<BodyDto.BaseBodyType> bodyList = new ArrayList<>();
		SpannableStringBuilder builder = (SpannableStringBuilder) readyPost;
		int length = readyPost.length();

		int current = 0;
		ArrayDeque<Integer> splitSpanQueue = new ArrayDeque<>();
		List<Integer> original = new ArrayList<>();
		ArrayDeque<Integer> photoQueue = new ArrayDeque<>();

		CharacterStyle[] all = builder.getSpans(0, length, CharacterStyle.class);
		CharacterStyle[] photoSpans = new CharacterStyle[all.length];
		CharacterStyle[] otherSpans = new CharacterStyle[all.length];
		int otherSpanCount = 0;
		int photoSpanCount = 0;
		for (CharacterStyle characterStyle : all) {
			// Suggestion and color spans are skipped, so they neither split the text nor take a
			// slot in typeList.
			if (characterStyle instanceof SuggestionSpan
					|| characterStyle instanceof BackgroundColorSpan
					|| characterStyle instanceof ForegroundColorSpan) {
				continue;
			}
			if (characterStyle instanceof PhotoSpan) {
				photoQueue.add(builder.getSpanStart(characterStyle));
				photoQueue.add(builder.getSpanEnd(characterStyle));
				photoSpans[photoSpanCount] = characterStyle;
				photoSpanCount++;
				continue;
			}
			original.add(builder.getSpanStart(characterStyle));
			original.add(builder.getSpanEnd(characterStyle));
			otherSpans[otherSpanCount] = characterStyle;
			otherSpanCount++;
		}
		// All boundaries, photos included, are sorted by position, matching typeList, which is
		// sorted by span start.
		original.addAll(photoQueue);
		// photoQueue is then refilled with every sorted boundary, photo or not, and serves as the
		// single boundary queue for the loop below.
		photoQueue.clear();
		Collections.sort(original);
		splitSpanQueue.addAll(original);
		photoQueue.addAll(splitSpanQueue);

		// photo spans and the other spans, ordered by span start
		CharacterStyle[] typeList = new CharacterStyle[otherSpanCount + photoSpanCount];
		System.arraycopy(photoSpans, 0, typeList, 0, photoSpanCount);
		System.arraycopy(otherSpans, 0, typeList, photoSpanCount, otherSpanCount);
		// typeList is sorted by start as well, so the n-th start/end pair of boundaries belongs to
		// typeList[n].
		Arrays.sort(typeList, new Comparator<CharacterStyle>() {
			@Override
			public int compare(CharacterStyle a, CharacterStyle b) {
				return builder.getSpanStart(a) - builder.getSpanStart(b);
			}
		});
		int styleCount = 0;
		// Trace: "hi" + "stamp" under a StampSpan + "yo" (length 9) gives boundaries 2 and 7.
		// Polling 2 leaves one item, so "hi" becomes a text body. Polling 7 leaves none, so
		// typeList[0] becomes a stamp body. The empty queue then yields "yo".
		while (length != current || !photoQueue.isEmpty()) {

			if (!photoQueue.isEmpty()) {
				int end = photoQueue.pollFirst();
				// After a poll, an even remaining count means the value was a span end, and an odd
				// count means a span start.
				if ((photoQueue.size() % 2) == 0) {
					// is span
					CharacterStyle characterStyle = typeList[styleCount];
					LogUtil.md(characterStyle.toString());
					if(characterStyle instanceof EmojiSpan) {
						BodyDto.BodyType2 emojiBody = new BodyDto.BodyType2();
						emojiBody.packId = ((EmojiSpan) characterStyle).getPackId();
						emojiBody.stampId = ((EmojiSpan) characterStyle).getStampId();
						bodyList.add(emojiBody);
					}
					if (characterStyle instanceof StampSpan){
						BodyDto.BodyType2 stamp = new BodyDto.BodyType2();
						stamp.packId = ((StampSpan) characterStyle).getPackId();
						stamp.stampId = ((StampSpan) characterStyle).getStampId();
						bodyList.add(stamp);
					}
					else if (characterStyle instanceof PhotoSpan) {
						BodyDto.BodyType3 photoBody = new BodyDto.BodyType3();
						PhotoSpan photoSpan = (PhotoSpan) characterStyle;
						photoBody.image = photoSpan.getUri().toString();
						photoBody.thumbnail = photoSpan.getUri().toString();
						bodyList.add(photoBody);
					} else if(characterStyle instanceof UnderlineSpan) {
						BodyDto.BodyType1 bodyType1 = new BodyDto.BodyType1();
						bodyType1.text = String.valueOf(readyPost.subSequence(current, end).toString());
						bodyList.add(bodyType1);
					}
					styleCount++;
				} else {
					// end : span boundary; text reaching the end is taken after the queue is empty
					if (current > end || end >= readyPost.length()) {
						continue;
					}
					CharSequence content = readyPost.subSequence(current, end);
					// A lone line break between two spans is dropped rather than sent as its own
					// text body.
					if (content.toString().equals("\n")) {
						content = null;
					}
					if (!TextUtils.isEmpty(content)) {
						BodyDto.BodyType1 bodyType1 = new BodyDto.BodyType1();
						bodyType1.text = String.valueOf(content);
						bodyList.add(bodyType1);
					}
				}
				current = end;
			} else {
				// Text after the last boundary is taken in one piece, with the same rule dropping
				// a lone line break. Setting current to length ends the loop.
				if (current < readyPost.length()) {
					CharSequence content = readyPost.subSequence(current, length);
					if (content.toString().equals("\n")) {
						content = null;
					}
					if (!TextUtils.isEmpty(content)) {
						BodyDto.BodyType1 bodyType1 = new BodyDto.BodyType1();
						bodyType1.text = String.valueOf(content);
						bodyList.add(bodyType1);
					}
					current = length;
				}
			}
		}
		return bodyList;
	}

	/**
	 * Text bodies are appended as they are, and stamp bodies become image spans sized by
	 * R.dimen.dp19. Photo bodies and other types add nothing. A null list yields an empty builder.
	 */
	public static SpannableStringBuilder getPostType1SpannableStringBuilder(Context context, List<BodyDto.BaseBodyType> posts) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if (posts == null) {
			return builder;
		}
		for (BodyDto.BaseBodyType type : posts) {
			if (type instanceof BodyDto.BodyType1) {
				builder.append(((BodyDto.BodyType1) type).text);
			} else if (type instanceof BodyDto.BodyType2) {
				BodyDto.BodyType2 stamp = ((BodyDto.BodyType2) type);
				int imageSize = context.getResources().getDimensionPixelSize(R.dimen.dp19);
				builder = toBodyType2Spannable(builder, context, imageSize, stamp.packId, stamp.stampId);
			}
		}

		return builder;
	}

	/**
	 * Turns a post's JSON body array into one line of preview text, reading resources from the
	 * application-wide context. isListMode and the stamp pack choose the stamp size. isBlock
	 * decides whether photo and video bodies get an icon or only their placeholder spaces.
	 */
	public static SpannableStringBuilder getPostString(String json, boolean isBlock, boolean isListMode) {
		SpannableStringBuilder builder = new SpannableStringBuilder();

		Context context = IxsavelApplication.gAppContext;
		Gson gson = new GsonBuilder().registerTypeAdapter(BasePostBody.class, new PostBodyDeserializer()).create();
		TypeToken<ArrayList<BasePostBody>> typeToken = new TypeToken<ArrayList<BasePostBody>>() {};
		List<BasePostBody> bodies = gson.fromJson(json, typeToken.getType());
		for (BasePostBody bodyType : bodies) {
			switch (PostBodyType.getBodyType(bodyType.bodyType)) {
				case TEXT:
					TextPostBody textBody = (TextPostBody) bodyType;
					String text = textBody.text;
					// Both the literal characters and the regex escapes match, so every CR and LF
					// is removed. A "\r\n" pair is removed as two separate matches.
					text = text.replaceAll("\n|\\n|\r|\\r|\r\n|\\r\\n", "");
					builder.append(text);
					break;
				case STAMP:
					StampPostBody stampBody = (StampPostBody) bodyType;
					int packId = stampBody.packId;
					int stampId = stampBody.stampId;
					// 9001 is the emoji pack
					int imageSize = isListMode ? context.getResources().getDimensionPixelSize(R.dimen.dp18)
							: packId != 9001 ? context.getResources().getDimensionPixelSize(R.dimen.dp40)
							: context.getResources().getDimensionPixelSize(R.dimen.dp18);
					builder = toBodyType2Spannable(builder, context, imageSize, packId, stampId);
					break;
				case PHOTO:
					Drawable d = ContextCompat.getDrawable(context, R.drawable.photo_mark);
					d.setBounds(0, 2, d.getIntrinsicWidth(), d.getIntrinsicHeight());

					ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
					int photoStart = builder.length();
					// Two spaces reserve room for the icon. When this photo is the only body, the
					// posted-photo label follows them. The video case below uses the same layout
					// with the video mark and label.
					builder.append("  ");
					if (bodies.size() == 1) {
						builder.append(context.getString(R.string.posted_photo));
					}

					if (isBlock) {
						// The icon sits on the first character of this body.
						builder.setSpan(span, photoStart, photoStart + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					break;
				case MOVIE:
					Drawable d2 = ContextCompat.getDrawable(context, R.drawable.video_mark);
					d2.setBounds(0, 2, d2.getIntrinsicWidth(), d2.getIntrinsicHeight());

					ImageSpan span2 = new ImageSpan(d2, DynamicDrawableSpan.ALIGN_BASELINE);
					int videoStart = builder.length();
					builder.append("  ");
					if (bodies.size() == 1) {
						builder.append(context.getString(R.string.label_home_list_video_post));
					}

					if (isBlock) {
						builder.setSpan(span2, videoStart, videoStart + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					break;
				case NEWS:
					NewsPostBody newsPostBody = (NewsPostBody) bodyType;
					String newsTitle = newsPostBody.title;
					builder.append(newsTitle);
					break;
				case URL:
					UrlPostBody urlPostBody = (UrlPostBody) bodyType;
					String url = urlPostBody.url;
					builder.append(" ").append(url);
					break;
				default:
					break;
			}
		}
		return builder;
	}

	/**
	 * Appends a placeholder such as "[12/3]" for pack 12, stamp 3, and covers it with an ImageSpan
	 * of that stamp read from assets, here pack/0012/stamp/0012_003_01.png. Pack 9001 reads from
	 * the emoji folder instead. A null builder is replaced by a new one.
	 */
	private static SpannableStringBuilder toBodyType2Spannable(SpannableStringBuilder builder, Context context,
			int imageSize, int packId, int stampId) {
		if (builder == null) {
			builder = new SpannableStringBuilder();
		}
		String formatter = String.format("[%d/%d]", packId, stampId);
		int start = builder.length();
		int end = start + formatter.length();

		InputStream img = null;
		try {
			if (packId != 9001) {
				img = context.getAssets().open(String.format("pack/%04d/stamp/%04d_%03d_01.png", packId, packId,
						stampId));
			} else {
				img = context.getAssets().open(String.format("pack/%04d/emoji/%04d_%03d_01.png", packId, packId, stampId));
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// ARGB_4444 decodes at two bytes per pixel instead of four.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			Bitmap b = BitmapFactory.decodeStream(img, null, options);
			BitmapDrawable d = new BitmapDrawable(context.getResources(), b);
			d.setBounds(0, 0, imageSize, imageSize);
			ImageSpan span = new ImageSpan(d);
			// The placeholder is appended only after the asset opens and decodes. On an
			// IOException or an out-of-memory error, the builder comes back unchanged, with no
			// stamp text.
			builder.append(formatter);
			builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (IOException e) {
            LogUtil.me(e);
        } catch (OutOfMemoryError oom) {
            TrackingUtil.trackDebugException("SpannableUtil#toBodyType2Spannable", "OOM", 1);
        } finally {
			if (img != null) {
				try {
					img.close();
				} catch (IOException e) {
					LogUtil.me(e);
				}
			}
		}

		return builder;
	}

	/**
	 * Acts as a backspace for an editor whose text holds spans. A selection is deleted as a range,
	 * and a cursor right after a span removes the whole span. Otherwise a DEL key-down event goes
	 * through a BaseInputConnection.
	 */
	public static void simulateDeleteKey(@NonNull EditText editText) {
		Editable editable = editText.getText();
		if (TextUtils.isEmpty(editable)) {
			return;
		}

		int current = editText.getSelectionStart();
		int currentEnd = editText.getSelectionEnd();

		SpannableStringBuilder builder = (SpannableStringBuilder) editable;
		BaseInputConnection fd = new BaseInputConnection(editText, true);

		if (currentEnd > 0 && (currentEnd - current) > 0) {
			builder.delete(current, currentEnd);
		} else {
			// Among spans up to the cursor, the last one returned is the default. It is replaced
			// by any span whose end equals the cursor, taking the last such span in array order.
			Object[] sps = builder.getSpans(0, currentEnd, CharacterStyle.class);
			if (sps != null && sps.length > 0) {
				Object lastSpan = sps[sps.length - 1];
				for (Object sp : sps) {
					if (builder.getSpanEnd(sp) == currentEnd) {
						lastSpan = sp;
					}
				}
				// When the cursor is right after a span, the whole span is removed in one
				// backspace instead of one character.
				if (currentEnd == builder.getSpanEnd(lastSpan)) {
					//delete span
					//disable preview thumb after remove image
					if (lastSpan instanceof PhotoSpan) {
						// The thumbnail event and temp-file removal run before the delete, while
						// the photo span is still attached and visible to getSpans.
						BusProvider.getInstance().post(new DeleteThumbFromEditTextEvent());
						//remove temp data
						removeTempFile(editText.getContext(), builder);
					}
					builder.delete(builder.getSpanStart(lastSpan), builder.getSpanEnd(lastSpan));
				}
				else {
					//delete char
					if (currentEnd > 0) {
						fd.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
					}
				}
			} else {
				//delete char
				fd.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			}
		}
	}

	/**
	 * Deletes the stored image of the last PhotoSpan that getSpans returns, and for a video span
	 * with a video URI also the video. With no photo spans it does nothing.
	 */
	private static void removeTempFile(@NonNull Context context, @NonNull SpannableStringBuilder builder) {
		Object[] sps = builder.getSpans(0, builder.length(), PhotoSpan.class);
		if (sps.length == 0) {
			return;
		}

		//delete span
		Object lastSpan = sps[sps.length - 1];

		PhotoSpan span = (PhotoSpan) lastSpan;
		CommonUtils.removeImage(context, span.getUri());
		if (span.isVideo() && span.getVideoUri() != null) {
			// Delete temp video
			VideoCropUtil.removeVideo(context, span.getVideoUri());
		}
	}

	/**
	 * Each map key is compiled as a regex, and only its first match in s becomes a link that opens
	 * WebViewActivity with the entry's value and key. A key with no match still gets a span, on
	 * the empty range 0 to 0.
	 */
	public static SpannableString createClickableSpan(final Context context, String s, Map<String, String> data) {
		SpannableString spanText = new SpannableString(s);

		for (Map.Entry<String, String> stringEntry : data.entrySet()) {
			int start = 0;
			int end = 0;
			Pattern linkText = Pattern.compile(stringEntry.getKey());
			Matcher matcher = linkText.matcher(s);
			if (matcher.find()) {
				start = matcher.start();
				end = matcher.end();
			}
			spanText.setSpan(
					new ClickableSpan() {
						@Override
						public void onClick(View v) {
							WebViewActivity.launchActivity(context, stringEntry.getValue(), null, stringEntry.getKey());
						}
					},
					start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}

		return spanText;
	}

	/**
	 * This and the next handler insert at the selection start, and any selected text stays in
	 * place after the insert.
	 */
	public static void handleClickEmojiEvent(ClickEmojiEvent event, EditText editText) {
		if (event == null || editText == null) {
			return;
		}

		SpannableStringBuilder builder = (SpannableStringBuilder) editText.getText();
		builder.insert(editText.getSelectionStart(), event.emojiCode);
	}

	public static void handleClickEmoticonEvent(ClickEmoticonEvent event, EditText editText) {
		if (event == null || editText == null) {
			return;
		}

		int cursor = editText.getSelectionStart();
		SpannableStringBuilder builder = (SpannableStringBuilder) editText.getText();
		builder.insert(cursor, event.emoticon);
	}

	/**
	 * Returns a new Editable whose five characters "stamp" are covered by a StampSpan, or null for
	 * a null event. parseEditableToPostBody later turns that span into a stamp body and drops the
	 * word.
	 */
	public static Editable handleClickEmoticonEvent(ClickStampEvent event) {
		Editable editable = null;

		if (event == null) {
			return editable;
		}

		editable = Editable.Factory.getInstance().newEditable("stamp");
		editable.setSpan(new StampSpan(event.packId, event.stampId, null), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return editable;
	}
}
