/*
 * Single-field model carrying the display height of a separator cell.
 */
package jp.ixsavel.reset.model.entities.view;

/**
 * CATEGORY_SEPARATORタイプのCellに用いるデータ
 */
public class CommonSeparatorDto {
    public int height; //表示用の高さ
}
