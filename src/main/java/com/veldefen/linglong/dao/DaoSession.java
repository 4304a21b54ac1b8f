/*
 * Builds the DAOs of one greenDAO session for the two local tables. Each DAO gets its own copy of
 * the config held by the master, with an identity scope of the given type, and is registered under
 * its entity class. The getters only hand out these instances, so all work done through one
 * session shares that session's cached entities.
 */
package com.veldefen.linglong.dao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per table of the local database, all sharing this session's identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig localSalonDraftDaoConfig;
    private final DaoConfig otherUserInfoDaoConfig;

    private final LocalSalonDraftDao localSalonDraftDao;
    private final OtherUserInfoDao otherUserInfoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps the identity scope set on the next line private to this session; without
        // it, sessions would share one cache. A map without this DAO class yields null here and
        // throws.
        localSalonDraftDaoConfig = daoConfigMap.get(LocalSalonDraftDao.class).clone();
        localSalonDraftDaoConfig.initIdentityScope(type);

        otherUserInfoDaoConfig = daoConfigMap.get(OtherUserInfoDao.class).clone();
        otherUserInfoDaoConfig.initIdentityScope(type);

        localSalonDraftDao = new LocalSalonDraftDao(localSalonDraftDaoConfig, this);
        otherUserInfoDao = new OtherUserInfoDao(otherUserInfoDaoConfig, this);

        // Registering by entity class lets the session's generic calls, such as insert(entity) or
        // delete(entity), find this DAO.
        registerDao(LocalSalonDraft.class, localSalonDraftDao);
        registerDao(OtherUserInfo.class, otherUserInfoDao);
    }

    public LocalSalonDraftDao getLocalSalonDraftDao() {
        return localSalonDraftDao;
    }

    public OtherUserInfoDao getOtherUserInfoDao() {
        return otherUserInfoDao;
    }
}
