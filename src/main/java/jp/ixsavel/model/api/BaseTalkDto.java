/*
 * Carries the core fields of a talk: its id, member identifiers, name, images, detail text, last
 * post id, update time, publish, watch and follow counters and flags, share URL and a nested talk
 * setting. Because it is Serializable, it can be passed whole wherever Java serialization is used.
 * The @NonNull marks are hints for static checks and are not enforced at runtime.
 */
package jp.ixsavel.model.api;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BaseTalkDto implements Serializable {
    @NonNull
    public String talkId;
    @NonNull
    public List<String> members = new ArrayList<>();
    public int type;
    @NonNull
    public String name;
    @NonNull
    public String image;
    @NonNull
    public String thumbnail;
    @NonNull
    public String detail;
    public int lastPostId;
    public long update;
    public int publishStatus;
    public int watchCount;
    public boolean delete;
    public boolean follow;
    public boolean publish;
    public int followCount;
    public int talkOfficialStatus;
    public int memberStatus;
    public int totalWatchCount;
    @NonNull
    public String shareUrl;
    @NonNull
    public TalkSettingDto talkSetting;
    public long displayTime;
}
