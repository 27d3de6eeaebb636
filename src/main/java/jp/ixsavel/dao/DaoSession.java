package jp.ixsavel.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {
    private final DaoConfig nGGPostDaoConfig;
    private final DaoConfig nGGCommentDaoConfig;
    private final DaoConfig nGGUserDaoConfig;
    private final DaoConfig nGGv4UserDaoConfig;
    private final DaoConfig nGGTalkDaoConfig;
    private final DaoConfig nGGOpenGraphDaoConfig;
    private final DaoConfig nGGConversationDaoConfig;
    private final DaoConfig nGGConversationMessageDaoConfig;

    private final NGGPostDao nGGPostDao;
    private final NGGCommentDao nGGCommentDao;
    private final NGGUserDao nGGUserDao;
    private final NGGv4UserDao nGGv4UserDao;
    private final NGGTalkDao nGGTalkDao;
    private final NGGOpenGraphDao nGGOpenGraphDao;
    private final NGGConversationDao nGGConversationDao;
    private final NGGConversationMessageDao nGGConversationMessageDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        nGGPostDaoConfig = daoConfigMap.get(NGGPostDao.class).clone();
        nGGPostDaoConfig.initIdentityScope(type);

        nGGCommentDaoConfig = daoConfigMap.get(NGGCommentDao.class).clone();
        nGGCommentDaoConfig.initIdentityScope(type);

        nGGUserDaoConfig = daoConfigMap.get(NGGUserDao.class).clone();
        nGGUserDaoConfig.initIdentityScope(type);

        nGGv4UserDaoConfig = daoConfigMap.get(NGGv4UserDao.class).clone();
        nGGv4UserDaoConfig.initIdentityScope(type);

        nGGTalkDaoConfig = daoConfigMap.get(NGGTalkDao.class).clone();
        nGGTalkDaoConfig.initIdentityScope(type);

        nGGOpenGraphDaoConfig = daoConfigMap.get(NGGOpenGraphDao.class).clone();
        nGGOpenGraphDaoConfig.initIdentityScope(type);

        nGGConversationDaoConfig = daoConfigMap.get(NGGConversationDao.class).clone();
        nGGConversationDaoConfig.initIdentityScope(type);

        nGGConversationMessageDaoConfig = daoConfigMap.get(NGGConversationMessageDao.class).clone();
        nGGConversationMessageDaoConfig.initIdentityScope(type);

        nGGPostDao = new NGGPostDao(nGGPostDaoConfig, this);
        nGGCommentDao = new NGGCommentDao(nGGCommentDaoConfig, this);
        nGGUserDao = new NGGUserDao(nGGUserDaoConfig, this);
        nGGv4UserDao = new NGGv4UserDao(nGGv4UserDaoConfig, this);
        nGGTalkDao = new NGGTalkDao(nGGTalkDaoConfig, this);
        nGGOpenGraphDao = new NGGOpenGraphDao(nGGOpenGraphDaoConfig, this);
        nGGConversationDao = new NGGConversationDao(nGGConversationDaoConfig, this);
        nGGConversationMessageDao = new NGGConversationMessageDao(nGGConversationMessageDaoConfig, this);

        registerDao(NGGPost.class, nGGPostDao);
        registerDao(NGGComment.class, nGGCommentDao);
        registerDao(NGGUser.class, nGGUserDao);
        registerDao(NGGv4User.class, nGGv4UserDao);
        registerDao(NGGTalk.class, nGGTalkDao);
        registerDao(NGGOpenGraph.class, nGGOpenGraphDao);
        registerDao(NGGConversation.class, nGGConversationDao);
        registerDao(NGGConversationMessage.class, nGGConversationMessageDao);
    }
    
    public void clear() {
        nGGPostDaoConfig.getIdentityScope().clear();
        nGGCommentDaoConfig.getIdentityScope().clear();
        nGGUserDaoConfig.getIdentityScope().clear();
        nGGv4UserDaoConfig.getIdentityScope().clear();
        nGGTalkDaoConfig.getIdentityScope().clear();
        nGGOpenGraphDaoConfig.getIdentityScope().clear();
        nGGConversationDaoConfig.getIdentityScope().clear();
        nGGConversationMessageDaoConfig.getIdentityScope().clear();
    }

    public NGGPostDao getNGGPostDao() {
        return nGGPostDao;
    }

    public NGGCommentDao getNGGCommentDao() {
        return nGGCommentDao;
    }

    public NGGUserDao getNGGUserDao() {
        return nGGUserDao;
    }

    public NGGv4UserDao getNGGv4UserDao() {
        return nGGv4UserDao;
    }

    public NGGTalkDao getNGGTalkDao() {
        return nGGTalkDao;
    }

    public NGGOpenGraphDao getNGGOpenGraphDao() {
        return nGGOpenGraphDao;
    }

    public NGGConversationDao getNGGConversationDao() {
        return nGGConversationDao;
    }

    public NGGConversationMessageDao getNGGConversationMessageDao() {
        return nGGConversationMessageDao;
    }

}
