/*
 * User profile in an older format, serializable and cloneable. cache2Dto builds one from a stored
 * NGGUser. Status codes are read as plain integers: 1 in userOfficialStatus means official, and 1
 * in accountStatus means withdrawn. The nullable follow, follower, blockedStatus and coverImage
 * fields may be absent.
 */
package jp.ixsavel.data.model;

import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import jp.ixsavel.dao.NGGUser;

public class OldUser implements Serializable, Cloneable {

    public String userId;
    public String name;
    public String lastName;
    public String firstName;
    public String detail;
    public String image;
    public String thumbnail;
    public Integer relation;
    public Integer userOfficialStatus;
    public Integer accountStatus;
    public Integer blockStatus;
    public Long update;           // ユーザの更新時間のUnixTime
    public @Nullable Boolean follow;
    public @Nullable Boolean follower;
    public @Nullable Integer blockedStatus;
    public @Nullable String coverImage;

    /**
     * Returns null for a null cache; otherwise it copies each field. Integer division truncates
     * update, so 1500999 ms becomes 1500. update stays null when the stored date is absent.
     */
    @JsonIgnore
    public static @Nullable OldUser cache2Dto(NGGUser cache) {
        if (cache == null) return null;

        OldUser user = new OldUser();
        user.userId = cache.getUserId();
        user.name = cache.getName();
        user.lastName = cache.getLastName();
        user.firstName = cache.getFirstName();
        user.detail = cache.getDetail();
        user.image = cache.getImage();
        user.thumbnail = cache.getThumbnail();
        user.relation = cache.getRelation();
        user.accountStatus = cache.getAccountStatus();
        user.userOfficialStatus = cache.getUserOfficialStatus();
        user.blockStatus = cache.getBlockStatus();

        // DBはミリ秒なので秒変換
        if (cache.getUpdate() != null) {
            user.update = cache.getUpdate().getTime() / 1000;
        }

        user.follow = cache.getFollow();
        user.follower = cache.getFollower();
        user.coverImage = cache.getCoverImage();
        user.blockedStatus = cache.getBlockedStatus();

        return user;
    }

    @JsonIgnore
    public boolean isOfficial() {
        return userOfficialStatus != null && userOfficialStatus == 1;
    }

    /**
     * Shallow field copy through Object.clone. Cloneable is implemented, so the catch only turns
     * the checked exception into an InternalError.
     */
    @Override
    public OldUser clone() {
        try {
            return (OldUser) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public boolean wasWithdrawal() {
        return accountStatus != null && accountStatus == 1;
    }
}
