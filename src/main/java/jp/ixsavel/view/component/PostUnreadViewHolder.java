/*
 * A row marking unread posts; setBackgroundColor recolours the unread label's background shape in
 * place.
 */
package jp.ixsavel.view.component;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.ixsavel.R;

public class PostUnreadViewHolder extends RecyclerView.ViewHolder {

    public PostUnreadViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The label is looked up on every call, and only a GradientDrawable background is recoloured;
     * any other background is left as it is.
     */
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        View unreadTextView = itemView.findViewById(R.id.unread_text);
        Drawable drawable = unreadTextView.getBackground();
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable)drawable).setColor(backgroundColor);
        }
    }
}
