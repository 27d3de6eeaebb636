/*
 * Reads and merges cached talk records stored through greenDAO, using the DatabaseManager given at
 * construction for its queries. The read methods combine their query conditions with AND, and the
 * home and member lists also drop talks whose loaded owner has blocked status 1. insertOrUpdateTx
 * is the write path: it loads the stored rows for the incoming DTO ids, sends each DTO to
 * updateWithDto or insertWithDto, and saves the result in one insertOrReplaceInTx batch. Both
 * merge paths end in convertDtoToNGGTalkForUpdate, where total watch count, last post and comment
 * ids and the real update time only move forward.
 */
package jp.ixsavel.reset.model.entities.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGTalkDao;
import jp.ixsavel.dao.NGGTalkDao.Properties;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.model.api.TalkDto;
import jp.ixsavel.reset.provider.database.DatabaseManager;

public class NGGTalkHandle {

    /**
     * Supplies the readable DAO session used by every query here, including the one
     * insertOrUpdateTx writes through.
     */
    private DatabaseManager mDatabaseManager;

    /**
     * Static and shared by all instances; used only to turn talkUiSetting into the string stored
     * on the talk.
     */
    private static final ObjectMapper sObjectMapper = ObjectMapperProxy.getPropertyIgnoreInstance();

    public NGGTalkHandle(@Nonnull DatabaseManager databaseManager) {
        mDatabaseManager = databaseManager;
    }

    /**
     * Talks owned by userId that are followed and have publish status at most
     * PUBLISH_STATUS_STARTED; the separate where calls and the two conditions in the second call
     * are all combined with AND.
     */
    public List<NGGTalk> getFollowTalksForOwner(String userId) {
        QueryBuilder<NGGTalk> qb = mDatabaseManager.getDaoSessionReadable().getNGGTalkDao().queryBuilder();

        qb.where(Properties.OwnerId.eq(userId));
        qb.where(Properties.Follow.eq(true), Properties.PublishStatus.le(TalkDto.PUBLISH_STATUS_STARTED));

        return qb.list();
    }

    /**
     * Prefix match on name or detail: only a trailing % is added, so "ab" matches "abc" but not
     * "cab", and any % or _ inside the keyword also acts as a LIKE wildcard.
     */
    public List<NGGTalk> searchLocalTalk(@NonNull String keyword) {
        QueryBuilder qb = mDatabaseManager.getDaoSessionReadable().getNGGTalkDao().queryBuilder();
        qb.whereOr(Properties.Name.like(keyword + "%"), Properties.Detail.like(keyword + "%"));
        return qb.list();
    }

    /**
     * Looks up the talk with this id and returns its member users; when no stored talk matches,
     * unique() yields null and the caller gets a new empty list instead.
     */
    public List<NGGUser> getTalkMemberListModel(@Nonnull String aTalkId) {
        QueryBuilder<NGGTalk> qb = mDatabaseManager.getDaoSessionReadable().getNGGTalkDao().queryBuilder();

        qb.where(Properties.TalkId.eq(aTalkId));

        NGGTalk talkEntity = qb.unique();
        if (talkEntity != null) {
            return talkEntity.getTalkMemberListModel();
        }

        return new ArrayList<>();
    }

    /**
     * Talks where the user is a member and publish status is at most started, minus those whose
     * owner has blocked status 1.
     */
    public List<NGGTalk> getMyMemberTalkList() {
        QueryBuilder<NGGTalk> qb = mDatabaseManager.getDaoSessionReadable().getNGGTalkDao().queryBuilder();

        qb.where(Properties.MemberStatus.eq(TalkDto.MEMBER_STATUS_MEMBER), Properties.PublishStatus.le(TalkDto.PUBLISH_STATUS_STARTED));

        List<NGGTalk> unfilteredList = qb.list();
        List<NGGTalk> filteredList = new ArrayList<>();
        for (NGGTalk aTalk : unfilteredList) {
            NGGUser talkOwner = aTalk.getTalkOwner();
            // The null checks keep talks whose owner is not loaded or has no blocked status and
            // avoid unboxing a null; only an explicit 1 removes the talk.
            if (talkOwner != null && talkOwner.getBlockedStatus() != null &&
                    talkOwner.getBlockedStatus() == 1) {
                continue;
            }
            filteredList.add(aTalk);
        }
        return filteredList;
    }


