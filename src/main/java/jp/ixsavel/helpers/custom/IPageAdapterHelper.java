/*
 * Lets a RecyclerView adapter set page width when a view is created and set spacing per position
 * when it is bound.
 */
package jp.ixsavel.helpers.custom;

import android.view.View;
import android.view.ViewGroup;

public interface IPageAdapterHelper {
    void onCreateViewHolder(ViewGroup parent, View itemView);

    void onBindViewHolder(View itemView, int position, int itemCount);
}
