/*
 * Holds the single ShareEntryDao for one database. The DAO is built from a clone of the
 * ShareEntryDao config found in the given map, with an identity scope of the requested type. It is
 * registered under ShareEntry so that the base session can route entity calls to it.
 */
package com.talrilin;

import android.database.sqlite.SQLiteDatabase;

import com.talrilin.db.ShareEntry;
import com.talrilin.db.ShareEntryDao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig shareEntryDaoConfig;

    private final ShareEntryDao shareEntryDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for ShareEntryDao.class. Otherwise get returns null and clone
        // throws.
        shareEntryDaoConfig = daoConfigMap.get(ShareEntryDao.class).clone();
        shareEntryDaoConfig.initIdentityScope(type);

        shareEntryDao = new ShareEntryDao(shareEntryDaoConfig, this);

        registerDao(ShareEntry.class, shareEntryDao);
    }
    
    /**
     * Empties only the identity scope of this session's cloned config. Rows in the database are
     * untouched.
     */
    public void clear() {
        shareEntryDaoConfig.getIdentityScope().clear();
    }

    public ShareEntryDao getShareEntryDao() {
        return shareEntryDao;
    }

}
