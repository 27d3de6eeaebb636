package jp.ixsavel.model.response;

import java.io.Serializable;

/**
 * system maintenance info
 */
public class SystemMaintenanceResponse implements Serializable {

    /**
     title
     */
    public String title;

    /**
     * message
     */
    public String message;

    /**
     * url
     */
    public String url;
}
