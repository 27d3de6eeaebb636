/*
 * Holds one final title string.
 */
package jp.ixsavel.model.view.dto;

public class TextDto {
    public final String title;

    public TextDto(String title) {
        this.title = title;
    }
}