    /**
     * Talks that are followed or where the user is a member, in either case with publish status at
     * most started; qb.or groups the first two so the publish check applies to both, and blocked
     * owners are filtered as in getMyMemberTalkList.
     */
    public List<NGGTalk> getHomeTalkList() {
        if (mDatabaseManager == null) {
            return new ArrayList<>();
        }
        QueryBuilder<NGGTalk> qb = mDatabaseManager.getDaoSessionReadable().getNGGTalkDao().queryBuilder();

        qb.where(
                        qb.or(
                                Properties.Follow.eq(true),
                                Properties.MemberStatus.eq(TalkDto.MEMBER_STATUS_MEMBER)
                        ),
                        Properties.PublishStatus.le(TalkDto.PUBLISH_STATUS_STARTED)
        );

        List<NGGTalk> unfilteredList = qb.list();
        List<NGGTalk> filteredList = new ArrayList<>();
        for (NGGTalk aTalk : unfilteredList) {
            NGGUser talkOwner = aTalk.getTalkOwner();
            if (talkOwner != null && talkOwner.getBlockedStatus() != null
                    && talkOwner.getBlockedStatus() == 1) {
                continue;
            }
            filteredList.add(aTalk);
        }

        return filteredList;
    }

    /**
     * One IN query over the given ids; the result order follows the query, not talkIdList, and ids
     * with no stored talk are simply absent.
     */
    public List<NGGTalk> getTalkListByIdList(List<String> talkIdList) {
        if(mDatabaseManager==null){
            return Collections.emptyList();
        }
        de.greenrobot.dao.query.QueryBuilder<NGGTalk> qb =
                mDatabaseManager.getDaoSessionReadable().getNGGTalkDao().queryBuilder();

        qb.where(Properties.TalkId.in(talkIdList));

        return qb.list();
    }

    /**
     * Returns the talks in the order of the given id list; ids without a stored talk map to null.
     */
    public List<NGGTalk> getHomeTalkListByIdList(final List<String> talkIdList) {
        List<NGGTalk> allTalks = new ArrayList<>();
        // For 450 ids the loop queries [0,200), [200,400) and [400,450), with end clamped to size
        // on the last pass, so no single IN query carries more than 200 ids.
        if(talkIdList.size() > 200){// query the ids in chunks of 200
            int start = 0;
            final int size = talkIdList.size();
            while (start < size) {
                int end = start + 200;
                if(end >= size) end = size;
                allTalks.addAll(getTalkListByIdList(talkIdList.subList(start, end)));
                start = end;
            }
        }else{
            allTalks.addAll(getTalkListByIdList(talkIdList));
        }
        // keep the order of the given id list.
        LinkedHashMap<String, NGGTalk> sortedTalksMap = new LinkedHashMap<>();
        // Indexes the fetched talks by id so the next loop can place them; if two fetched rows
        // share an id, the later one wins.
        Map<String, NGGTalk> filteredTalksMap = new HashMap<>();
        for (NGGTalk talk : allTalks) {
            filteredTalksMap.put(talk.getTalkId(), talk);
        }
        // A repeated id keeps its first position because putting an existing LinkedHashMap key
        // again does not move it, so ["a","b","a"] gives [talk a, talk b], one entry per distinct
        // id.
        for (String talkId : talkIdList) {
            sortedTalksMap.put(talkId, filteredTalksMap.get(talkId));
        }
        return new ArrayList<>(sortedTalksMap.values());
    }

    @Nullable
    public List<NGGTalk> insertOrUpdateTx(@Nonnull List<TalkDto> aTalkArray) {
        return insertOrUpdateTx(aTalkArray, true);
    }

