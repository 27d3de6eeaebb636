/*
 * Status block carried by the responses: type (default 0), a numeric code and message text.
 */
package jp.ixsavel.model.response;

import java.io.Serializable;

public class ResultDto implements Serializable {

    public int type = 0;
    public int code;
    public String message;

}
