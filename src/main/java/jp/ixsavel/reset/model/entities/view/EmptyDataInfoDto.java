/*
 * Single-field model carrying the text an empty-state view displays.
 */
package jp.ixsavel.reset.model.entities.view;

/**
 * EmptyViewに用いるデータ
 */
public class EmptyDataInfoDto {
    public String info; //表示用のテキスト
}
