/*
 * Binds one tile of a background picker list, which can hold a built-in Background, a user
 * CustomBackground or a local image Uri. Tapping the image posts a selection event with the
 * adapter position on the shared Otto bus. The close button asks for confirmation and then posts a
 * delete event, but only for CustomBackground or Uri items. Mask and close-button visibility
 * depend on the item type, a global mask color and full-screen mode, which comes from the caller,
 * the hosting activity or a bus event. The bus handler only receives events between register() and
 * unregister().
 */
package jp.ixsavel.view.timeline.custom;

import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import jp.ixsavel.R;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.Background;
import jp.ixsavel.data.model.CustomBackground;
import jp.ixsavel.reset.model.event.TalkCustomBackgroundCloseButtonEvent;
import jp.ixsavel.reset.model.event.TalkCustomBackgroundEvent;
import jp.ixsavel.reset.model.event.TalkCustomDeleteEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.view.activity.talk.custom.TalkCustomSettingActivity;

public class TalkCustomBackgroundViewHolder extends RecyclerView.ViewHolder {
    protected final SimpleDraweeView mBackgroundImage;
    protected final View mMaskView;
    protected final View mCloseButton;
    /**
     * Last non-null item given to bind, so the mask can be redrawn later without the caller
     * passing the item again.
     */
    protected Object mBackground;
    /**
     * Tracks bus registration so that calling unregister twice, or before register, never reaches
     * Otto's unregister.
     */
    private boolean mIsRegistered;

    public TalkCustomBackgroundViewHolder(View itemView) {
        super(itemView);
        mBackgroundImage = (SimpleDraweeView) itemView.findViewById(R.id.background_image);
        mMaskView = itemView.findViewById(R.id.mask_view);
        mCloseButton = itemView.findViewById(R.id.close_button);
    }

    public void bind(final int position, final Object background, boolean isFullScreenMode) {
        // A null item returns before anything is reset, so a recycled holder keeps the previous
        // item's image and listeners.
        if (background == null) {
            return;
        }
        mBackground = background;
        if (background instanceof Background) {
            final Background systemBackground = (Background) background;
            // Without an image nothing is loaded and the old picture is not cleared.
            if (systemBackground.image != null) {
                ImageUtil.loadImageWithMaxSize(systemBackground.image.url, mBackgroundImage, systemBackground.image.size.width, systemBackground.image.size.height, false, true);
            }

            mBackgroundImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is captured at bind time, so the event carries that position
                    // until the holder is bound again.
                    BusProvider.getInstance().post(new TalkCustomBackgroundEvent(position, systemBackground));
                }
            });
        } else if (background instanceof CustomBackground){
            final CustomBackground customBackground = (CustomBackground) background;
            if (customBackground.image != null) {
                ImageUtil.loadImageWithMaxSize(customBackground.image.url, mBackgroundImage, customBackground.image.size.width, customBackground.image.size.height, false, true);
            }
            mBackgroundImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BusProvider.getInstance().post(new TalkCustomBackgroundEvent(position, customBackground));
                }
            });
        } else if (background instanceof Uri) {
            mBackgroundImage.setImageURI((Uri) background);
            mBackgroundImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BusProvider.getInstance().post(new TalkCustomBackgroundEvent(position, (Uri) background));
                }
            });
        }
        // Runs after the type branches and for every item type, so visibility always matches the
        // newly bound item.
        bindMaskView(background, isFullScreenMode);

        // Set for every type, but the confirm callback posts only for Uri or CustomBackground; for
        // a Background the button is already hidden.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Shows an empty title, and Cancel passes a null listener, so it only dismisses
                // the dialog.
                AlertUtil.showAlert(view.getContext(), "",
                        view.getContext().getString(R.string.talk_custom_image_delete_confirm),
                        view.getContext().getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (background instanceof Uri) {
                                    BusProvider.getInstance().post(new TalkCustomDeleteEvent(position, (Uri) background));
                                } else if (background instanceof CustomBackground) {
                                    BusProvider.getInstance().post(new TalkCustomDeleteEvent(position, (CustomBackground) background));
                                }
                            }
                        },
                        view.getContext().getString(android.R.string.cancel), null);
            }
        });
    }

    /**
     * Re-evaluates mask and close button for the stored item when full-screen mode changes without
     * a rebind.
     */
    public void bindMaskView(boolean isFullScreenMode) {
        bindMaskView(mBackground, isFullScreenMode);
    }

    public void register() {
        BusProvider.getInstance().register(this);
        mIsRegistered = true;
    }

    public void unregister() {
        if (mIsRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsRegistered = false;
        }
    }

    private void bindMaskView(Object background, boolean isFullScreenMode) {
        if (background instanceof Background) {
            mMaskView.setVisibility(View.GONE);
            mCloseButton.setVisibility(View.GONE);
        } else if (background instanceof CustomBackground || background instanceof Uri){
            // With no global mask color set, the mask keeps whatever color it had before.
            if (ApplicationConst.talkCustomGlobalSetting != null && ApplicationConst.talkCustomGlobalSetting.userCustomBackgroundMaskColor != null) {
                mMaskView.setBackgroundColor(ApplicationConst.talkCustomGlobalSetting.userCustomBackgroundMaskColor.getColor());
            }
            mMaskView.setVisibility(View.VISIBLE);
            // Either flag hides the button; for example, with false passed in but the activity in
            // full-screen mode, it is GONE.
            mCloseButton.setVisibility(isFullScreenMode || isFullScreenMode() ? View.GONE : View.VISIBLE);
        } else {
            mMaskView.setVisibility(View.GONE);
            mCloseButton.setVisibility(View.GONE);
        }
    }

    private boolean isFullScreenMode() {
        // Any other hosting context counts as not full screen.
        if (itemView.getContext() instanceof TalkCustomSettingActivity) {
            return ((TalkCustomSettingActivity) itemView.getContext()).isFullScreenMode();
        } else {
            return false;
        }
    }

    @Subscribe
    public void handleTalkCustomBackgroundCloseButtonEvent(TalkCustomBackgroundCloseButtonEvent event) {
        // event.hide stands in for the full-screen flag, so hide=false still hides the button
        // while the activity reports full-screen mode.
        bindMaskView(mBackground, event.hide);
    }
}
