/*
 * Single-field model carrying the title shown in a header cell.
 */
package jp.ixsavel.reset.model.entities.view;

/**
 * CATEGORY_HEADERタイプのCellに用いるデータ
 */
public class CommonHeaderDto {
    public String title; //表示用のタイトル
}
