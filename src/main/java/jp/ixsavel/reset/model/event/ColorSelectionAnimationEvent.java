/*
 * Pairs the selected chip position with its Color in final fields, each set once by the
 * constructor.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.data.model.Color;

/**
 * カラーチップのスケールアニメーションを行うためのイベントです。
 *
 */
public class ColorSelectionAnimationEvent {
    public final int selectedPosition;
    public final Color color;

    /**
     * The arguments come position first, then Color, which is the reverse of the order
     * ColorSelectionEvent uses.
     */
    public ColorSelectionAnimationEvent(int selectedPosition, Color color) {
        this.selectedPosition = selectedPosition;
        this.color = color;
    }
}
