/*
 * Per-talk settings: a notification value, a join time, and an option status that may be null.
 */
package jp.ixsavel.model.api;

import android.support.annotation.Nullable;

import java.io.Serializable;

public class TalkSettingDto implements Serializable {
    public Integer notification;
    public Long joinTime;
    @Nullable
    public Integer optionStatus;
}
