/*
 * Single-method callback that receives an NGGTalk.
 */
package jp.ixsavel.view.listener;

import jp.ixsavel.dao.NGGTalk;

public interface TalkMenuLoadListener {
    void onLoadTalkMenu(NGGTalk talk);
}
