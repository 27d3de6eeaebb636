/*
 * Request payload carrying one flag that turns conversations on or off.
 */
package jp.ixsavel.data.model.request;

public class AppSettingBody {
    public boolean enableConversation;
}
