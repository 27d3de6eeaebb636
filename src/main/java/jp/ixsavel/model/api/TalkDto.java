/*
 * Full talk record: owner, code, members, images, read and last post and comment ids, timing
 * fields, publish and member status, settings, flags and UI settings. Boxed fields stay null when
 * absent, so they must be checked before unboxing; delete is the exception and starts false. The
 * constants give the values used in memberStatus and publishStatus.
 */
package jp.ixsavel.model.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

import jp.ixsavel.data.model.TalkUiSetting;

public class TalkDto implements Serializable {
    public Integer type;
    public String ownerId;
    public String talkId;
    public String talkCode;
    public List<String> members;
    public String name;
    public String image;
    public String titleImage;
    public String thumbnail;
    public String detail;
    public Integer readPostId;
    public Integer lastPostId;
    public Integer lastCommentId;
    public Long update;
    public Long start;
    public Long lockTime;
    public Long displayTime;
    public Integer publishStatus;
    public Integer watchCount;
    public Integer totalWatchCount;
    public Integer memberStatus;
    public TalkSettingDto talkSetting;
    public Boolean notificationFlg;
    public Boolean delete = false;

    public Boolean follow;
    public Integer followCount;

    public Boolean publish;
    public String shareUrl;
    public int talkOfficialStatus;
    public TalkUiSetting talkUiSetting;

    @JsonIgnore
    public static final int MEMBER_STATUS_WATCHER = 0;
    @JsonIgnore
    public static final int MEMBER_STATUS_MEMBER = 1;
    @JsonIgnore
    public static final int MEMBER_STATUS_OLD_MEMBER = 2;
    public static final int PUBLISH_STATUS_STANDBY = 1;
    @JsonIgnore
    public static final int PUBLISH_STATUS_STARTED = 2;
    @JsonIgnore
    public static final int PUBLISH_STATUS_CLOSED = 3;
    @JsonIgnore
    public static final int PUBLISH_STATUS_LOCK = 4;
}
