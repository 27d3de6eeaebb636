/*
 * Reads and merges cached user records through greenDAO. Each list getter requires a non-null
 * userId and ANDs its further conditions, comparing block, relation and account status with the
 * strings "1" or "0". insertOrUpdateTx loads the stored users for the incoming OldUser ids, sends
 * each to updateWithDto or insertWithDto and saves through the writable session. Inserted users
 * start flagged as new friend and new friend candidate, so they can appear in getNewFriendList and
 * getCandidateFriendList until resetNewFriendList or resetNewFriendCandidateList clears the flags.
 */
package jp.ixsavel.reset.model.entities.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.dao.NGGUserDao;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.reset.provider.database.DatabaseManager;

public class NGGUserHandle {

    private DatabaseManager mDatabaseManager;

    public NGGUserHandle(@Nonnull DatabaseManager databaseManager) {
        mDatabaseManager = databaseManager;
    }

    /**
     * Every user with a non-null userId, with no status filtering.
     */
    @Nullable
    public List<NGGUser> getAllUsers() {
        return mDatabaseManager.getDaoSessionReadable().getNGGUserDao().queryBuilder().where(NGGUserDao.Properties.UserId.isNotNull()).list();
    }

    /**
     * Lấy về list user được block (Blocked Friend list)
     *
     * @return NGGUser list
     */

    @Nullable
    public List<NGGUser> getBlockUsers() {
        // Users with block status "1" and account status "0"; the values are passed as strings via
        // String.valueOf.
        QueryBuilder<NGGUser> qb = mDatabaseManager.getDaoSessionReadable().getNGGUserDao().queryBuilder().where(NGGUserDao.Properties.UserId.isNotNull());
        qb.where(NGGUserDao.Properties.BlockStatus.eq(String.valueOf(1)));
        qb.where(NGGUserDao.Properties.AccountStatus.eq(String.valueOf(0)));
        return qb.list();
    }

    /**
     * Lấy về list user friend (mutual follow)
     *
     * @return NGGUser list
     */

    @Nullable
    public List<NGGUser> getNewFriendList() {
        // Mutual follows (follow and follower both true) with account status "0" whose new-friend
        // flag is still set.
        QueryBuilder<NGGUser> qb = mDatabaseManager.getDaoSessionReadable().getNGGUserDao().queryBuilder().where(NGGUserDao.Properties.UserId.isNotNull());
        qb.where(NGGUserDao.Properties.Follow.eq(true));
        qb.where(NGGUserDao.Properties.Follower.eq(true));
        qb.where(NGGUserDao.Properties.AccountStatus.eq(String.valueOf(0)));
        qb.where(NGGUserDao.Properties.IsNewFriend.eq(true));
        return qb.list();
    }

    @Nullable
    public List<NGGUser> getCandidateFriendList() {
        // Users with relation "1", account status "0" and the new-candidate flag still set.
        QueryBuilder<NGGUser> qb = mDatabaseManager.getDaoSessionReadable().getNGGUserDao().queryBuilder().where(NGGUserDao.Properties.UserId.isNotNull());
        qb.where(NGGUserDao.Properties.Relation.eq(String.valueOf(1)));
        qb.where(NGGUserDao.Properties.AccountStatus.eq(String.valueOf(0)));
        qb.where(NGGUserDao.Properties.IsNewFriendCandidate.eq(true));
        return qb.list();
    }

    @Nullable
    public List<NGGUser> resetNewFriendList() {
        List<NGGUser> newFriends = getNewFriendList();
        NGGUserDao userDao = mDatabaseManager.getDaoSessionReadable().getNGGUserDao();

        for (NGGUser friend : newFriends) {
            friend.setIsNewFriend(false);
        }

        userDao.updateInTx(newFriends);

        return newFriends;
    }

    @Nullable
    public List<NGGUser> resetNewFriendCandidateList(@NonNull List<NGGUser> friendCandidates) {
        NGGUserDao userDao = mDatabaseManager.getDaoSessionReadable().getNGGUserDao();

        for(NGGUser candidate : friendCandidates){
            candidate.setIsNewFriendCandidate(false);
        }

        userDao.updateInTx(friendCandidates);

        return friendCandidates;
    }

    @Nullable
    public List<NGGUser> getFriendList() {
        QueryBuilder<NGGUser> qb = mDatabaseManager.getDaoSessionReadable().getNGGUserDao().queryBuilder().where(NGGUserDao.Properties.UserId.isNotNull());
        qb.where(NGGUserDao.Properties.Follow.eq(true));
        qb.where(NGGUserDao.Properties.Follower.eq(true));
        qb.where(NGGUserDao.Properties.AccountStatus.eq(String.valueOf(0)));

        return qb.list();
    }

    @Nullable
    public List<NGGUser> insertOrUpdateTx(@Nonnull List<OldUser> userEntities) {
        return insertOrUpdateTx(userEntities, true);
    }

