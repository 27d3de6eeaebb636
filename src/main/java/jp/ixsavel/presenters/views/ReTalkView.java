/*
 * Declares one callback that takes the talk and post involved in a retalk tap.
 */
package jp.ixsavel.presenters.views;

import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;

public interface ReTalkView {
    void tapReTalk(NGGTalk talk, NGGPost post);
}
