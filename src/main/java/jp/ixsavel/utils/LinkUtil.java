/*
 * Marks URL matches in a TextView's text as clickable spans and sends taps either to link handling
 * or to plain-click callbacks. On each ACTION_UP, SensibleLinkMovementMethod records the touched
 * line and offset, and whether a SensibleUrlSpan under the finger still fully matches its pattern.
 * The view's click listener reads that stored state. On a link it calls openTalkLink and then
 * onLinkClicked; otherwise it calls onClicked and onClickedWithScope. openTalkLink asks
 * CommonModelHandler to resolve the site's own URLs to a scheme, opens SchemaTimeLineActivity for
 * "showTalk" schemes, and uses WebViewActivity for everything else.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.others.ICompositive;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.view.activity.WebViewActivity;
import jp.ixsavel.view.activity.talk.SchemaTimeLineActivity;

@Deprecated
public class LinkUtil {

    @Deprecated
    public static boolean addLink(TextView textView) {
        // Uses no talk id, a listener whose callbacks do nothing, and the default UrlUtil.WEB_URL
        // pattern.
        return addLink(textView, null, new OnClickListener() {}, null);
    }

    @Deprecated
    public static boolean addLink(TextView textView, String talkId) {
        return addLink(textView, talkId, new OnClickListener() {});
    }

    @Deprecated
    public static boolean addLink(TextView textView, String talkId, final OnClickListener listener) {
        return addLink(textView, talkId, listener, null);
    }

    /**
     * Returns false and changes nothing when the text is empty or the listener is null. Otherwise
     * it always swaps in a spannable copy of the text and replaces the view's movement method and
     * OnClickListener, even when nothing matched. The result only says whether any span was added.
     */
    @Deprecated
    public static boolean addLink(final TextView view,
                                  final String talkId,
                                  final OnClickListener listener,
                                  String regex) {
        CharSequence text = view.getText();
        if (TextUtils.isEmpty(text) || listener == null) {
            return false;
        }
        boolean hasLink = false;
        Spannable span = new SpannableString(text);
        // Any pattern must define capture group 1, because only that group's text becomes the link
        // and its URL.
        Pattern pattern = TextUtils.isEmpty(regex) ? UrlUtil.WEB_URL : Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            // The span keeps the pattern so a tap re-checks the whole URL with matches(). For
            // regex "go (\w+)" on "go home", "home" gets a span, but "home" alone does not match,
            // so tapping it counts as a plain click.
            SensibleUrlSpan urlSpan = new SensibleUrlSpan(matcher.group(1), pattern);
            span.setSpan(urlSpan, matcher.start(1), matcher.end(1),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            hasLink = true;
        }

        view.setText(span, TextView.BufferType.SPANNABLE);

        // One method instance per view, whose fields carry the last ACTION_UP result into the
        // click listener below.
        final SensibleLinkMovementMethod method = new SensibleLinkMovementMethod();
        view.setMovementMethod(method);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (method.isLinkClicked()) {
                    openTalkLink(v, talkId, method.getClickedLink());
                    listener.onLinkClicked(method.getClickedLink());
                } else {
                    listener.onClicked();
                    listener.onClickedWithScope(method.getCurrentLine(),
                            method.getCurrentOffset());
                }
            }
        });
        return hasLink;
    }

    /**
     * The page opens asynchronously only when the context is ICompositive and UrlUtil.isOurUrl
     * accepts the URL. In that path, a null subscription means nothing is launched at all.
     */
    private static void openTalkLink(View view, String talkId, final String url) {
        final Context context = view.getContext();
        if (context instanceof ICompositive && UrlUtil.isOurUrl(url)) {
            SafeCompositeSubscription compositeSubscription = ((ICompositive)
                    context).getCompositeSubscription();
            if (compositeSubscription != null)
                compositeSubscription.add(new CommonModelHandler(context)
                        .schemeUrl(url)
                        .subscribe(new CrashlyticsObserver<String>() {

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                // An error, an empty scheme or a scheme without "showTalk" all
                                // fall back to the web view with the original URL.
                                WebViewActivity.launchActivity(context, url, talkId, "");
                            }

                            @Override
                            public void onNext(String scheme) {
                                super.onNext(scheme);
                                if (TextUtils.isEmpty(scheme)) {
                                    WebViewActivity.launchActivity(context, url, talkId, "");
                                } else if (scheme.contains("showTalk")) {
                                    SchemaTimeLineActivity.launchActivityByScheme(context, scheme);
                                } else {
                                    WebViewActivity.launchActivity(context, url, talkId, "");
                                }
                            }
                        })
                );
        } else {
            WebViewActivity.launchActivity(context, url, talkId, "");
        }
    }

    static class SensibleLinkMovementMethod extends LinkMovementMethod {

        private boolean mLinkClicked;
        private String mClickedLink;
        /**
         * Stay -1 until the first ACTION_UP arrives.
         */
        private int mCurrentLine = -1;
        private int mCurrentOffset = -1;

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Only ACTION_UP resets and records state; every other action goes straight to the
            // default handling.
            if (event.getAction() == MotionEvent.ACTION_UP) {

                mLinkClicked = false;
                mClickedLink = null;

                int x = (int) event.getX();
                int y = (int) event.getY();

                // These steps convert view coordinates to layout coordinates. A touch at x 120
                // with 20 px of left padding and no scroll becomes layout x 100.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                mCurrentLine = line;
                mCurrentOffset = off;

                // The zero-width range off..off finds spans covering that character, and only the
                // first one is considered.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {

                    // Other ClickableSpan types fall through to the default handling.
                    if (link[0] instanceof SensibleUrlSpan) {

                        SensibleUrlSpan urlSpan = (SensibleUrlSpan) link[0];
                        // For a SensibleUrlSpan, the default handling is never called, so
                        // URLSpan's own open action does not run. The event is consumed only when
                        // the re-match succeeds.
                        mLinkClicked = urlSpan.onClickSpan();
                        mClickedLink = urlSpan.getURL();

                        return mLinkClicked;
                    }
                }
            }
            // The default result is ignored and false is returned, so the view keeps processing
            // the event.
            super.onTouchEvent(widget, buffer, event);
            return false;
        }

        public boolean isLinkClicked() {
            return mLinkClicked;
        }

        public String getClickedLink() {
            return mClickedLink;
        }

        public int getCurrentLine() {
            return mCurrentLine;
        }

        public int getCurrentOffset() {
            return mCurrentOffset;
        }
    }

    static class SensibleUrlSpan extends URLSpan {
        private Pattern mPattern;

        public SensibleUrlSpan(String url, Pattern pattern) {
            super(url);
            mPattern = pattern;
        }

        public boolean onClickSpan() {
            // True only when the whole stored URL matches, not just a part of it.
            return mPattern.matcher(getURL()).matches();
        }
    }

    /**
     * Every callback does nothing by default, so callers override only the ones they need.
     */
    public static abstract class OnClickListener {
        public void onClicked() { }
        public void onClickedWithScope(int line, int offset) { }
        public void onLinkClicked(String url) { }
    }
}