    @Nullable
    public List<NGGTalk> insertOrUpdateTx(@Nonnull List<TalkDto> dtoTalkList, boolean isUpdate) {
        final int SIZE = dtoTalkList.size();

        if (SIZE == 0) {
            return null;
        }

        // Only the key set is used, as the id list for the single IN query that finds which talks
        // already exist.
        Map<String, TalkDto> dtoTalkMap = new HashMap<>();
        for (TalkDto dtoTalk : dtoTalkList) {
            if(!TextUtils.isEmpty(dtoTalk.talkId)) {
                dtoTalkMap.put(dtoTalk.talkId, dtoTalk);
            }
        }

        NGGTalkDao nggTalkDao = mDatabaseManager.getDaoSessionReadable().getNGGTalkDao();
        QueryBuilder<NGGTalk> qb = nggTalkDao.queryBuilder();
        qb.where(Properties.TalkId.in(dtoTalkMap.keySet()));

        List<NGGTalk> nggTalkList = qb.list();
        Map<String, NGGTalk> nggTalkMap = new HashMap<>();
        for (NGGTalk nggTalk : nggTalkList) {
            nggTalkMap.put(nggTalk.getTalkId(), nggTalk);
        }

        List<NGGTalk> updateInsertList = new ArrayList<>();

        // Iterates the original list, not the map, so output order matches input order and a
        // repeated id is processed each time; for a stored talk that means the same entity is
        // merged twice and listed twice.
        for(TalkDto dtoTalk : dtoTalkList){
            if( TextUtils.isEmpty(dtoTalk.talkId)) continue;

            NGGTalk aTalk = nggTalkMap.get(dtoTalk.talkId);
            if (aTalk != null) {
                updateInsertList.add(updateWithDto(aTalk, dtoTalk));
            } else {
                updateInsertList.add(insertWithDto(dtoTalk));
            }
        }

        if (isUpdate) {
            // One insertOrReplace batch covers both the updated rows and the new ones.
            nggTalkDao.insertOrReplaceInTx(updateInsertList);
        }

        return updateInsertList;
    }

    /**
     * Builds a new talk flagged as newly followed and unread. lastReadPostId is one past the read
     * post, so readPostId 41 gives 42; without a positive readPostId it falls back to one past
     * lastPostId, which convertDtoToNGGTalk has just filled from the DTO, so lastPostId 10 gives
     * 11; with neither it stays unset.
     */
    private NGGTalk insertWithDto(@Nonnull TalkDto dtoTalk) {
        NGGTalk newTalk = new NGGTalk();
        newTalk.setTalkId(dtoTalk.talkId);
        newTalk = convertDtoToNGGTalk(newTalk, dtoTalk);
        newTalk.setIsNewFollow(true);
        newTalk.setIsUnread(true);
        if (dtoTalk.readPostId != null && dtoTalk.readPostId > 0) {
            newTalk.setLastReadPostId(dtoTalk.readPostId + 1L);
        } else if (newTalk.getLastPostId() != null) {
            newTalk.setLastReadPostId(newTalk.getLastPostId() + 1L);
        }
        return newTalk;
    }

    /**
     * Merges a DTO into a stored talk. A mismatched id or a DTO without an update time leaves the
     * talk unchanged, though insertOrUpdateTx still returns and saves it. talkCode and
     * lastReadPostId are merged regardless of timestamps; the other fields depend on how the
     * update times compare.
     */
    private NGGTalk updateWithDto(@Nonnull NGGTalk aTalk, @Nonnull TalkDto dtoTalk) {
        if(!aTalk.getTalkId().equals(dtoTalk.talkId) || dtoTalk.update == null){
            return aTalk;
        }

        if(!TextUtils.isEmpty(dtoTalk.talkCode)) {
            aTalk.setTalkCode(dtoTalk.talkCode);
        }

        // lastReadPostId only moves forward: stored 30 with readPostId 41 becomes 42, while stored
        // 50 stays 50.
        if (dtoTalk.readPostId != null && dtoTalk.readPostId > 0) {
            if (aTalk.getLastReadPostId() == null || aTalk.getLastReadPostId() < dtoTalk.readPostId + 1) {
                aTalk.setLastReadPostId(dtoTalk.readPostId + 1L);
            }
        } else {
            // The fallback uses the stored lastPostId, before this DTO's lastPostId is merged
            // further down.
            if (aTalk.getLastReadPostId() == null) {
                aTalk.setLastReadPostId(aTalk.getLastPostId() + 1L);
            }
        }

        // dto.update is in seconds and the stored Date in milliseconds, hence the * 1000L. Stored
        // 1500000000000 against update 1500000001 is newer and gets the full merge; an equal time
        // merges only the convertDtoToNGGTalkForUpdate fields; an older DTO changes nothing more.
        if ((aTalk.getUpdate().getTime() < dtoTalk.update * 1000L)) {
            aTalk = convertDtoToNGGTalk(aTalk, dtoTalk);
        } else if (aTalk.getUpdate().getTime() == dtoTalk.update * 1000L) {
            aTalk = convertDtoToNGGTalkForUpdate(aTalk, dtoTalk);
        }

        return aTalk;
    }

