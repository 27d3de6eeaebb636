/*
 * Records a home talk click in final fields: an int array location, the clicked position and the
 * NGGTalk clicked.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.dao.NGGTalk;

public class ClickedHomeTalkEvent {
    /**
     * The array reference is kept as given, so any later writes to it by the caller show through
     * here.
     */
    public final int[] location;

    public final int clickedPosition;

    public final NGGTalk clickedTalk;

    public ClickedHomeTalkEvent(int[] location, int clickedPosition, NGGTalk clickedTalk) {
        this.location = location;
        this.clickedPosition = clickedPosition;
        this.clickedTalk = clickedTalk;
    }

}
