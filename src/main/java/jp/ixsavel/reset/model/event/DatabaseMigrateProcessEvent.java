/*
 * Reports migration status in three final values: a finished flag, a success flag and a float
 * progress.
 */
package jp.ixsavel.reset.model.event;

public class DatabaseMigrateProcessEvent {
    public final boolean finished;

    public final boolean succeed;

    /**
     * No range is enforced, so whatever float the constructor receives is kept as is.
     */
    public final float progress;

    public DatabaseMigrateProcessEvent(boolean finished, boolean succeed, float progress) {
        this.finished = finished;
        this.succeed = succeed;
        this.progress = progress;
    }

}
