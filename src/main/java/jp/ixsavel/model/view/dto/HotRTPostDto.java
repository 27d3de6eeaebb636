/*
 * Holds two NGGPost references, left and right, both null until set.
 */
package jp.ixsavel.model.view.dto;

import jp.ixsavel.dao.NGGPost;

public class HotRTPostDto {
    public NGGPost leftPost;
    public NGGPost rightPost;
}
