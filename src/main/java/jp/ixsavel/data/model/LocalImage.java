/*
 * Device image entry. The constructor sets only id and thumbnail path, so originalPath stays null
 * and orientation stays 0.
 */
package jp.ixsavel.data.model;

public class LocalImage {
    public int id;
    public String originalPath;
    public String thumbnailPath;
    public int orientation;

    public LocalImage(int id, String thumbnailPath) {
        this.id = id;
        this.thumbnailPath = thumbnailPath;
    }
}
