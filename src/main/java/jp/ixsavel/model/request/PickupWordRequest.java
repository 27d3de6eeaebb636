/*
 * Joins a list of dictionary ids into one delimited string through StringUtil.delimitCollection,
 * so all ids travel in a single request field.
 */
package jp.ixsavel.model.request;

import java.util.List;

import jp.ixsavel.utils.StringUtil;

public class PickupWordRequest {
    public final String ids;

    /**
     * @param ids ピックアップワード辞書IDリスト
     */
    public PickupWordRequest(List<String> ids) {
        this.ids = StringUtil.delimitCollection(ids);
    }
}
