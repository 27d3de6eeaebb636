/*
 * Talk summary: code, name, detail, edit date and image paths.
 */
package jp.ixsavel.data.model;

import java.util.Date;

public class Talk {
    public String talkCode;
    public String detail;
    public String name;
    public Date editDate;
    public String imagePath;
    public String thumbnailPath;
}