    /**
     * Copies the DTO's descriptive fields onto target, mostly only when non-null so absent fields
     * keep their stored values, then finishes with convertDtoToNGGTalkForUpdate. Second-based
     * timestamps become millisecond Dates.
     */
    private NGGTalk convertDtoToNGGTalk(@Nonnull NGGTalk target, @Nonnull TalkDto dtoTalk) {
        if (!TextUtils.isEmpty(dtoTalk.talkCode)) {
            target.setTalkCode(dtoTalk.talkCode);
        }
        if (dtoTalk.type != null) {
            target.setType(dtoTalk.type);
        }
        // Copied without a null check, unlike its neighbours, so the DTO's value always replaces
        // the stored one.
        target.setTalkOfficialStatus(dtoTalk.talkOfficialStatus);
        if(dtoTalk.publish != null) {
            target.setPublish(dtoTalk.publish);
        }
        if (dtoTalk.name != null) {
            target.setName(dtoTalk.name);
        }
        if (dtoTalk.detail != null) {
            target.setDetail(dtoTalk.detail);
        }
        if (dtoTalk.image != null) {
            target.setImage(dtoTalk.image);
        }
        if (dtoTalk.thumbnail != null) {
            target.setThumbnail(dtoTalk.thumbnail);
        }
        // Set before convertDtoToNGGTalkForUpdate runs, so the real-update-time check there
        // compares against this new update time.
        if (dtoTalk.update != null) {
            Date lastUpdate = new Date(dtoTalk.update.longValue() * 1000L);
            target.setUpdate(lastUpdate);
        }
        if (dtoTalk.shareUrl != null) {
            target.setShareUrl(dtoTalk.shareUrl);
        }
        if (dtoTalk.delete != null) {
            target.setDelete(dtoTalk.delete);
        }
        if (dtoTalk.lockTime != null) {
            target.setLockTime(new Date(dtoTalk.lockTime.longValue() * 1000L));
        }
        // watchCount never decreases: stored 120 with a DTO value of 100 stays 120, while 130
        // replaces it.
        if (dtoTalk.watchCount != null) {
            if (target.getWatchCount() == null) {
                target.setWatchCount(dtoTalk.watchCount.longValue());
            } else if (dtoTalk.watchCount > target.getWatchCount()) {
                target.setWatchCount(dtoTalk.watchCount.longValue());
            }
        }

        if (dtoTalk.publishStatus != null) {
            target.setPublishStatus(dtoTalk.publishStatus);
        }

        target = convertDtoToNGGTalkForUpdate(target, dtoTalk);

        return target;
    }

