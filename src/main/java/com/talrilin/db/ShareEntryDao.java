/*
 * Maps ShareEntry objects to rows of SHARE_ENTRY for greenDAO: nine TEXT columns in the order of
 * Properties, with the entity's id as the primary key. bindValues writes the fields to statement
 * parameters 1 to 9, and readEntity reads them back from cursor positions offset to offset+8.
 * Those two orders and the CREATE TABLE column list must stay aligned. The focus and last-line
 * flags of ShareEntry have no column, so they come back at their defaults.
 */
package com.talrilin.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table SHARE_ENTRY, keyed by the entry's String id.
 */
public class ShareEntryDao extends AbstractDao<ShareEntry, String> {

	public static final String TABLENAME = "SHARE_ENTRY";

	/**
	 * Properties of entity ShareEntry; their ordinals are the column positions.
	 */
	public static class Properties {
		/**
		 * Only Id passes true for the primary-key flag, matching the TEXT PRIMARY KEY column of
		 * the table.
		 */
		public final static Property Id = new Property(0, String.class, "id", true, "ID");
		public final static Property Name = new Property(1, String.class, "name", false, "NAME");
		public final static Property Url = new Property(2, String.class, "url", false, "URL");
		public final static Property Url2 = new Property(3, String.class, "url2", false, "URL2");
		public final static Property Date = new Property(4, String.class, "date", false, "DATE");
		public final static Property Groupid = new Property(5, String.class, "groupid", false, "GROUPID");
		public final static Property Fileid = new Property(6, String.class, "fileid", false, "FILEID");
		public final static Property Ownerid = new Property(7, String.class, "ownerid", false, "OWNERID");
		public final static Property OwnerName = new Property(8, String.class, "ownerName", false, "OWNER_NAME");
	}

	public ShareEntryDao(DaoConfig config) {
		super(config);
	}

	// Typed AbstractDaoSession so that both DaoSession classes (com.talrilin and com.talrilin.db)
	// can build this DAO.
	public ShareEntryDao(DaoConfig config, AbstractDaoSession daoSession) {
		super(config, daoSession);
	}

	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists true the SQL becomes CREATE TABLE IF NOT EXISTS "SHARE_ENTRY" (...), so
		// a call on an existing table does nothing instead of failing.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "\"SHARE_ENTRY\" (" +
				"\"ID\" TEXT PRIMARY KEY NOT NULL ," +
				"\"NAME\" TEXT," +
				"\"URL\" TEXT," +
				"\"URL2\" TEXT," +
				"\"DATE\" TEXT," +
				"\"GROUPID\" TEXT," +
				"\"FILEID\" TEXT," +
				"\"OWNERID\" TEXT," +
				"\"OWNER_NAME\" TEXT);");
	}

	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHARE_ENTRY\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, ShareEntry entity) {
		// The statement is reused across entities, and a null field skips binding; without this
		// clear, that parameter would keep the previous entity's value instead of becoming NULL.
		stmt.clearBindings();
		// Statement parameters count from 1 while Property ordinals count from 0, so each index is
		// the ordinal plus one.
		bindString(stmt, 1, entity.getId());
		bindString(stmt, 2, entity.getName());
		bindString(stmt, 3, entity.getUrl());
		bindString(stmt, 4, entity.getUrl2());
		bindString(stmt, 5, entity.getDate());
		bindString(stmt, 6, entity.getGroupid());
		bindString(stmt, 7, entity.getFileid());
		bindString(stmt, 8, entity.getOwnerid());
		bindString(stmt, 9, entity.getOwnerName());
	}

	private static void bindString(SQLiteStatement stmt, int index, String value) {
		if (value != null) {
			stmt.bindString(index, value);
		}
	}

	@Override
	protected String readKey(Cursor cursor, int offset) {
		// The key is the first column at offset, matching ordinal 0 of Id.
		return readString(cursor, offset);
	}

	@Override
	protected ShareEntry readEntity(Cursor cursor, int offset) {
		ShareEntry entity = new ShareEntry();
		readEntity(cursor, entity, offset);
		return entity;
	}

	@Override
	protected void readEntity(Cursor cursor, ShareEntry entity, int offset) {
		entity.setId(readString(cursor, offset + 0));
		entity.setName(readString(cursor, offset + 1));
		entity.setUrl(readString(cursor, offset + 2));
		entity.setUrl2(readString(cursor, offset + 3));
		entity.setDate(readString(cursor, offset + 4));
		entity.setGroupid(readString(cursor, offset + 5));
		entity.setFileid(readString(cursor, offset + 6));
		entity.setOwnerid(readString(cursor, offset + 7));
		entity.setOwnerName(readString(cursor, offset + 8));
	}

	private static String readString(Cursor cursor, int index) {
		// Checks isNull first so that a NULL column becomes a Java null.
		return cursor.isNull(index) ? null : cursor.getString(index);
	}

	@Override
	protected String updateKeyAfterInsert(ShareEntry entity, long rowId) {
		return entity.getId();
	}

	@Override
	protected String getKey(ShareEntry entity) {
		return entity != null ? entity.getId() : null;
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
