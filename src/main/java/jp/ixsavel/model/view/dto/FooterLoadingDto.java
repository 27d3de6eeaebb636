/*
 * Has no fields; an instance works only as a type marker.
 */
package jp.ixsavel.model.view.dto;

/**
 * ページング中を表すためのフラッグを伝達するためのクラス
 */
public class FooterLoadingDto {
    public FooterLoadingDto() {
    }
}
