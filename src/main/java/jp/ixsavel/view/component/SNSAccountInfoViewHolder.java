/*
 * Shows one external account connection in a list row: an icon, a status text, and either the
 * connected account's name or a connect button. setHolderView chooses texts, icons and padding
 * from the type number and hasConnected. The button and the container both send their taps to this
 * holder's onClick.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.entities.view.SNSConnectionInfo;

public class SNSAccountInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Public and final, so adapters can read the views directly once the constructor has looked
     * them up.
     */
    final public TextView mSNSConnectionNameTextView;
    final public TextView mSNSConnectionInfoTextView;
    final public ImageView mmSNSTypeImageView;
    final public ImageButton mSNSConnectionImageButton;
    final public View mContainerView;

    public SNSAccountInfoViewHolder(View itemView) {
        super(itemView);
        mSNSConnectionInfoTextView = (TextView) itemView.findViewById(R.id.sns_connection_info_text_view);
        mSNSConnectionNameTextView = (TextView) itemView.findViewById(R.id.sns_connection_name_text_view);
        mmSNSTypeImageView = (ImageView) itemView.findViewById(R.id.sns_type_image_view);
        mSNSConnectionImageButton = (ImageButton) itemView.findViewById(R.id.sns_connection_button);
        mContainerView = itemView.findViewById(R.id.sns_account_container_view);
        mSNSConnectionImageButton.setOnClickListener(this);
        mContainerView.setOnClickListener(this);
    }

    public void setHolderView(@NonNull SNSConnectionInfo snsConnectionInfo) {
        final Context context = mmSNSTypeImageView.getContext();
        // Used as top padding on the status text in the cases below.
        final int padding = context.getResources().getDimensionPixelOffset(R.dimen.dp6);

        // type: 1 = Twitter, 2 = Facebook, 3 = phone book
        if (snsConnectionInfo.hasConnected) {
            mSNSConnectionImageButton.setVisibility(View.GONE);
            mSNSConnectionNameTextView.setVisibility(View.VISIBLE);
            mSNSConnectionNameTextView.setText(snsConnectionInfo.name);
            if (snsConnectionInfo.type == 1) {
                mSNSConnectionInfoTextView.setText(mSNSConnectionInfoTextView.getContext().getString(R.string.label_sns_connection_twitter_connected));
                mmSNSTypeImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sns_connection_twitter_on));
                // Connected Twitter and Facebook rows have no top padding. Connected phone book
                // and every unconnected type get dp6.
                mSNSConnectionInfoTextView.setPaddingRelative(0,0,0,0);
            } else if (snsConnectionInfo.type == 2) {
                mSNSConnectionInfoTextView.setText(mSNSConnectionInfoTextView.getContext().getString(R.string.label_sns_connection_facebook_connected));
                mmSNSTypeImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sns_connection_facebook_on));
                mSNSConnectionInfoTextView.setPaddingRelative(0,0,0,0);
            } else if (snsConnectionInfo.type == 3) {
                mSNSConnectionInfoTextView.setText(mSNSConnectionInfoTextView.getContext().getString(R.string.label_sns_connection_phone_book_connected));
                mmSNSTypeImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sns_connection_phone_book_on));
                mSNSConnectionInfoTextView.setPaddingRelative(0,padding,0,0);
            }
        } else {
            // When not connected, the connect button is shown and the name is hidden. The name
            // text is not cleared.
            mSNSConnectionImageButton.setVisibility(View.VISIBLE);
            mSNSConnectionNameTextView.setVisibility(View.GONE);
            // For any type other than 1, 2 or 3, only the visibility changes. The text, icon and
            // padding keep what an earlier bind set.
            if (snsConnectionInfo.type == 1) {
                mSNSConnectionInfoTextView.setText(mSNSConnectionInfoTextView.getContext().getString(R.string.label_sns_connection_twitter_unconnect));
                mmSNSTypeImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sns_connection_twitter_off));
                mSNSConnectionInfoTextView.setPaddingRelative(0,padding,0,0);
            } else if (snsConnectionInfo.type == 2) {
                mSNSConnectionInfoTextView.setText(mSNSConnectionInfoTextView.getContext().getString(R.string.label_sns_connection_facebook_unconnect));
                mmSNSTypeImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sns_connection_facebook_off));
                mSNSConnectionInfoTextView.setPaddingRelative(0,padding,0,0);
            } else if (snsConnectionInfo.type == 3) {
                mSNSConnectionInfoTextView.setText(mSNSConnectionInfoTextView.getContext().getString(R.string.label_sns_connection_phone_book_unconnect));
                mmSNSTypeImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sns_connection_phone_book_off));
                mSNSConnectionInfoTextView.setPaddingRelative(0,padding,0,0);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }
}
