/*
 * Hosts a nested horizontal RecyclerView of users who clapped. The constructor creates one
 * ClapUserAdapter per holder, and setClapUsers hands each new list to that adapter, so the nested
 * list and its adapter are reused across binds.
 */
package jp.ixsavel.view.timeline.postdetail;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.ClapUserAdapter;
import jp.ixsavel.model.api.GoodUsersDto;

/**
 * 水平方向にユーザーを並べるリストを持つViewHolder
 */
public class HorizontalUserViewHolder extends RecyclerView.ViewHolder {

    private ClapUserAdapter mAdapter;
    private RecyclerView mRecyclerView;

    public HorizontalUserViewHolder(View itemView) {
        super(itemView);
        mRecyclerView = (RecyclerView) itemView.findViewById(R.id.horizontal_user_list);
        mAdapter = new ClapUserAdapter();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void setClapUsers(List<GoodUsersDto> clapUsers) {
        mAdapter.setClapUsers(clapUsers);
    }
}
