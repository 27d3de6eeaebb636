/*
 * User account settings: mail, public id, phone, sex, birthday, notification and friend-search
 * options, and the linked Facebook and Twitter settings. registerType and mainTalkType are plain
 * ints that default to 0, while the other scalars are boxed and may be null.
 */
package jp.ixsavel.model.api;

import java.io.Serializable;

public class UserSettingDto implements Serializable {
    public String mail;
    public String publicId;
    public String tel;
    public Integer sex;
    public String birthday;
    public Integer notification;
    public Boolean idSearch;
    public Boolean autoFriend;
    public Boolean admitFriend;
    public Boolean enableNotificationSound;
    public FacebookSettingDto facebook;
    public TwitterSettingDto twitter;
    public int registerType;
    public int mainTalkType;
}
