/*
 * A tab with a category, a title and a URL.
 */
package jp.ixsavel.model.api;

public class TabDto {

    public String category;
    public String title;
    public String url;
}
