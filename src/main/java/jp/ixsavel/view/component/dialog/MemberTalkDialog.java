/*
 * Bottom-sheet style dialog that lists talks in a RecyclerView under a count label. The Builder
 * creates the dialog, fills in the list and count, and shows it. Tapping any item dismisses the
 * dialog.
 */
package jp.ixsavel.view.component.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.MemberTalkListAdapter;
import jp.ixsavel.dao.NGGTalk;

public class MemberTalkDialog extends Dialog {

    private MemberTalkListAdapter mAdapter;

    public MemberTalkDialog(Context context) {
        // Chains to the themed constructor, then makes the window full width and content height,
        // pins it to the bottom, and inflates the layout.
        this(context, R.style.BottomSheetDialogTheme);

        this.setCanceledOnTouchOutside(true);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.getWindow().setGravity(Gravity.BOTTOM);

        this.setContentView(R.layout.dialog_member_talk_list);

        // The content view must be set before this call and before setTalkCount, because both look
        // up views inside it; the two-argument constructor alone sets no layout and leaves
        // mAdapter null.
        initRecyclerView();
    }

    public MemberTalkDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private void initRecyclerView() {
        RecyclerView rvTalkList = (RecyclerView)findViewById(R.id.member_talk_list);

        rvTalkList.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new MemberTalkListAdapter();
        mAdapter.setOnClickListener(new MemberTalkListAdapter.OnClickListener() {
            @Override
            public void onClick() {
                // Any item tap dismisses the dialog, which also fires a dismiss listener set
                // through the Builder.
                dismiss();
            }
        });
        rvTalkList.setAdapter(mAdapter);
    }

    public void setTalkList(List<NGGTalk> list) {
        mAdapter.setTalkList(list);
    }

    public void setTalkCount(int count) {
        TextView tvTalkCount = (TextView)findViewById(R.id.member_talk_count);
        tvTalkCount.setText(getContext().getResources().getString(R.string.label_member_talk_count, count));
    }

    public static class Builder {
        private MemberTalkDialog mDialog;

        public Builder(Context context) {
            mDialog = new MemberTalkDialog(context);
        }

        public Builder setTalk(List<NGGTalk> talkList) {
            mDialog.setTalkList(talkList);
            // The label shows the list size, so talkList must be non-null.
            mDialog.setTalkCount(talkList.size());
            return this;
        }

        public Builder setDismissListener(DialogInterface.OnDismissListener listener) {
            mDialog.setOnDismissListener(listener);
            return this;
        }

        public void show() {
            mDialog.show();
        }
    }

}
