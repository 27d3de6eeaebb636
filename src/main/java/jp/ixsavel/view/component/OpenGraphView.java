/*
 * Link-preview card that shows the title, description, thumbnail, domain and favicon of a URL's
 * Open Graph data. Data comes either from a post that already carries it or from a cache-first
 * fetch through CommonModelHandler. mUrl is shared state: the load methods set it, and the display
 * code and click listeners read it later. Clicks open the URL in WebViewActivity, or, for post
 * links inside an ICompositive host, resolve an app scheme first and may open a talk timeline
 * instead. changeView replaces the inflated layout, so it belongs before a load; clear resets the
 * card for reuse.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGOpenGraph;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.others.ICompositive;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.Base64Util;
import jp.ixsavel.utils.FrescoUtil;
import jp.ixsavel.utils.UrlUtil;
import jp.ixsavel.view.activity.WebViewActivity;
import jp.ixsavel.view.activity.talk.SchemaTimeLineActivity;

public class OpenGraphView extends FrameLayout {
    /**
     * Last URL passed to a load method; it becomes the fallback title and the click target.
     */
    private String mUrl;
    /**
     * Holds at most the one in-flight Open Graph fetch, since every load and every result clears
     * it.
     */
    private SafeCompositeSubscription mCompositeSubscription = new SafeCompositeSubscription();
    /**
     * Starts false to match the normal layout that initView inflates.
     */
    private boolean mIsLarge = false;

    public interface OGViewHolder {
        void loadOpenGraphData();

        void clear();
    }

    public OpenGraphView(Context context) {
        this(context, null);
    }

    public OpenGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OpenGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View view = mInflater.inflate(R.layout.view_open_graph, this, false);
        addView(view);
    }

    public void changeView(boolean isLarge) {
        if (mIsLarge == isLarge){
            return;
        }
        mIsLarge = isLarge;
        // Swapping layouts drops any data already shown, so a load has to follow.
        removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View view = mInflater.inflate(mIsLarge ? R.layout.view_open_graph_large : R.layout.view_open_graph, this, false);
        addView(view);
    }

    public void loadOpenGraphData(@Nullable final String url, boolean isNeedToOpenWeb) {
        // A null or empty URL hides the card and returns early, leaving the earlier click listener
        // and any pending fetch in place.
        final boolean isInvalidUrl = TextUtils.isEmpty(url);
        setVisibility(isInvalidUrl ? GONE : VISIBLE);
        if (isInvalidUrl) return;
        mUrl = url;

        CommonModelHandler commonModelHandler = new CommonModelHandler(getContext());
        // Cancels the previous fetch so a late result for an old URL cannot overwrite this one.
        if (mCompositeSubscription != null) {
            mCompositeSubscription.clear();
        } else {
            mCompositeSubscription = new SafeCompositeSubscription();
        }
        // Only the first emission is used, because onNext clears the subscription. An error shows
        // the URL-only fallback through setOpenGraphData(null).
        mCompositeSubscription.add(commonModelHandler.ogUrlCacheFirst(url).subscribe(new CrashlyticsObserver<NGGOpenGraph>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                setOpenGraphData(null);
                mCompositeSubscription.clear();
            }

            @Override
            public void onNext(NGGOpenGraph openGraph) {
                super.onNext(openGraph);
                setOpenGraphData(openGraph);
                mCompositeSubscription.clear();
            }
        }));
        // Passing false removes any listener set by an earlier load.
        this.setOnClickListener(isNeedToOpenWeb ? new OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.launchActivity(getContext(), mUrl, "", "");

            }
        } : null);
    }

    public void loadOpenGraphData(String channelId, NGGPost post) {
        // A null post returns without changing visibility or content.
        if (post == null) return;
        final boolean isBlankUrl = TextUtils.isEmpty(post.getUrlBase64());
        if (!isBlankUrl) {
            String targetUrl;
            targetUrl = Base64Util.decode(post.getUrlBase64());
            mUrl = targetUrl;

            NGGOpenGraph openGraph = post.getPostOpenGraphSafeWay();
            if (openGraph != null) {
                setOpenGraphData(openGraph);
            } else {
                // This call sets its own web-view listener, which the listener set just below
                // replaces at once.
                loadOpenGraphData(targetUrl, true);
            }
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() instanceof ICompositive && UrlUtil.isOurUrl(mUrl)) {
                        openTalk(channelId);
                    } else {
                        WebViewActivity.launchActivity(getContext(), mUrl, channelId, "");
                    }
                }
            });

            // Post previews cap the title at two lines; the URL-only load leaves the layout's
            // setting as it is.
            TextView ogTitle = (TextView) findViewById(R.id.og_title);
            ogTitle.setMaxLines(2);
        }

        setVisibility(isBlankUrl ? GONE : VISIBLE);

    }

    /**
     * Callers check that the context is an ICompositive first; the cast here depends on that.
     */
    private void openTalk(final String id) {
        SafeCompositeSubscription safeCompositeSubscription = ((ICompositive) getContext()).getCompositeSubscription();
        if (safeCompositeSubscription == null) return;
        CommonModelHandler commonModelHandler = new CommonModelHandler(getContext());
        // The request is tied to the host's subscription rather than this view's, so clear does
        // not cancel it.
        safeCompositeSubscription.add((commonModelHandler).schemeUrl(mUrl).subscribe(new CrashlyticsObserver<String>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onNext(String scheme) {
                super.onNext(scheme);
                // Only a non-empty scheme containing "showTalk" opens the talk timeline; anything
                // else opens the URL in the web view with the channel id.
                if (TextUtils.isEmpty(scheme)) {
                    WebViewActivity.launchActivity(getContext(), mUrl, id, "");
                } else {
                    if (scheme.contains("showTalk")) {
                        SchemaTimeLineActivity.launchActivityByScheme(getContext(), scheme);
                    } else {
                        WebViewActivity.launchActivity(getContext(), mUrl, id, "");
                    }
                }
            }
        }));

    }

    private void setOpenGraphData(NGGOpenGraph openGraph) {
        SimpleDraweeView thumbnail = (SimpleDraweeView) findViewById(R.id.og_thumbnail);
        View borderForThumbnail = findViewById(R.id.separator);
        TextView url = (TextView) findViewById(R.id.og_url);
        TextView title = (TextView) findViewById(R.id.og_title);
        TextView description = (TextView) findViewById(R.id.og_description);

        // A null value comes from a failed fetch and gets the same URL-as-title placeholder
        // display as invalid data below.
        if (openGraph == null) {
            title.setText(mUrl);
            url.setText("");
            description.setText("");
            borderForThumbnail.setVisibility(View.VISIBLE);
            thumbnail.setVisibility(View.VISIBLE);
            FrescoUtil.setDraweeViewPlaceHolder(thumbnail, R.drawable.vector_og_dummy);
            AnimationUtil.fadeIn(thumbnail, 800);
        } else if (openGraph.isValid()) {
            final boolean isEmptyImage = TextUtils.isEmpty(openGraph.getImage());
            if (!isEmptyImage) {
                ImageRequestBuilder builder = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(openGraph.getImage()));
                // The thumbnail is decoded at no more than 512x512 instead of the source size.
                builder.setResizeOptions(new ResizeOptions(512, 512));
                thumbnail.setController(Fresco.newDraweeControllerBuilder()
                        .setImageRequest(builder.build())
                        .build());

            }
            // The separator follows the thumbnail, so both disappear when there is no image.
            thumbnail.setVisibility(isEmptyImage ? View.GONE : View.VISIBLE);
            borderForThumbnail.setVisibility(isEmptyImage ? View.GONE : View.VISIBLE);

            // The URL stands in as the title only when both title and description are empty; one
            // of them alone is still shown.
            final boolean isInvalidText = TextUtils.isEmpty(openGraph.getTitle()) && TextUtils.isEmpty(openGraph.getDescription());
            if (isInvalidText) {
                title.setText(mUrl);
                description.setText("");
            } else {
                title.setText(openGraph.getTitle());
                description.setText(openGraph.getDescription());
            }
        } else {
            // Unlike the null case, the thumbnail URI is also reset before the placeholder is
            // applied.
            title.setText(mUrl);
            url.setText("");
            description.setText("");
            borderForThumbnail.setVisibility(View.VISIBLE);
            thumbnail.setVisibility(View.VISIBLE);
            thumbnail.setImageURI(Uri.parse(""));
            FrescoUtil.setDraweeViewPlaceHolder(thumbnail, R.drawable.vector_og_dummy);
            AnimationUtil.fadeIn(thumbnail, 800);
        }
        // Overwrites whatever the branches above put in the URL line, so the domain always shows.
        url.setText(NGGOpenGraph.getDomainName(mUrl != null ? mUrl : ""));
        SimpleDraweeView favicon = (SimpleDraweeView) findViewById(R.id.favicon);
        // Without a favicon string, the image is reset and the favicon view is hidden.
        String faviconString = NGGOpenGraph.getFavicon(mUrl);
        final boolean isEmpty = TextUtils.isEmpty(faviconString);
        if (!isEmpty) {
            favicon.setImageURI(Uri.parse(faviconString));
        } else {
            favicon.setImageURI(Uri.parse(""));
        }
        favicon.setVisibility(isEmpty ? View.GONE : VISIBLE);
    }

    /**
     * Resets the card for reuse, but leaves mUrl, the click listener and visibility unchanged.
     */
    public void clear() {
        if (mCompositeSubscription != null) {
            mCompositeSubscription.clear();
        }
        SimpleDraweeView thumbnail = (SimpleDraweeView) findViewById(R.id.og_thumbnail);
        thumbnail.setImageURI(Uri.parse(""));
        // Undoes any fade started by setOpenGraphData, so the loading placeholder shows fully
        // opaque.
        thumbnail.clearAnimation();
        thumbnail.setAlpha(1.0f);
        FrescoUtil.setDraweeViewPlaceHolder(thumbnail, R.drawable.vector_image_loading);
        TextView url = (TextView) findViewById(R.id.og_url);
        url.setText("");
        TextView title = (TextView) findViewById(R.id.og_title);
        title.setText("");
        TextView description = (TextView) findViewById(R.id.og_description);
        description.setText("");
        SimpleDraweeView favicon = (SimpleDraweeView) findViewById(R.id.favicon);
        favicon.setImageURI(Uri.parse(""));
    }


}
