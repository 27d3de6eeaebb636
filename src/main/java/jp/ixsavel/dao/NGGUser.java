/*
 * Holds one user's profile text, image references and relationship flags. It carries them between
 * Android components as a Parcelable and into the NGGUSER table through NGGUserDao, which fills
 * every field by calling the full constructor in declaration order. Identity is the userId alone:
 * equals and hashCode ignore all other fields, so two instances with different profile data but
 * the same id are equal. The boolean helpers read the nullable status fields and treat null as
 * false. writeToParcel and the private Parcel constructor must keep the same field order.
 */
package jp.ixsavel.dao;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class NGGUser implements Parcelable {

	/** ユーザ名 */
	private String name;
	/** 苗字 */
	private String lastName;
	/** 下の名前 */
	private String firstName;
	/** プロフィール */
	private String detail;
	/** プロフィール画像 */
	private String image;
	/** プロフィール画像サムネイル */
	private String thumbnail;
	/** 関係性 */
	private Integer relation;
	/** アカウントのステータス */
	private Integer accountStatus;
	/** 公式ステータス */
	private Integer userOfficialStatus;
	/** 自ブロック状態 */
	private Integer blockStatus;
	/** 他ブロック状態 */
	private Integer blockedStatus;
	/** 最終更新日 */
	private Date update;
	/** 新しいフレンドかどうか */
	private Boolean isNewFriend;
	/** 新しいフレンド候補かどうか */
	private Boolean isNewFriendCandidate;
	/** フォロー状態 */
	private Boolean follow;
	/** 被フォロー状態 */
	private Boolean follower;
	/** カバー画像 */
	private String coverImage;
	/** ユーザID */
	private String userId;

	/**
	 * Leaves every field null, so helpers such as isOfficial and isFollow return false until
	 * values are set.
	 */
	public NGGUser() {}

	/**
	 * Builds a user known only by id, which is enough for equals, hashCode and use as a database
	 * key.
	 */
	public NGGUser(String userId) {
		this.userId = userId;
	}

	/**
	 * Argument order mirrors the NGGUSER column order, from name at 0 to userId at 17.
	 * NGGUserDao.readEntity relies on this when it passes cursor values by position.
	 */
	public NGGUser(String name, String lastName, String firstName, String detail,
			String image, String thumbnail, Integer relation,
			Integer accountStatus, Integer userOfficialStatus, Integer blockStatus,
			Integer blockedStatus, Date update, Boolean isNewFriend,
			Boolean isNewFriendCandidate, Boolean follow, Boolean follower,
			String coverImage, String userId) {
		this.name = name;
		this.lastName = lastName;
		this.firstName = firstName;
		this.detail = detail;
		this.image = image;
		this.thumbnail = thumbnail;
		this.relation = relation;
		this.accountStatus = accountStatus;
		this.userOfficialStatus = userOfficialStatus;
		this.blockStatus = blockStatus;
		this.blockedStatus = blockedStatus;
		this.update = update;
		this.isNewFriend = isNewFriend;
		this.isNewFriendCandidate = isNewFriendCandidate;
		this.follow = follow;
		this.follower = follower;
		this.coverImage = coverImage;
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public Integer getRelation() {
		return relation;
	}

	public void setRelation(Integer relation) {
		this.relation = relation;
	}

	public Integer getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(Integer accountStatus) {
		this.accountStatus = accountStatus;
	}

	public Integer getUserOfficialStatus() {
		return userOfficialStatus;
	}

	public void setUserOfficialStatus(Integer userOfficialStatus) {
		this.userOfficialStatus = userOfficialStatus;
	}

	public Integer getBlockStatus() {
		return blockStatus;
	}

	public void setBlockStatus(Integer blockStatus) {
		this.blockStatus = blockStatus;
	}

	public Integer getBlockedStatus() {
		return blockedStatus;
	}

	public void setBlockedStatus(Integer blockedStatus) {
		this.blockedStatus = blockedStatus;
	}

	public Date getUpdate() {
		return update;
	}

	public void setUpdate(Date update) {
		this.update = update;
	}

	public Boolean getIsNewFriend() {
		return isNewFriend;
	}

	public void setIsNewFriend(Boolean isNewFriend) {
		this.isNewFriend = isNewFriend;
	}

	public Boolean getIsNewFriendCandidate() {
		return isNewFriendCandidate;
	}

	public void setIsNewFriendCandidate(Boolean isNewFriendCandidate) {
		this.isNewFriendCandidate = isNewFriendCandidate;
	}

	public Boolean getFollow() {
		return follow;
	}

	public void setFollow(Boolean follow) {
		this.follow = follow;
	}

	public Boolean getFollower() {
		return follower;
	}

	public void setFollower(Boolean follower) {
		this.follower = follower;
	}

	public String getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isOfficial() {
		// True only when the status is exactly 1; null, 0, 2 or any other value gives false. The
		// null check runs first because comparing a null Integer with 1 unboxes it and would throw
		// NullPointerException.
		return (getUserOfficialStatus() != null && getUserOfficialStatus() == 1);
	}

	public boolean isBlock() {
		// Same rule as isOfficial, applied to the own block state: null gives false, and otherwise
		// only the value 1 gives true.
		if(getBlockStatus() != null) return (getBlockStatus() == 1) ? true : false;
		return false;
	}

	public boolean isBlocked() {
		// Mirrors isBlock for blockedStatus: null, or any value other than 1, gives false.
		if(getBlockedStatus() != null) return (getBlockedStatus() == 1) ? true : false;
		return false;
	}

	public boolean isFollow() {
		// Unboxes follow only after the null check, so a missing value reads as false instead of
		// throwing.
		return (getFollow() != null && getFollow());
	}

	public boolean isFollower() {
		return (getFollower() != null && getFollower());
	}

	public boolean wasWithdrawal() {
		// Returns true only when accountStatus is exactly 1; null or any other value gives false.
		return (getAccountStatus() != null && getAccountStatus() == 1);
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null, so equals(null) returns false without a separate check.
		if (!(o instanceof NGGUser)) {
			return false;
		}
		NGGUser obj = (NGGUser) o;
		// Compares ids only, and two instances whose ids are both null count as equal. Example:
		// new NGGUser("a") equals a fully populated NGGUser whose userId is "a".
		return userId == null ? obj.getUserId() == null : userId.equals(obj.getUserId());
	}

	@Override
	public int hashCode() {
		// Hashes the same single field that equals compares, so equal users always share a hash; a
		// null id hashes to 0.
		return userId == null ? 0 : userId.hashCode();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every value written here must be read back in the same order by the Parcel constructor
		// below. Adding, removing or moving a field in only one of the two shifts every later
		// read.
		dest.writeString(this.name);
		dest.writeString(this.lastName);
		dest.writeString(this.firstName);
		dest.writeString(this.detail);
		dest.writeString(this.image);
		dest.writeString(this.thumbnail);
		// writeValue stores a type tag with the value, so null Integer and Boolean fields survive
		// the round trip, which writeInt could not express.
		dest.writeValue(this.relation);
		dest.writeValue(this.accountStatus);
		dest.writeValue(this.userOfficialStatus);
		dest.writeValue(this.blockStatus);
		dest.writeValue(this.blockedStatus);
		// A Date is sent as its millisecond time, with -1 standing for a null date.
		dest.writeLong(this.update != null ? this.update.getTime() : -1);
		dest.writeValue(this.isNewFriend);
		dest.writeValue(this.isNewFriendCandidate);
		dest.writeValue(this.follow);
		dest.writeValue(this.follower);
		dest.writeString(this.coverImage);
		dest.writeString(this.userId);
	}

	private NGGUser(Parcel in) {
		this.name = in.readString();
		this.lastName = in.readString();
		this.firstName = in.readString();
		this.detail = in.readString();
		this.image = in.readString();
		this.thumbnail = in.readString();
		// readValue returns the tagged value written by writeValue, or null where null was
		// written; each cast must match the type written at that position.
		this.relation = (Integer) in.readValue(Integer.class.getClassLoader());
		this.accountStatus = (Integer) in.readValue(Integer.class.getClassLoader());
		this.userOfficialStatus = (Integer) in.readValue(Integer.class.getClassLoader());
		this.blockStatus = (Integer) in.readValue(Integer.class.getClassLoader());
		this.blockedStatus = (Integer) in.readValue(Integer.class.getClassLoader());
		long tmpUpdate = in.readLong();
		// Turns the -1 marker back into null; any other value rebuilds the Date from milliseconds.
		this.update = tmpUpdate == -1 ? null : new Date(tmpUpdate);
		this.isNewFriend = (Boolean) in.readValue(Boolean.class.getClassLoader());
		this.isNewFriendCandidate = (Boolean) in.readValue(Boolean.class.getClassLoader());
		this.follow = (Boolean) in.readValue(Boolean.class.getClassLoader());
		this.follower = (Boolean) in.readValue(Boolean.class.getClassLoader());
		this.coverImage = in.readString();
		this.userId = in.readString();
	}

	/**
	 * Android finds this public static field by name to recreate instances from a Parcel;
	 * createFromParcel delegates to the private constructor.
	 */
	public static final Parcelable.Creator<NGGUser> CREATOR = new Parcelable.Creator<NGGUser>() {
		@Override
		public NGGUser createFromParcel(Parcel source) {
			return new NGGUser(source);
		}

		@Override
		public NGGUser[] newArray(int size) {
			// Returns an array of nulls with the requested length, for the caller to fill.
			return new NGGUser[size];
		}
	};
}