    /**
     * Merges the frequently changing fields, both after a full merge and on its own when update
     * times are equal. totalWatchCount, lastPostId and lastCommentId only grow, while followCount,
     * memberStatus, follow and ownerId are overwritten whenever present.
     */
    private NGGTalk convertDtoToNGGTalkForUpdate(@Nonnull NGGTalk aTalk, @Nonnull TalkDto dtoTalk) {
        if (dtoTalk.displayTime != null) {
            aTalk.setDisplayTime(new Date(dtoTalk.displayTime.longValue() * 1000L));
        }

        if (dtoTalk.totalWatchCount != null) {
            if (aTalk.getTotalWatchCount() == null) {
                aTalk.setTotalWatchCount(dtoTalk.totalWatchCount.longValue());
            } else if (dtoTalk.totalWatchCount > aTalk.getTotalWatchCount()) {
                aTalk.setTotalWatchCount(dtoTalk.totalWatchCount.longValue());
            }
        }

        if (dtoTalk.followCount != null) {
            aTalk.setFollowCount(dtoTalk.followCount.longValue());
        }

        if (dtoTalk.memberStatus != null) {
            aTalk.setMemberStatus(dtoTalk.memberStatus);
        }

        if (dtoTalk.follow != null) {
            aTalk.setFollow(dtoTalk.follow);
        }

        if (dtoTalk.ownerId != null) {
            aTalk.setOwnerId(dtoTalk.ownerId);
        }

        if (dtoTalk.talkSetting != null) {
            if (dtoTalk.talkSetting.notification != null) aTalk.setPushNotificationSetting(dtoTalk.talkSetting.notification);
            // If joinTime is not null, update.
            if (dtoTalk.talkSetting.joinTime != null) {
                Date d = new Date(dtoTalk.talkSetting.joinTime.longValue() * 1000L);
                aTalk.setJoinTime(d);
                // realTalkUpdateTime is raised to joinTime only when unset or earlier;
                // Date.compareTo returns -1 exactly when this date is earlier.
                if (aTalk.getRealTalkUpdateTime() == null ||
                        aTalk.getRealTalkUpdateTime().compareTo(aTalk.getJoinTime()) == -1)
                    aTalk.setRealTalkUpdateTime(aTalk.getJoinTime());
            }

            if (dtoTalk.talkSetting.optionStatus != null) aTalk.setOptionStatus(dtoTalk.talkSetting.optionStatus);
        }

        // Only a larger lastPostId is taken, and its key is the talk id followed by the decimal
        // id, so talk "t1" with post 57 gets key "t157"; comments follow the same rule.
        if (dtoTalk.lastPostId != null && (aTalk.getLastPostId() == null || dtoTalk.lastPostId > aTalk.getLastPostId())) {
            aTalk.setLastPostId(dtoTalk.lastPostId.longValue());
            aTalk.setLastPostKey(dtoTalk.talkId + dtoTalk.lastPostId);
        }

        if (dtoTalk.lastCommentId != null && (aTalk.getLastCommentId() == null || dtoTalk.lastCommentId > aTalk.getLastCommentId())) {
            aTalk.setLastCommentId(dtoTalk.lastCommentId.longValue());
            aTalk.setLastCommentKey(dtoTalk.talkId + dtoTalk.lastCommentId);
        }

        // An empty or absent members list keeps the stored comma-joined string rather than
        // clearing it.
        if (dtoTalk.members != null && dtoTalk.members.size() > 0) {
            aTalk.setMembers(android.text.TextUtils.join(",", dtoTalk.members));
        }

        //update time.
        if(aTalk.getUpdate() != null && (aTalk.getRealTalkUpdateTime() == null || aTalk.getRealTalkUpdateTime().compareTo(aTalk.getUpdate()) == -1)){
            // Together with the joinTime step this leaves realTalkUpdateTime at the latest of its
            // old value, joinTime and update.
            aTalk.setRealTalkUpdateTime(aTalk.getUpdate());
        }
        if(dtoTalk.notificationFlg!=null){
            aTalk.setNotificationFlag(dtoTalk.notificationFlg);
        }

        if (dtoTalk.talkUiSetting != null) {
            // On a serialization failure the stack trace is printed and the previously stored
            // setting string is kept.
            try {
                String talkUiSettingStr = sObjectMapper.writeValueAsString(dtoTalk.talkUiSetting);
                if (talkUiSettingStr != null) {
                    aTalk.setTalkUiSettingString(talkUiSettingStr);
                }
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }

        return aTalk;
    }

}
