/*
 * Shows talks as checkable rows around a single selected talk ID and reports that talk to a
 * listener. Binding checks the row whose talk ID matches mSelectedTalkId and calls the listener
 * for it. When no ID is set, the first row becomes the selection as it binds. Tapping a row or its
 * checkbox stores that talk's ID, triggers a full rebind and calls the listener.
 */
package jp.ixsavel.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;

/**
 * Adapter for Talk selectable list in ReTalk Dialog.
 */
public class ReTalkDialogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<NGGTalk> mList;
    private String mSelectedTalkId;
    /**
     * It is used without a null check on bind and on click, so setOnClickListener must be called
     * before rows bind.
     */
    private OnClickListener mListener; // 選択時のリスナ

    public ReTalkDialogListAdapter(String defaultSelectedTalkId) {
        mList = new ArrayList<>();
        mSelectedTalkId = defaultSelectedTalkId;
    }

    /**
     * The full refresh re-checks every row's checkbox against the new ID.
     */
    private void setSelectedTalkID(String selectedTalkId) {
        mSelectedTalkId = selectedTalkId;
        notifyDataSetChanged();
    }

    /**
     * Appends to the rows already held, and talks must not be null.
     */
    public void setTalkList(List<NGGTalk> talks) {
        mList.addAll(talks);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new CheckableMemberTalkView(
                inflater.inflate(R.layout.item_select_talk, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Skips positions past the list and holders of another type.
        if (position >= getItemCount() || !(holder instanceof CheckableMemberTalkView)) {
            return;
        }
        final NGGTalk talk = mList.get(position);
        CheckableMemberTalkView viewHolder = (CheckableMemberTalkView) holder;
        viewHolder.bind(talk);

        if (TextUtils.isEmpty(mSelectedTalkId)) { // 選択されているトークがない場合
            if (position == 0) { // 初めの１行目を選択状態にする
                // The ID is stored without a refresh, so later binds treat this row as the
                // selection.
                mSelectedTalkId = talk.getTalkId();
                viewHolder.setChecked(true);
                mListener.onClick(talk);
            }
        } else {
            // Each bind of the selected row also notifies the listener, so the listener can be
            // called again whenever that row rebinds, including right after a click.
            viewHolder.setChecked(mSelectedTalkId.equals(talk.getTalkId()));
            if (mSelectedTalkId.equals(talk.getTalkId())) {
                mListener.onClick(talk);
            }
        }
        // The row and its checkbox get the same handler, so tapping either one selects the talk.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedTalkID(talk.getTalkId());
                mListener.onClick(talk);
            }
        });
        holder.itemView.findViewById(R.id.talk_select_checkbox)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectedTalkID(talk.getTalkId());
                        mListener.onClick(talk);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * セルクリック時のリスナ
     */
    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    /**
     * リスナインターフェース
     */
    public interface OnClickListener {
        void onClick(NGGTalk talk);
    }

    /**
     * View Holder
     */
    class CheckableMemberTalkView extends RecyclerView.ViewHolder {

        public CheckableMemberTalkView(View itemView) {
            super(itemView);
        }

        /**
         * Looks up the thumbnail and title views on itemView at each bind, because the holder
         * keeps no view references.
         */
        public void bind(NGGTalk talk) {
            // With no thumbnail, the image is cleared so a recycled view shows no earlier image.
            SimpleDraweeView avatarImageView =
                    (SimpleDraweeView) itemView.findViewById(R.id.talk_thumbnail);
            if (talk.getThumbnail() != null) {
                avatarImageView.setImageURI(Uri.parse(talk.getThumbnail()));
            } else {
                avatarImageView.setImageURI((Uri) null);
            }
            TextView nameText = (TextView) itemView.findViewById(R.id.talk_title);
            nameText.setText(talk.getName());
        }

        public void setChecked(boolean checked) {
            CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.talk_select_checkbox);
            checkBox.setChecked(checked);
        }
    }
}
