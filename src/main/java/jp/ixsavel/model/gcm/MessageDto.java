/*
 * Serializable holder for one push message's display text and action; every field starts null, so
 * any field absent from the payload stays null.
 */
package jp.ixsavel.model.gcm;

import java.io.Serializable;

public class MessageDto implements Serializable {
    private static final long serialVersionUID = 1L;
    public String ticker = null;
    public String title = null;
    public String message = null;
    public Integer actionType = null;
    public String action = null;
    public String extendInfo = null;    // ExtendInfoDto
}
