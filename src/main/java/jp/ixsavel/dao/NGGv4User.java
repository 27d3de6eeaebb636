/*
 * Carries a reduced set of user fields (id, name, description, image URLs and the official flag)
 * as a Parcelable. convert builds an instance from a jp.ixsavel.data.model.User. updateStatus
 * refreshes an existing instance from one, but keeps the current name or official flag when the
 * incoming value is missing. The Parcel constructor reads fields in the order writeToParcel writes
 * them.
 */
package jp.ixsavel.dao;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import jp.ixsavel.data.model.User;

/**
 * ユーザー情報
 */
public class NGGv4User implements Parcelable {

	/** ユーザーID */
	private String userId;
	/** ユーザー名 */
	private String name;
	/** 概要 */
	private String description;
	/** カバーイメージサムネイルURL */
	private String coverImageThumbnailUrl;
	/** カバーイメージURL */
	private String coverImageUrl;
	/** プロフィール画像サムネイルURL */
	private String thumbnailUrl;
	/** 公式かどうか */
	private Boolean officialized;

	public NGGv4User() {}

	public NGGv4User(String userId) {
		this.userId = userId;
	}

	public NGGv4User(String userId, String name, String description, String coverImageThumbnailUrl, String coverImageUrl, String thumbnailUrl, Boolean officialized) {
		this.userId = userId;
		this.name = name;
		this.description = description;
		this.coverImageThumbnailUrl = coverImageThumbnailUrl;
		this.coverImageUrl = coverImageUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.officialized = officialized;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCoverImageThumbnailUrl() {
		return coverImageThumbnailUrl;
	}

	public void setCoverImageThumbnailUrl(String coverImageThumbnailUrl) {
		this.coverImageThumbnailUrl = coverImageThumbnailUrl;
	}

	public String getCoverImageUrl() {
		return coverImageUrl;
	}

	public void setCoverImageUrl(String coverImageUrl) {
		this.coverImageUrl = coverImageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public Boolean getOfficialized() {
		return officialized;
	}

	public void setOfficialized(Boolean officialized) {
		this.officialized = officialized;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in exactly the order writeToParcel writes, starting with userId; any mismatch shifts
	 * every later field.
	 */
	protected NGGv4User(Parcel in) {
		this.userId = in.readString();
		this.name = in.readString();
		this.description = in.readString();
		this.coverImageThumbnailUrl = in.readString();
		this.coverImageUrl = in.readString();
		this.thumbnailUrl = in.readString();
		// readValue restores null as well as true or false, which a plain boolean write could not
		// represent.
		this.officialized = (Boolean) in.readValue(Boolean.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.userId);
		dest.writeString(this.name);
		dest.writeString(this.description);
		dest.writeString(this.coverImageThumbnailUrl);
		dest.writeString(this.coverImageUrl);
		dest.writeString(this.thumbnailUrl);
		dest.writeValue(this.officialized);
	}

	public static final Parcelable.Creator<NGGv4User> CREATOR = new Parcelable.Creator<NGGv4User>() {
		@Override
		public NGGv4User createFromParcel(Parcel source) {
			return new NGGv4User(source);
		}

		@Override
		public NGGv4User[] newArray(int size) {
			return new NGGv4User[size];
		}
	};

	/**
	 * ユーザー情報からこのクラスに変換する
	 */
	public static NGGv4User convert(User user) {
		// Copies all seven fields one to one. user must not be null, since its fields are read
		// directly.
		return new NGGv4User(user.userId, user.name, user.description, user.coverImageThumbnailUrl, user.coverImageUrl, user.thumbnailUrl, user.officialized);
	}

	/**
	 * ユーザー情報を更新
	 */
	public NGGv4User updateStatus(User user) {
		// Only a non-empty name replaces the current one: null or "" keeps the old name.
		if(!TextUtils.isEmpty(user.name)) setName(user.name);
		// These four fields are overwritten without a check, so a null in user clears the stored
		// value. Example: user.description null sets description to null even if it held text.
		setDescription(user.description);
		setCoverImageThumbnailUrl(user.coverImageThumbnailUrl);
		setCoverImageUrl(user.coverImageUrl);
		setThumbnailUrl(user.thumbnailUrl);
		// A null flag keeps the current value, and userId is never changed here. Returns this so
		// the call can be chained.
		if(user.officialized != null) setOfficialized(user.officialized);
		return this;
	}
}
