/*
 * Collects user setting changes; every field is a nullable wrapper, so a setting can be left null
 * instead of defaulting to false or zero.
 */
package jp.ixsavel.model.request;

import android.support.annotation.Nullable;

public class UserSettingEditRequest {
    @Nullable
    public Boolean autoFriend;
    @Nullable
    public Boolean admitFriend;
    @Nullable
    public Boolean idSearch;
    @Nullable
    public Integer sex;
    @Nullable
    public String birthday;
    @Nullable
    public Integer notification;
    @Nullable
    public Boolean enableNotificationSound;
}
