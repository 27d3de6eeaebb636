/*
 * Carries a Color and its position; unlike the animation event, both fields are mutable and the
 * constructor takes Color first.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.data.model.Color;

/**
 * カラーチップが選択されたことを伝えるイベントです。
 *
 */
public class ColorSelectionEvent {
    public Color color;
    public int position;

    public ColorSelectionEvent(Color color, int position) {
        this.color = color;
        this.position = position;
    }
}
