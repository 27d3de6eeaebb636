/*
 * Turns vertical finger movement on a view into a direction value passed to a Callback. Each move
 * compares the first move position of the gesture with the current one, and lifting or cancelling
 * resets the start without a callback. onTouch always returns false, so the view still handles
 * every event itself.
 */
package jp.ixsavel.view.timeline.viewpager;

import android.view.MotionEvent;
import android.view.View;

public class ScrollDirectionListener implements View.OnTouchListener {
    private float moveStartPosition = 0;

    private int direction;
    private Callback callback;

    public static final int SCROLL_CANCEL = 0;
    public static final int SCROLL_DOWN = -1;
    public static final int SCROLL_UP = 1;

    public ScrollDirectionListener(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Zero means no gesture has started, so the first move of each gesture sets the
                // start point.
                if (moveStartPosition == 0) {
                    moveStartPosition = event.getY();
                }
                float currentPosition = event.getY();
                direction = moveStartPosition > currentPosition ? SCROLL_UP : SCROLL_DOWN;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                moveStartPosition = 0;
                direction = SCROLL_CANCEL;
                return false;
        }

        callback.scrollTo(direction);

        return false;
    }

    public interface Callback {
        void scrollTo(int direction);
    }
}
