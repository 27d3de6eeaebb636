/*
 * A list row with two buttons that post events on the shared bus. One asks to read the talk from
 * its first post and the other from its latest post. Each event carries the talk id and code
 * captured when the holder is constructed. News talks also show an attention message.
 */
package jp.ixsavel.view.timeline.talkmenu;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.event.ClickReadFirstPostEvent;
import jp.ixsavel.reset.model.event.ClickReadLatestPostEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;

public class TalkLoadButtonViewHolder extends RecyclerView.ViewHolder {

    public TalkLoadButtonViewHolder(View view, boolean isNews, final String talkId, final String talkCode) {
        super(view);
        //Set action
        view.findViewById(R.id.talk_menu_load_from_first).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getInstance().post(new ClickReadFirstPostEvent(talkId, talkCode));
            }
        });
        view.findViewById(R.id.talk_menu_load_latest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getInstance().post(new ClickReadLatestPostEvent(talkId, talkCode));
            }
        });

        // show message
        if (isNews) {
            // The message is only ever made visible here. For other talks, the visibility from the
            // layout applies.
            view.findViewById(R.id.news_talk_attention).setVisibility(View.VISIBLE);
        }
    }

}
