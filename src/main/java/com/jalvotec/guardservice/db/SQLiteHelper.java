/*
 * Creates and versions the SQLite database that holds a single guard_app table, with one row per
 * watched component. The version number comes from the caller, and any version change wipes the
 * table and rebuilds it.
 */
package com.jalvotec.guardservice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvotec.guardservice.util.MyTrace;

public class SQLiteHelper extends SQLiteOpenHelper{

	private static String DBNAME = "guard.db"; //数据库名称
	
	public SQLiteHelper(Context context, int version) {
		super(context, DBNAME, null, version);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createGuardAppTableSql = "CREATE TABLE IF NOT EXISTS guard_app (id integer primary key autoincrement, package_name varchar(100), class_name varchar(100), class_type varchar(20), guard_flag INTEGER)";
		db.execSQL(createGuardAppTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MyTrace.i("SQLiteHelper", MyTrace.getFileLineMethod(), "upgrade database. oldVersion:" + oldVersion + ", newVersion:" + newVersion);
		
		// Upgrading throws away every stored row, and onCreate then rebuilds the table empty.
		db.execSQL("DROP TABLE IF EXISTS guard_app");
		onCreate( db );
	}
	
}
