/*
 * Gives the rest of the program one shared, synchronized handle to the guard_app table. The first
 * getInstance call opens the database writable through SQLiteHelper, and later calls reuse that
 * handle. In practice rows are keyed by package name: insertOrUpdate looks a package up with
 * queryApp, then either inserts a row or rewrites the existing one. Every write runs in its own
 * transaction. queryAllGuardApp returns only rows whose guard flag is 0, so rows written with
 * another flag stay stored but are not loaded.
 */
package com.jalvotec.guardservice.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvotec.guardservice.bean.AppInfo;
import com.jalvotec.guardservice.util.MyTrace;

import java.util.ArrayList;
import java.util.List;

public class SQLiteManager {
		
	private static final String TAG = SQLiteManager.class.getSimpleName();
	
	private static final String GUARD_TABLE_NAME = "guard_app";
	private static String package_name = "package_name";		// 包名
	private static String class_name = "class_name";			// 类名
	private static String guard_flag = "guard_flag";
	private static String class_type = "class_type"; 
	private SQLiteHelper sqLiteHelper;
	private SQLiteDatabase sqLiteDatabase;
	/**
	 * Schema version handed to SQLiteHelper; raising it makes onUpgrade drop all stored rows.
	 */
	private int version = 4;
	private static SQLiteManager sqLiteManager;
	
	private SQLiteManager (Context context) {
		sqLiteHelper = new SQLiteHelper(context, version);
		sqLiteDatabase = sqLiteHelper.getWritableDatabase();
	}
	
	/**
	 * Lazy singleton: the unlocked null test avoids locking once the instance exists, and init
	 * repeats the test under the class lock so only one instance is built. The context passed on
	 * later calls is ignored.
	 */
	public static SQLiteManager getInstance(Context context) {
		if (sqLiteManager == null) {
			init(context);
		}
		return sqLiteManager;
	}
	
	private static synchronized void init(Context context) {
		if (sqLiteManager == null) {
			sqLiteManager = new SQLiteManager(context);
		}
	}
	
	public synchronized void closeDatabase() {
		if (sqLiteHelper != null) {
			sqLiteHelper.close();
			sqLiteDatabase.close();
		}
	}
	
	public synchronized void insertGuardApp(String packageName, String className, String classType, int guardFlag) {
		if (sqLiteDatabase == null) {
			return;
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(package_name, packageName);
		contentValues.put(class_name, className);
		contentValues.put(class_type, classType);
		contentValues.put(guard_flag, guardFlag);
		
		sqLiteDatabase.beginTransaction();	//手动设置开始事务
		try {
			sqLiteDatabase.insert(GUARD_TABLE_NAME, null, contentValues);
			sqLiteDatabase.setTransactionSuccessful();	//设置事务处理成功，不设置会自动回滚不提交
		} finally {
			sqLiteDatabase.endTransaction();	//处理完成
		}
	}
	
	public synchronized void deleteGuardApp(String packageName) {
		if (sqLiteDatabase == null) {
			return;
		}
		
		sqLiteDatabase.beginTransaction();	//手动设置开始事务
		try {
			sqLiteDatabase.delete(GUARD_TABLE_NAME, package_name + " = ?", new String[]{packageName});
			sqLiteDatabase.setTransactionSuccessful();	//设置事务处理成功，不设置会自动回滚不提交
		} finally {
			sqLiteDatabase.endTransaction();	//处理完成
		}
	}
	
	public synchronized void updateGuardApp(String packageName, String className, String classType, int guardFlag) {
		if (sqLiteDatabase == null) {
			return;
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(package_name, packageName);
		contentValues.put(class_name, className);
		contentValues.put(class_type, classType);
		contentValues.put(guard_flag, guardFlag);
		
		sqLiteDatabase.beginTransaction();	//手动设置开始事务
		try {
			// The match is on package name only, so every row for that package gets the new class,
			// type and flag.
			sqLiteDatabase.update(GUARD_TABLE_NAME, contentValues, package_name + " = ?", new String[]{packageName});
			sqLiteDatabase.setTransactionSuccessful();	//设置事务处理成功，不设置会自动回滚不提交
		} finally {
			sqLiteDatabase.endTransaction();	//处理完成
		}
	}
	
	public synchronized List<AppInfo> queryAllGuardApp() {
		if (sqLiteDatabase == null) {
			return null;
		}
		
		// Selects guard_flag = 0, the value GuardManager sends on registration, so rows set to -1
		// on unregistration are left out. Column indexes 0 to 3 below follow the order of this
		// projection.
		Cursor cursor = sqLiteDatabase.query(GUARD_TABLE_NAME, new String[]{package_name, class_name, class_type, guard_flag}, guard_flag + " = ?", new String[]{String.valueOf(0)}, null, null, null);
		if (cursor == null) {
			return null;
		}
		
		List<AppInfo> list = new ArrayList<AppInfo>();
		while(cursor.moveToNext()) {
			AppInfo app = new AppInfo();
			app.setPackageName(cursor.getString(0));
			app.setClassName(cursor.getString(1));
			app.setClassType(cursor.getString(2));
			app.setGuardFlag(cursor.getInt(3));
			list.add(app);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Returns every row for the package, possibly as an empty list; it returns null only when
	 * there is no database or no cursor.
	 */
	public synchronized List<AppInfo> queryApp(String packageName) {
		if (sqLiteDatabase == null) {
			return null;
		}
		
		Cursor cursor = sqLiteDatabase.query(GUARD_TABLE_NAME, new String[]{package_name, class_name, class_type, guard_flag}, package_name + " = ?", new String[]{packageName}, null, null, null);
		if (cursor == null) {
			return null;
		}
		
		List<AppInfo> list = new ArrayList<AppInfo>();
		while(cursor.moveToNext()) {
			AppInfo app = new AppInfo();
			app.setPackageName(cursor.getString(0));
			app.setClassName(cursor.getString(1));
			app.setClassType(cursor.getString(2));
			app.setGuardFlag(cursor.getInt(3));
			list.add(app);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Runs queryApp and the chosen write while holding this instance's lock (Java locks are
	 * reentrant), so no other write can come between the lookup and the insert. Example: the first
	 * call for a package inserts a row, and a second call with flag -1 updates that same row.
	 */
	public synchronized void insertOrUpdate(String packageName, String className, String classType, int guardFlag) {
		List<AppInfo> list = queryApp(packageName);
		if (list == null || list.size() == 0) {
			MyTrace.d(TAG, MyTrace.getFileLineMethod(), "insert " + packageName);
			insertGuardApp(packageName, className, classType, guardFlag);
		} else {
			MyTrace.d(TAG, MyTrace.getFileLineMethod(), "update " + packageName);
			updateGuardApp(packageName, className, classType, guardFlag);
		}
	}
}
