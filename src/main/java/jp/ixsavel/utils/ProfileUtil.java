/*
 * Computes pixel heights for parts of a profile screen by adding dimension resources. Each list
 * row counts as its cell height plus a shared margin. getUserDummyCellHeight subtracts the header
 * and the user rows from the screen height to size a filler cell.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.ixsavel.R;

public class ProfileUtil {

    public static int getMainTalkHeight(@NonNull Context context) {
        int mainTalkHeight = context.getResources().getDimensionPixelSize(R.dimen.profile_talk_cell_height)
                +  (context.getResources().getDimensionPixelSize(R.dimen.profile_cell_margin_height));
        return mainTalkHeight;
    }

    /**
     * Each talk row is cell height plus margin. With a 60 px cell, an 8 px margin, 3 talks and
     * hasMore true, the result is 68 * 3 = 204 plus the more-talks height.
     */
    public static int getOwnerTalksHeight(@NonNull Context context, int ownerTalksCount, boolean hasMore) {
        int ownerTalksHeight = (context.getResources().getDimensionPixelSize(R.dimen.profile_talk_cell_height)
                                +  (context.getResources().getDimensionPixelSize(R.dimen.profile_cell_margin_height))
                ) * ownerTalksCount;
        ownerTalksHeight += hasMore ? context.getResources().getDimensionPixelSize(R.dimen.profile_more_talks_height) : 0;
        return ownerTalksHeight;
    }

    public static int getTalkCreateCellHeight(@NonNull Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.profile_create_talk_cell_height)
                + context.getResources().getDimensionPixelSize(R.dimen.profile_create_talk_cell_margin_height);
    }

    public static int getGroupTalksHeight(@NonNull Context context, int count) {
        // With no group talks the header and its margin are left out too, so the section takes no
        // space.
        if (count == 0) {
            return 0;
        }

        int height = context.getResources().getDimensionPixelSize(R.dimen.profile_group_talk_header_height)
                + context.getResources().getDimensionPixelSize(R.dimen.profile_group_talk_header_margin_height);

        height += context.getResources().getDimensionPixelSize(R.dimen.profile_group_talk_height) * count;

        return height;
    }

    public static int getProfileHeaderHeight(@NonNull Context context) {
        int profileHeaderHeight = context.getResources().getDimensionPixelSize(R.dimen.tab_height)
                + ViewUtil.getStatusBarHeight(context);
        return profileHeaderHeight;

    }

    public static int getUserDummyCellHeight(@NonNull Context context, int usersCount, boolean isEmpty) {

        // When isEmpty is true, usersCount is ignored and the empty-data info item takes the place
        // of the user rows.
        if (isEmpty) {
            int height = context.getResources().getDimensionPixelSize(R.dimen.empty_data_info_item_height);
            return ViewUtil.getScreenHeight() - height - getProfileHeaderHeight(context);
        }

        int usersHeight = (context.getResources().getDimensionPixelSize(R.dimen.profile_user_cell_height)
                                + context.getResources().getDimensionPixelSize(R.dimen.profile_cell_margin_height)
            ) * usersCount;

        // No lower bound is applied, so once the user rows plus the header exceed the screen
        // height, the value goes below zero.
        return ViewUtil.getScreenHeight() - usersHeight  - getProfileHeaderHeight(context);
    }
}
