/*
 * Response model saying whether conversations are enabled; the flag defaults to false.
 */
package jp.ixsavel.data.model.response;

public class AppSettingStatus {
    public boolean enableConversation;
}
