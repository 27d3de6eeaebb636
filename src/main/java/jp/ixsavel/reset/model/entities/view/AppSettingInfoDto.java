package jp.ixsavel.reset.model.entities.view;

/**
 * CATEGORY_INFOタイプのCellに用いるデータ
 */
public class AppSettingInfoDto {
    /**
     * Info type that tells cells apart.
     */
    public int type; //タイプ
    public String title; //表示タイトル
    /**
     * Text shown as the cell's detail.
     */
    public String detail; //表示詳細
    public boolean clickable; //クリックできるか
}
