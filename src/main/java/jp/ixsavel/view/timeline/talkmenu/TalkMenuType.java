/*
 * Kinds of talk menu rows; each constant's ordinal doubles as the RecyclerView view type.
 */
package jp.ixsavel.view.timeline.talkmenu;

public enum  TalkMenuType {
    TALK_DETAIL,
    TALK_LOAD,
    TALK_FOLLOW_BUTTON,
    TALK_MEMBER,
    TALK_ALBUM,
    TALK_SHARE,
    TALK_NOTIFICATION,
    TALK_EDIT,
    TALK_CUSTOM
}
