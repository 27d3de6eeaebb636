/*
 * Row holder that shows up to three post thumbnails side by side from search results. bind copies
 * the given pairs into the holder's own list and fills each of the three image views from the
 * matching post's thumbnail, or clears it. onClick maps the tapped view back to the same index in
 * that list. A tap opens the image viewer for that post's talk and post id and posts a click event
 * with the talk id.
 */
package jp.ixsavel.view.search;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.reset.model.event.SearchedPostClickEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.view.activity.talk.ImageFlickActivity;

public class SearchImageListViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    private SimpleDraweeView mImageView1;
    private SimpleDraweeView mImageView2;
    private SimpleDraweeView mImageView3;
    /**
     * Owned by the holder and refilled on every bind; onClick indexes into it, so its order has to
     * match the order of the three views.
     */
    private List<Pair<NGGPost,String>> mImageList = new ArrayList<Pair<NGGPost,String>>();

    public SearchImageListViewHolder(View v) {
        super(v);
        mImageView1 = (SimpleDraweeView) v.findViewById(R.id.image_1);
        mImageView1.setOnClickListener(this);
        mImageView2 = (SimpleDraweeView) v.findViewById(R.id.image_2);
        mImageView2.setOnClickListener(this);
        mImageView3 = (SimpleDraweeView) v.findViewById(R.id.image_3);
        mImageView3.setOnClickListener(this);
    }

    public void bind(List<Pair<NGGPost,String>> imageList) {
        mImageList.clear();
        mImageList.addAll(imageList);

        int listSize = mImageList.size();
        // The loop always makes three passes. A slot past the end of the list gets an empty url,
        // which loadResizeImage treats as clear only: a list of two leaves image_3 blank. Entries
        // after the third stay in mImageList but are never shown.
        for(int i = 0; i < 3; i++) {
            String url = "";
            if(i < listSize) {
                url = mImageList.get(i).first.getThumbnail();
            }

            if(i == 0) {
                loadResizeImage(url, mImageView1);
            } else if (i == 1) {
                loadResizeImage(url, mImageView2);
            } else if (i == 2) {
                loadResizeImage(url, mImageView3);
            }
        }
    }

    public void loadResizeImage(String avatar, SimpleDraweeView draweeView) {
        if (draweeView == null) return;
        // Clearing first means a recycled view never keeps an older image, either while a new one
        // loads or when the url is empty.
        draweeView.setImageURI("");
        if (TextUtils.isEmpty(avatar)) return;
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatar));
        // Decoding is capped at a square whose side is the dp128 dimension, so large source images
        // are scaled down before they are shown.
        int size = itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp128);
        requestBuilder.setResizeOptions(new ResizeOptions(size, size));
        draweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(requestBuilder.build()).build());
    }


    @Override
    public void onClick(View v) {
        int maxSize = mImageList.size();
        NGGPost postData = null;
        // The size checks stop a tap on an empty slot from indexing past the list; such a tap
        // leaves postData null and returns.
        if(v == mImageView1 && maxSize >= 1) {
            postData = mImageList.get(0).first;
        } else if(v == mImageView2 && maxSize >= 2) {
            postData = mImageList.get(1).first;
        } else if (v == mImageView3 && maxSize >= 3) {
            postData = mImageList.get(2).first;
        }

        if (postData == null) return;
        // The post id is cast to int for the launcher, which keeps only its low 32 bits.
        ImageFlickActivity.launchActivityFromSearch(v.getContext(),postData.getTalkId(), (int) postData.getPostId());
        BusProvider.getInstance().post(
                new SearchedPostClickEvent(postData.getTalkId()));
    }

}
