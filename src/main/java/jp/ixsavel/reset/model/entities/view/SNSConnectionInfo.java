/*
 * Plain model for one connection entry: a name, an int type with three defined constants, and a
 * connected flag.
 */
package jp.ixsavel.reset.model.entities.view;

public class SNSConnectionInfo {
    public static final int SNS_TYPE_TWIITER = 1;
    public static final int SNS_TYPE_FACEBOOK = 2;
    public static final int SNS_TYPE_PHONE_BOOK = 3;
    public String name; //SNS名前
    public int type; //SNSのタイプ
    public boolean hasConnected; //接続済みか
}
