/*
 * Builds one ViewPager page per stamp pack, each a four-column grid of stamps filled by its own
 * StampAdapter. The pack id is formatted to four digits and picks the source. The history pack
 * reads the saved stamp history, and every other pack lists its thumbnails from assets through
 * StampHelper. Pages are added to and removed from the container directly, and the page view
 * itself is the key object.
 */
package jp.ixsavel.view.component.keyboard;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.helpers.StampHelper;

public class StampPagerAdapter extends PagerAdapter {

    private final List<Integer> mPackIds;

    public StampPagerAdapter(final List<Integer> packIds) {
        mPackIds = packIds;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        final Context context = container.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        boolean disableOverScroll = false;

        View view = inflater.inflate(R.layout.view_stamp_list, container, false);
        view.setTag(mPackIds.get(position));

        RecyclerView list = (RecyclerView) view.findViewById(R.id.stamp_list);
        StampAdapter adapter = new StampAdapter();
        list.setLayoutManager(new GridLayoutManager(context, 4));
        list.setAdapter(adapter);
        try {
            // %04d pads to four characters with the sign counted in the width, so the history id
            // -1 becomes "-001" and pack 16 becomes "0016".
            final String packId = String.format("%04d", mPackIds.get(position));
            List<String> pathList;
            if (packId.equals("-001")) {
                pathList = StampHelper.loadStampHistory(context);
            } else {
                pathList = StampHelper.getStampThumbnailPathList(context, packId);
            }
            adapter.setStampIds(pathList);
            // 8件以下ではオーバースクロールしないようにする
            if (pathList != null && pathList.size() <= 8) {
                // With four columns, eight stamps or fewer fit in at most two rows. A null list
                // leaves overscroll enabled.
                disableOverScroll = true;
            }
            list.setOverScrollMode(disableOverScroll ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
        } catch (IOException e) {
            // If loading throws, setStampIds and setOverScrollMode are both skipped, so the page
            // is still added with an empty grid and the list's default overscroll mode.
            e.printStackTrace();
        }
        // The pager expects instantiateItem to add the view itself. The returned view is the
        // object that isViewFromObject and destroyItem later receive.
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return mPackIds.size();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);
    }
}
