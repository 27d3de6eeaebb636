/*
 * Pairs a user with a count, both nullable, in a Serializable holder.
 */
package jp.ixsavel.model.api;

import java.io.Serializable;

import jp.ixsavel.data.model.OldUser;

public class GoodUsersDto implements Serializable {
    public OldUser user;
    public Integer count;
}
