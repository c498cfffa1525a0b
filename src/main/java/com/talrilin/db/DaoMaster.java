/*
 * Sets up greenDAO for the single SHARE_ENTRY table at schema version 1. The static helpers create
 * or drop the table, and OpenHelper creates it on a fresh database. A DaoMaster built on an open
 * database registers ShareEntryDao and hands out DaoSessions that share its config map.
 */
package com.talrilin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
	public static final int SCHEMA_VERSION = 1;

	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		ShareEntryDao.createTable(db, ifNotExists);
	}

	public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
		ShareEntryDao.dropTable(db, ifExists);
	}

	/**
	 * Creates all tables on a new database; subclasses decide what an upgrade does.
	 */
	public static abstract class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name, CursorFactory factory) {
			super(context, name, factory, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// ifNotExists is false because onCreate runs only on a database that has no tables
			// yet.
			createAllTables(db, false);
		}
	}

	public DaoMaster(SQLiteDatabase db) {
		super(db, SCHEMA_VERSION);
		registerDaoClass(ShareEntryDao.class);
	}

	/**
	 * Session identity scope by default, so within one session the same key loads as the same
	 * entity object.
	 */
	public DaoSession newSession() {
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}

}
