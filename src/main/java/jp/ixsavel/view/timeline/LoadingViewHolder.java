/*
 * Builds the row holder for a loading spinner and tints its indeterminate drawable once at
 * construction, using the talk's custom color when one is set and the app red otherwise.
 */
package jp.ixsavel.view.timeline;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import jp.ixsavel.R;
import jp.ixsavel.data.model.TalkUiSetting;

public class LoadingViewHolder extends RecyclerView.ViewHolder {

    private ProgressBar mProgressBar;

    public LoadingViewHolder(View itemView, TalkUiSetting setting) {
        super(itemView);
        mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        Context context = itemView.getContext();
        int progressBarColor = ContextCompat.getColor(context, R.color.app_red);
        // The setting and its color must both be non-null to override the default; a null setting
        // keeps the app red.
        if (setting != null && setting.color != null) {
            progressBarColor = setting.color.rgba.getColor();
        }
        // SRC_IN keeps the drawable's shape and alpha but replaces its pixels with the chosen
        // color.
        mProgressBar.getIndeterminateDrawable().setColorFilter(
                progressBarColor,
                PorterDuff.Mode.SRC_IN);
    }
}
