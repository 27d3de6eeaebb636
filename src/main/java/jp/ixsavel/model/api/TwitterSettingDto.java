/*
 * Twitter account details: access token and secret, name, id, screen name, and whether the friend
 * graph can be used.
 */
package jp.ixsavel.model.api;

import java.io.Serializable;

public class TwitterSettingDto implements Serializable {
    public String accessToken;
    public String secret;
    public String name;
    public String id;
    public String screenName;
    public boolean friendGraphUsable;
}
