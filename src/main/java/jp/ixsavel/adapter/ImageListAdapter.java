/*
 * Lays a flat list of image and video models out as a grid of rows, three models per row, for a
 * RecyclerView. Each adapter position is a row, not a model: getItemCount rounds the model count
 * up to whole rows, getSubList slices out that row's models, and onBindViewHolder fills up to
 * three thumbnail slots from the slice. Row layouts cycle by position through big-left, same-size
 * and big-right variants, which onCreateViewHolder inflates by view type. Tapping a thumbnail
 * opens the image viewer activity, or on old platform versions hands a video to an external
 * player.
 */
package jp.ixsavel.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.model.view.talk.ImageModel;
import jp.ixsavel.model.view.talk.VideoModel;
import jp.ixsavel.view.activity.talk.ImageFlickActivity;
import jp.ixsavel.view.component.PhotoThumbnailView;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ViewHolder> {

    /**
     * Caches the three thumbnail slots of one row. Every row layout inflated in onCreateViewHolder
     * must contain all these IDs, because the layouts share this holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final PhotoThumbnailView firstImageView;
        private final PhotoThumbnailView secondImageView;
        private final PhotoThumbnailView thirdImageView;
        /**
         * Wrappers around the second and third slots, hidden when the row has fewer models.
         */
        private final View secondLayout;
        private final View thirdLayout;
        private final ImageView firstVideoPlayButton;
        private final ImageView secondVideoPlayButton;
        private final ImageView thirdVideoPlayButton;

        public ViewHolder(View itemView) {
            super(itemView);
            this.secondLayout = itemView.findViewById(R.id.second_thumbnail_layout);
            this.thirdLayout = itemView.findViewById(R.id.third_thumbnail_layout);
            this.firstImageView = (PhotoThumbnailView)itemView.findViewById(R.id.photo_view_first);
            this.secondImageView = (PhotoThumbnailView)itemView.findViewById(R.id.photo_view_second);
            this.thirdImageView = (PhotoThumbnailView)itemView.findViewById(R.id.photo_view_third);
            this.firstVideoPlayButton = (ImageView) itemView.findViewById(R.id.play_button_first);
            this.secondVideoPlayButton = (ImageView) itemView.findViewById(R.id.play_button_second);
            this.thirdVideoPlayButton = (ImageView) itemView.findViewById(R.id.play_button_third);
        }
    }

    /**
     * Holds one model, typed as Object because rows mix images and videos, and picks the
     * destination on tap from its runtime type. A model of any other type does nothing on tap.
     */
    public static class OnClickListener implements View.OnClickListener {

        private final Object model;

        public OnClickListener(Object model) {
            this.model = model;
        }

        @Override
        public void onClick(@NonNull View view) {
            if (model instanceof ImageModel) {
                ImageModel imageModel = (ImageModel)model;
                ImageFlickActivity.launchActivity(view.getContext(), imageModel.talkId(), imageModel.postId());
            } else if (model instanceof VideoModel) {
                VideoModel videoModel = (VideoModel) model;
                // On API 15 and below, a video is opened through an implicit ACTION_VIEW intent
                // for its high-quality URL, typed as MP4, so an installed player handles it. Newer
                // versions use the same viewer activity as images.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    Uri uri = Uri.parse(videoModel.movieUrlHq());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setDataAndType(uri, "video/mp4");
                    view.getContext().startActivity(intent);
                } else {
                    ImageFlickActivity.launchActivity(view.getContext(), videoModel.talkId(), videoModel.postId());
                }
            }
        }
    }

    /**
     * Number of models per row; getSubList and getItemCount both divide the flat list by it.
     */
    public static final int COLUMN_SIZE = 3;
    /**
     * View-type values returned by getItemViewType; any other value falls back to the big-left
     * layout.
     */
    private static final int BIG_LEFT = 1;
    private static final int SAME_ALL = 2;
    private static final int BIG_RIGHT = 3;
    private List<Object> mModels = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View mItemView;
        switch(viewType) {
            case BIG_RIGHT:
                mItemView = inflater.inflate(R.layout.view_image_list_big_right, parent, false);
                break;
            case SAME_ALL:
                mItemView = inflater.inflate(R.layout.view_image_list_same_all, parent, false);
                break;
            case BIG_LEFT:
            default:
                mItemView = inflater.inflate(R.layout.view_image_list_big_left, parent, false);
                break;
        }

        return new ViewHolder(mItemView);
    }

    /**
     * Appends to the existing models and redraws everything, since new models can change the last
     * row's contents as well as the row count.
     */
    public void addItems(@NonNull List<Object> models) {
        mModels.addAll(models);
        notifyDataSetChanged();
    }

    /**
     * 写真リストのレイアウト
     * 行ごとに BIG_LEFT, SAME_ALL, BIG_RIGHT を順に繰り返す
     */
    @Override
    public int getItemViewType(int position) {
        // The 3 here counts layout variants, not COLUMN_SIZE: rows 0 and 3 get BIG_LEFT, rows 1
        // and 4 get SAME_ALL, rows 2 and 5 get BIG_RIGHT.
        switch (position % 3) {
            case 1:
                return SAME_ALL;
            case 2:
                return BIG_RIGHT;
            case 0:
            default:
                return BIG_LEFT;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A position past the last row yields an empty slice, and the holder is then left as it
        // was.
        List<Object> rowModels = getSubList(position);
        if (rowModels.size() == 0) {
            return;
        }

        setModels:
        switch (rowModels.size()) {
            case 3:
                Object thirdModel = rowModels.get(2);
                setThirdModel(thirdModel, holder);
            case 2:
                Object secondModel = rowModels.get(1);
                setSecondModel(secondModel, holder);
            case 1:
                Object firstModel = rowModels.get(0);
                setFirstModel(firstModel, holder);
                break;
            default:
                break setModels;
        }

        // INVISIBLE keeps the empty slots' space in the layout instead of collapsing it. For a row
        // of two, slot two is shown and slot three is hidden.
        holder.secondLayout.setVisibility(rowModels.size() == 1 ? View.INVISIBLE : View.VISIBLE);
        holder.thirdLayout.setVisibility(rowModels.size() == 3 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Fills slot one from an image or video model. It sets the click target, the RT view flag when
     * postType() is 5, the play-button overlay for videos only, and the thumbnail. A model of any
     * other type changes nothing in the slot.
     */
    private void setFirstModel(Object model, ViewHolder holder) {
        if (model instanceof ImageModel) {
            ImageModel imageModel = (ImageModel) model;
            holder.firstImageView.setOnClickListener(new OnClickListener(imageModel));
            holder.firstImageView.setRtViewEnabled(imageModel.postType() == 5);
            holder.firstVideoPlayButton.setVisibility(View.GONE);
            // With an empty thumbnail the image is cleared, so a recycled view does not keep
            // the previous row's picture.
            holder.firstImageView.setImageURI(TextUtils.isEmpty(imageModel.thumbnail()) ? null : Uri.parse(imageModel.thumbnail()));
        } else if (model instanceof VideoModel) {
            VideoModel videoModel = (VideoModel) model;
            holder.firstImageView.setOnClickListener(new OnClickListener(videoModel));
            holder.firstImageView.setRtViewEnabled(videoModel.postType() == 5);
            holder.firstVideoPlayButton.setVisibility(View.VISIBLE);
            holder.firstImageView.setImageURI(TextUtils.isEmpty(videoModel.thumbnailUrl()) ? null : Uri.parse(videoModel.thumbnailUrl()));
        }
    }

    /**
     * Same as setFirstModel, for slot two.
     */
    private void setSecondModel(Object model, ViewHolder holder) {
        if (model instanceof ImageModel) {
            ImageModel imageModel = (ImageModel) model;
            holder.secondImageView.setOnClickListener(new OnClickListener(imageModel));
            holder.secondImageView.setRtViewEnabled(imageModel.postType() == 5);
            holder.secondVideoPlayButton.setVisibility(View.GONE);
            holder.secondImageView.setImageURI(TextUtils.isEmpty(imageModel.thumbnail()) ? null : Uri.parse(imageModel.thumbnail()));
        } else if (model instanceof VideoModel) {
            VideoModel videoModel = (VideoModel) model;
            holder.secondImageView.setOnClickListener(new OnClickListener(videoModel));
            holder.secondImageView.setRtViewEnabled(videoModel.postType() == 5);
            holder.secondVideoPlayButton.setVisibility(View.VISIBLE);
            holder.secondImageView.setImageURI(TextUtils.isEmpty(videoModel.thumbnailUrl()) ? null : Uri.parse(videoModel.thumbnailUrl()));
        }
    }

    /**
     * Same as setFirstModel, for slot three.
     */
    private void setThirdModel(Object model, ViewHolder holder) {
        if (model instanceof ImageModel) {
            ImageModel imageModel = (ImageModel) model;
            holder.thirdImageView.setOnClickListener(new OnClickListener(imageModel));
            holder.thirdImageView.setRtViewEnabled(imageModel.postType() == 5);
            holder.thirdVideoPlayButton.setVisibility(View.GONE);
            holder.thirdImageView.setImageURI(TextUtils.isEmpty(imageModel.thumbnail()) ? null : Uri.parse(imageModel.thumbnail()));
        } else if (model instanceof VideoModel) {
            VideoModel videoModel = (VideoModel) model;
            holder.thirdImageView.setOnClickListener(new OnClickListener(videoModel));
            holder.thirdImageView.setRtViewEnabled(videoModel.postType() == 5);
            holder.thirdVideoPlayButton.setVisibility(View.VISIBLE);
            holder.thirdImageView.setImageURI(TextUtils.isEmpty(videoModel.thumbnailUrl()) ? null : Uri.parse(videoModel.thumbnailUrl()));
        }
    }

    /**
     * Returns the row's models as a view into mModels, with both ends clamped to the list size.
     * With 7 models, row 2 gives start 6 and end min(9, 7) = 7, so one model. Row 3 clamps start 9
     * and end 12 both to 7, which gives an empty list.
     */
    public List<Object> getSubList(int position) {
        int listSize = mModels.size();
        int startPosition = position * COLUMN_SIZE;
        if (listSize <= startPosition) {
            startPosition = listSize;
        }
        int endPosition = COLUMN_SIZE * (position + 1);
        if (listSize <= endPosition) {
            endPosition = listSize;
        }
        return mModels.subList(startPosition, endPosition);
    }

    @Override
    public int getItemCount() {
        // Rounds up. With 7 models, 7 / 3 = 2 full rows plus 1 for the remainder gives 3 rows;
        // with no models the count is 0.
        int withRemained = mModels.size() % COLUMN_SIZE > 0 ? 1 : 0;
        return mModels.size() != 0 ? (mModels.size() / COLUMN_SIZE + withRemained) : 0;
    }
}
