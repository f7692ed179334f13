/*
 * Opens the app's SQLite database through ORMLite, creates the Email table when the database is
 * first made, and rebuilds that table when the version changes. The Email DAO is cached in a map
 * under a fixed key, so repeated getEmailDao calls reuse one instance until close empties the map.
 */
package com.dorvarix.android.text.epc.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorvarix.android.text.epc.model.Email;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DataHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "iet.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TAG = "DataHelper";
	/**
	 * Raw-typed cache of DAOs, created in the constructor so it is non-null for the helper's whole
	 * lifetime.
	 */
	Map<String, Dao> daoMaps = null;

	public DataHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		initDaoMaps();
	}

	private void initDaoMaps() {

		if (daoMaps == null) {
			daoMaps = new HashMap<String, Dao>();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
		try {
			TableUtils.createTable(cs, Email.class);
			Log.i(TAG, "create database sucessfully");
		} catch (Exception e) {
			Log.i(TAG, "create database error", e);
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource cs,
			int oldVersion, int newVersion) {
		try {
			// Drops the table with errors ignored, so every stored Email row is lost before
			// onCreate recreates the empty table.
			TableUtils.dropTable(cs, Email.class, true);
			this.onCreate(db, cs);
			Log.e(TAG, "update database sucessfully");
		} catch (SQLException e) {
			Log.e(TAG, "update database error", e);
			e.printStackTrace();
		}
	}

	@Override
	public void close() {
		super.close();
		// Emptying the cache makes the next getEmailDao call ask getDao again instead of reusing
		// the earlier instance.
		daoMaps.clear();
	}

	public Dao<Email, Integer> getEmailDao() {

		Dao emailDao = daoMaps.get("emailManager");
		if (emailDao == null) {
			try {
				emailDao = getDao(Email.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// The result is stored under the same key the lookup above reads, so later calls skip
			// getDao.
			daoMaps.put("emailManager", emailDao);
		}
		return emailDao;
	}
}
