/*
 * Device video entry holding a file path, a thumbnail path and a duration, all set at
 * construction.
 */
package jp.ixsavel.data.model;

public class LocalVideo {

    public String videoPath;
    public String thumbnailPath;
    public Long duration;

    public LocalVideo(String videoPath, String thumbnailPath, Long duration) {
        this.videoPath = videoPath;
        this.thumbnailPath = thumbnailPath;
        this.duration = duration;
    }
}
