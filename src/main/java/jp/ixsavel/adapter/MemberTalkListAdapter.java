/*
 * Shows a list of talks, each row with a thumbnail and a name. On a tap it reports to a registered
 * callback and then opens that talk's timeline by its ID. setTalkList replaces the whole list and
 * redraws every row.
 */
package jp.ixsavel.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;

public class MemberTalkListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<NGGTalk> mMemberTalkList;
    private OnClickListener mListener;

    public MemberTalkListAdapter() {
        mMemberTalkList = new ArrayList<>();
    }

    /**
     * Copies the given talks into the adapter's own list, so later changes to the caller's list
     * are not seen until this is called again.
     */
    public void setTalkList(List<NGGTalk> talkList) {
        mMemberTalkList.clear();
        mMemberTalkList.addAll(talkList);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View mItemView = inflater.inflate(R.layout.item_member_talk_list, parent, false);
        return new MemberTalkView(mItemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A position past the list leaves the row unbound.
        if (position >= getItemCount()) {
            return;
        }
        final MemberTalkView memberTalkView = (MemberTalkView) holder;
        final NGGTalk talk = mMemberTalkList.get(position);
        // The listener captures this row's talk and is replaced on every bind, so a recycled row
        // opens the talk it now shows. mListener is called without a check, so setOnClickListener
        // must run before any row can be tapped.
        memberTalkView.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick();
                BaseTimeLineActivity.launchActivityByTalkId(v.getContext(),
                        talk.getTalkId(), true, null);
            }
        });
        memberTalkView.bind(mMemberTalkList.get(position));
    }

    @Override
    public int getItemCount() {
        return mMemberTalkList.size();
    }

    class MemberTalkView extends RecyclerView.ViewHolder {

        public MemberTalkView(View itemView) {
            super(itemView);
        }

        /**
         * Looks up the views on each bind instead of caching them in the holder.
         */
        public void bind(NGGTalk talk) {
            // A null thumbnail clears the image, so a recycled row does not keep the previous
            // talk's thumbnail.
            if (talk.getThumbnail() != null) {
                ((SimpleDraweeView) itemView.findViewById(R.id.member_talk_thumbnail))
                        .setImageURI(Uri.parse(talk.getThumbnail()));
            } else {
                ((SimpleDraweeView) itemView.findViewById(R.id.member_talk_thumbnail))
                        .setImageURI((Uri) null);
            }
            ((TextView) itemView.findViewById(R.id.member_talk_title)).setText(talk.getName());
        }
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    /**
     * Called with no arguments just before a row's talk is opened.
     */
    public interface OnClickListener {
        void onClick();
    }
}
