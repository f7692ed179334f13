/*
 * Wraps the Email DAO from one DataHelper in a process-wide singleton and offers list, status
 * filter, insert, update, delete and clear operations. Every SQLException is printed and turned
 * into a null list or a false result, so callers see failure only through the return value.
 */
package com.dorvarix.android.text.epc.dao;

import android.content.Context;

import com.dorvarix.android.text.epc.model.Email;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class EmailDao {
	private Context context;
	private static EmailDao bookMarksDao;
	private DataHelper dataHelper;

	private EmailDao(Context context) {
		this.context = context;
		dataHelper = new DataHelper(context);
	}

	/**
	 * The first call's context builds the helper; later calls return that same instance and ignore
	 * their argument.
	 */
	public synchronized static EmailDao getInstance(Context context) {
		if (bookMarksDao == null)
			bookMarksDao = new EmailDao(context);
		return bookMarksDao;
	}

	public List<Email> getEmail() {

		Dao<Email, Integer> emailDao = dataHelper.getEmailDao();

		try {
			// Returns at most 50 rows, highest id first; with ids 1 to 120 stored, the list holds
			// 120 down to 71.
			return emailDao.queryBuilder().limit(50L).orderBy("id", false)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

	}
	/**
	 * Get Email by status
	 * @param status
	 * @return List<Email>
	 */
	public List<Email> getEmailByStatus(String status) {

		Dao<Email, Integer> emailDao = dataHelper.getEmailDao();

		try {
			// Matches the status column exactly, with no ordering or row limit.
			return emailDao.queryBuilder().where().eq("status", status)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

	}

	public boolean createEmail(Email email) {
		Dao<Email, Integer> emailDao = dataHelper.getEmailDao();
		boolean result;
		try {
			emailDao.create(email);
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public boolean updateEmail(Email email) {
		Dao<Email, Integer> emailDao = dataHelper.getEmailDao();
		boolean result;
		try {
			emailDao.update(email);
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public boolean deleteEmail(Email email) {
		Dao<Email, Integer> emailDao = dataHelper.getEmailDao();
		boolean result;
		try {
			emailDao.delete(email);
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public boolean clearEmail() {
		Dao<Email, Integer> emailDao = dataHelper.getEmailDao();
		boolean result;
		try {
			// Loads every row into memory, then deletes them by passing that whole list in one
			// call.
			emailDao.delete(emailDao.queryForAll());
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

}
