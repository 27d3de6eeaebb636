/*
 * Holds a Facebook account's access token, name and id as plain fields.
 */
package jp.ixsavel.model.api;

public class FacebookSettingDto {
    public String accessToken;
    public String name;
    public String id;
}