    @Nullable
    public List<NGGUser> insertOrUpdateTx(@Nonnull List<OldUser> userEntities, boolean doInsertOrReplace) {
        final int NUM = userEntities.size();

        if (NUM == 0)
            return null;

        // Only the key set is used, as the id list for the IN query that finds existing users.
        Map<String, OldUser> pairs = new HashMap<>();

        for (OldUser entity : userEntities) {
            if (!TextUtils.isEmpty(entity.userId)) {
                pairs.put(entity.userId, entity);
            }
        }

        QueryBuilder<NGGUser> qb = mDatabaseManager.getDaoSessionReadable().getNGGUserDao().queryBuilder();

        qb.where(NGGUserDao.Properties.UserId.in(pairs.keySet()));

        List<NGGUser> tmpUsers = qb.list();

        Map<String, NGGUser> userToBeUpdate = new HashMap<>();

        for (NGGUser tmpUser : tmpUsers) {
            userToBeUpdate.put(tmpUser.getUserId(), tmpUser);
        }

        //        to be updated or inserted
        List<NGGUser> users = new ArrayList<>();

        for (OldUser entity : userEntities) {
            if (TextUtils.isEmpty(entity.userId)) continue;

            NGGUser user = userToBeUpdate.get(entity.userId);
            if (user != null) {
                users.add(updateWithDto(user, entity));
            } else {
                users.add(insertWithDto(entity));
            }

        }

        //        Save to database.

        if (doInsertOrReplace) {
            NGGUserDao userDao = mDatabaseManager.getDaoSessionWritable().getNGGUserDao();
            userDao.insertOrReplaceInTx(users);
        }

        return users;
    }

    /**
     * New users get both flags that getNewFriendList and getCandidateFriendList look for.
     */
    private NGGUser insertWithDto(@Nonnull OldUser entity) {
        NGGUser user = new NGGUser();

        user.setUserId(entity.userId);

        user = convertDtoToNGGUser(user, entity);

        user.setIsNewFriend(true);

        user.setIsNewFriendCandidate(true);

        return user;
    }

    /**
     * Skips a mismatched id or a missing update time. A stored user with no update time or an
     * older one gets the full merge; at an equal time (entity.update in seconds times 1000 against
     * stored milliseconds) only relation, block, follow and account status are refreshed; an older
     * entity changes nothing.
     */
    private NGGUser updateWithDto(@Nonnull NGGUser user, @Nonnull OldUser entity) {
        if (!user.getUserId().equals(entity.userId) || entity.update == null) return user;

        if (user.getUpdate() == null || user.getUpdate().getTime() < entity.update * 1000L) {
            user = convertDtoToNGGUser(user, entity);
        } else if (user.getUpdate().getTime() == entity.update * 1000L) {
            // Relation is replaced only when both values exist and differ, so a stored null
            // relation is not filled in on this path.
            if (entity.relation != null && user.getRelation() != null && !user.getRelation().equals(entity.relation))
                user.setRelation(entity.relation);

            if (entity.blockStatus != null) user.setBlockStatus(entity.blockStatus);

            if (entity.blockedStatus != null) user.setBlockedStatus(entity.blockedStatus);

            if (entity.follow != null) user.setFollow(entity.follow);

            if (entity.follower != null) user.setFollower(entity.follower);

            if (entity.accountStatus != null) user.setAccountStatus(entity.accountStatus);
        }

        return user;
    }

    /**
     * Name, last name, first name and detail are copied even when null, replacing stored values;
     * every other field is copied only when present, and update becomes a millisecond Date from
     * seconds.
     */
    private NGGUser convertDtoToNGGUser(@Nonnull NGGUser user, @Nonnull OldUser entity) {
        user.setName(entity.name);

        user.setLastName(entity.lastName);

        user.setFirstName(entity.firstName);

        user.setDetail(entity.detail);

        if (entity.image != null) user.setImage(entity.image);

        if (entity.thumbnail != null) user.setThumbnail(entity.thumbnail);

        if (entity.relation != null) user.setRelation(entity.relation);

        if (entity.accountStatus != null) user.setAccountStatus(entity.accountStatus);

        if (entity.userOfficialStatus != null) user.setUserOfficialStatus(entity.userOfficialStatus);

        if (entity.blockStatus != null) user.setBlockStatus(entity.blockStatus);

        if (entity.blockedStatus != null) user.setBlockedStatus(entity.blockedStatus);

        if (entity.update != null) {
            Date date = new Date(entity.update.longValue() * 1000L);
            user.setUpdate(date);
        }

        if (entity.follow != null) user.setFollow(entity.follow);

        if (entity.follower != null) user.setFollower(entity.follower);

        if (entity.coverImage != null) user.setCoverImage(entity.coverImage);

        return user;
    }
}
