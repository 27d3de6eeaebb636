/*
 * Holds four OrderedTalkDto slots, each null until set.
 */
package jp.ixsavel.model.view.dto;

public class TopRankingTalkDto {
    public OrderedTalkDto orderedTalk1;
    public OrderedTalkDto orderedTalk2;
    public OrderedTalkDto orderedTalk3;
    public OrderedTalkDto orderedTalk4;
}
