/*
 * Holds the users shown in a RecyclerView, each bound through ClapUserViewHolder from the
 * item_horizontal_user layout. setClapUsers replaces the whole list. insertCurrentUser first drops
 * every entry with the same user id and then puts the given user at position 0, so after the call
 * exactly one entry carries that id, at the front.
 */
package jp.ixsavel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.model.api.GoodUsersDto;
import jp.ixsavel.view.timeline.postdetail.ClapUserViewHolder;

public class ClapUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<GoodUsersDto> mClapUsers = new ArrayList<>();

    public void setClapUsers(List<GoodUsersDto> clapUsers) {
        mClapUsers.clear();
        mClapUsers.addAll(clapUsers);
        notifyDataSetChanged();
    }

    public void insertCurrentUser(GoodUsersDto user) {
        removeItem(user);
        mClapUsers.add(0, user);
        notifyItemInserted(0);
    }

    private void removeItem(GoodUsersDto user) {
        Iterator<GoodUsersDto> iterator = mClapUsers.iterator();
        while(iterator.hasNext()) {
            GoodUsersDto dto = iterator.next();
            // Entries match by user id, not by object identity, and every match is removed.
            // dto.user.userId is dereferenced for each entry, so it must be non-null throughout
            // the list.
            if (dto.user.userId.equals(user.user.userId)) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ClapUserViewHolder(inflater.inflate(R.layout.item_horizontal_user, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ClapUserViewHolder) holder).bind(mClapUsers.get(position));
    }

    @Override
    public int getItemCount() {
        return mClapUsers.size();
    }
}
