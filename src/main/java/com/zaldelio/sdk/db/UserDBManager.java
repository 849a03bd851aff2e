/*
 * Keeps locally stored user accounts in the tbl_userconfig SQLite table behind one process-wide
 * instance that holds a single writable database handle. Saves go through saveOrUpdateUser, which
 * checks existUser by uid and then either updates or inserts; both writes stamp the row's time
 * column with the current milliseconds. The current user is whichever row has the newest time, so
 * writing a user makes it current, and deleteCurrentUser removes that row. Each method catches its
 * own exceptions, prints them and reports failure through false, null or an empty list.
 */
package com.zaldelio.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldelio.sdk.models.TBLUserModel;
import com.zaldelio.sdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class UserDBManager {
	/**
	 * Created lazily by getInstance and never reset, so the first Context passed decides which
	 * database the instance opens.
	 */
	private static UserDBManager mManager;

	private SQLiteDatabase db;

	private UserDBManager(Context context) {
		UserDataBaseHelper dbHelper = new UserDataBaseHelper(context);
		// Opened once here and shared by every method below.
		db = dbHelper.getWritableDatabase();
	}

	public static synchronized UserDBManager getInstance(Context context) {
		if (mManager == null) {
			mManager = new UserDBManager(context);
		}
		return mManager;
	}

	/**
	 * Keyed on uid: an existing row is updated in place, otherwise a new row is inserted; the
	 * result of whichever write ran is returned.
	 */
	public boolean saveOrUpdateUser(TBLUserModel user) {
		boolean flag = false;
		if (existUser(user)) {
			flag = updateUser(user);
		} else {
			flag = saveUser(user);
		}
		return flag;
	}

	public boolean saveUser(TBLUserModel user) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("uid", user.uid);
			cv.put("mutk", user.mutk);
			cv.put("access_token", user.access_token);
			cv.put("pp", user.pp);
			cv.put("type", user.type);

			// Stored as a decimal millisecond string; findAll and currentUser sort on this column,
			// so inserting a user makes it the current one.
			String time = System.currentTimeMillis() + "";
			cv.put("time", time);

			long id = db.insert("tbl_userconfig", null, cv);
			// insert returns the new row id, or -1 when the row could not be written, so only a
			// positive id counts as success.
			if (id > 0) {
				return true;
			}
			LogUtils.d("插入数据库" + id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean updateUser(TBLUserModel user) {
		try {
			ContentValues cv = new ContentValues();
			// uid is not written because it is the lookup key in the where clause; a uid with no
			// row gives 0 updated rows and false.
			cv.put("mutk", user.mutk);
			cv.put("access_token", user.access_token);
			cv.put("pp", user.pp);
			cv.put("type", user.type);

			String time = System.currentTimeMillis() + "";
			cv.put("time", time);

			String whereClause = "uid=?";
			String[] whereArgs = { user.uid };
			int rows = db.update("tbl_userconfig", cv, whereClause, whereArgs);
			if (rows > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean existUser(TBLUserModel user) {
		boolean flag = false;
		Cursor c = null;
		try {
			c = db.rawQuery("select * from tbl_userconfig where uid = ?",
					new String[] { user.uid });
			// moveToFirst is true only when at least one row has this uid.
			flag = c.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return flag;
	}

	/**
	 * 查询出所有的用户，按时间倒序
	 * 
	 * @return
	 */
	public List<TBLUserModel> findAll() {
		List<TBLUserModel> list = null;
		Cursor c = null;
		try {
			list = new ArrayList<TBLUserModel>();
			// Newest time first, so the first element matches what currentUser returns.
			c = db.query("tbl_userconfig", null, null, null, null, null,
					"time desc");
			if (c.moveToFirst()) {
				// The cursor already sits on the first row; each pass reads the current row and
				// then advances, running getCount times.
				for (int i = 0; i < c.getCount(); i++) {
					TBLUserModel model = new TBLUserModel();

					model.uid = c.getString(c.getColumnIndex("uid"));
					model.access_token = c.getString(c
							.getColumnIndex("access_token"));
					model.mutk = c.getString(c.getColumnIndex("mutk"));
					model.pp = c.getString(c.getColumnIndex("pp"));
					model.type = c.getString(c.getColumnIndex("type"));
					model.time = c.getString(c.getColumnIndex("time"));
					list.add(model);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}

		return list;
	}

	public boolean deleteUser(TBLUserModel user) {
		int rows = 0;
		try {
			String whereClause = "uid=?";
			String[] whereArgs = { user.uid };
			// Returns true when at least one row with the user's uid was removed.
			rows = db.delete("tbl_userconfig", whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (rows > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean deleteCurrentUser() {
		int rows = 0;
		try {
			String whereClause = "uid=?";
			// currentUser() returns null on an empty table; the resulting exception is caught,
			// rows stays 0 and false is returned.
			String[] whereArgs = { currentUser().uid };
			rows = db.delete("tbl_userconfig", whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (rows > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 根据uid查询用户
	 * 
	 * @param uid
	 * @return
	 */
	public TBLUserModel findUserByUid(String uid) {
		TBLUserModel user = null;
		Cursor c = null;
		try {
			c = db.rawQuery(
					"select * from tbl_userconfig"
							+ " where uid = ?",
					new String[] { uid });
			// Only the first matching row is read; null is returned when no row has this uid.
			if (c.moveToFirst()) {
				user = new TBLUserModel();
				user.uid = c.getString(c.getColumnIndex("uid"));
				user.access_token = c.getString(c
						.getColumnIndex("access_token"));
				user.mutk = c.getString(c.getColumnIndex("mutk"));
				user.pp = c.getString(c.getColumnIndex("pp"));
				user.type = c.getString(c.getColumnIndex("type"));
				user.time = c.getString(c.getColumnIndex("time"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}

		return user;
	}

	public TBLUserModel currentUser() {
		TBLUserModel user = null;
		Cursor c = null;
		try {
			// Same ordering as findAll, so the row saved or updated most recently is treated as
			// the logged-in user.
			c = db.query("tbl_userconfig", null, null, null, null, null,
					"time desc");
			if (c.moveToFirst()) {
				user = new TBLUserModel();
				user.uid = c.getString(c.getColumnIndex("uid"));
				user.access_token = c.getString(c
						.getColumnIndex("access_token"));
				user.mutk = c.getString(c.getColumnIndex("mutk"));
				user.pp = c.getString(c.getColumnIndex("pp"));
				user.type = c.getString(c.getColumnIndex("type"));
				user.time = c.getString(c.getColumnIndex("time"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}

		return user;
	}

}
