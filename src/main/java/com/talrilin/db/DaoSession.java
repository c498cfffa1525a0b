/*
 * Session object for greenDAO that builds and registers the single ShareEntryDao over the given
 * SQLite database. The constructor clones the shared ShareEntryDao config so this session gets its
 * own identity scope of the requested type. clear() empties only that cache.
 */
package com.talrilin.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig shareEntryDaoConfig;

    private final ShareEntryDao shareEntryDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity-scope cache set up on the next line private to this session
        // instead of shared through the map.
        shareEntryDaoConfig = daoConfigMap.get(ShareEntryDao.class).clone();
        shareEntryDaoConfig.initIdentityScope(type);

        shareEntryDao = new ShareEntryDao(shareEntryDaoConfig, this);

        // Registration lets the generic AbstractDaoSession methods route ShareEntry entities to
        // this DAO.
        registerDao(ShareEntry.class, shareEntryDao);
    }
    
    public void clear() {
        shareEntryDaoConfig.getIdentityScope().clear();
    }

    public ShareEntryDao getShareEntryDao() {
        return shareEntryDao;
    }

}
