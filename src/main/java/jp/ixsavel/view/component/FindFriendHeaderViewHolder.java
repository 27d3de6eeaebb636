/*
 * Header row whose button opens FindFriendActivity, saves a true find-friend show status in app
 * settings and posts a ClickFindFriendHeaderEvent on the shared bus so other components can react
 * to the click.
 */
package jp.ixsavel.view.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.event.ClickFindFriendHeaderEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.view.activity.FindFriendActivity;
import jp.ixsavel.view.listener.OnSingleClickListener;

public class FindFriendHeaderViewHolder extends RecyclerView.ViewHolder {
    public FindFriendHeaderViewHolder(View itemView) {
        super(itemView);
        Button findButton = (Button) itemView.findViewById(R.id.home_find_button);
        findButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                FindFriendActivity.launchActivity(view.getContext());
                AppSettingUtil.saveFindFriendShowStatus(itemView.getContext(), true);
                BusProvider.getInstance().post(new ClickFindFriendHeaderEvent());
            }
        });
    }
}
