/*
 * Holds a single badge count as a serializable object.
 */
package jp.ixsavel.model.api;

import java.io.Serializable;

public class BadgeDto implements Serializable {

    /**
     * バッジのカウント
     */
    public int count;
}
