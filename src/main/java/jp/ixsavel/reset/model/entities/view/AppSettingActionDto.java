package jp.ixsavel.reset.model.entities.view;

/**
 * CATEGORY_ACTIONタイプのCellに用いるデータ
 */
public class AppSettingActionDto {
    /**
     * Action type that tells cells apart.
     */
    public int type;        //アクションタイプ
    public boolean clickable;   //クリックできるか
    public String title;   //表示タイトル
    /**
     * switchValue is only meaningful when hasSwitch is true.
     */
    public boolean hasSwitch;  //スイッチがついているか
    public boolean switchValue; //スイッチの状態
}
