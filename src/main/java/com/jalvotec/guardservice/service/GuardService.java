/*
 * Keeps listed components running. Each watched package gets its own GeneralTimer, and when that
 * timer fires the service checks the process list and relaunches the component if it is not
 * running. The list is loaded at creation from stored rows with guard flag 0. It changes through
 * addGuardApp and removeGuardApp, which persist the change, stop every timer, edit the list and
 * start the timers again. A separate survival timer sends a fixed broadcast on the same period,
 * and receivers reach the service through the static instance.
 */
package com.jalvotec.guardservice.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.jalvotec.guardservice.bean.AppInfo;
import com.jalvotec.guardservice.db.SQLiteManager;
import com.jalvotec.guardservice.util.GeneralTimer;
import com.jalvotec.guardservice.util.MyTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GuardService extends Service implements GeneralTimer.OnTimeEvent{
	
	private static final String TAG = GuardService.class.getSimpleName();
	
	/**
	 * Period of every per-app timer and of the survival timer: 60 000 ms.
	 */
	private static final long DELAYMILLIS = 1000 * 60 * 1l;
	
	private List<AppInfo> appList; //需要守护的app
	
	/**
	 * Keyed by package name; a package that appears here already has a running timer.
	 */
	private Map<String, GeneralTimer> appMap; //每一个app对应一个守护线程
	
	private GeneralTimer survivaltimer;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not alive.
	 */
	public static GuardService service;
	
	public static GuardService getService() {
		return service;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MyTrace.d(TAG, MyTrace.getFileLineMethod(), "service onCreate");
		service = this;
		appMap = new HashMap<String, GeneralTimer>();
		appList = new ArrayList<AppInfo>();
		appList.addAll(SQLiteManager.getInstance(this).queryAllGuardApp()); //数据库中仍在守护的app
		guardDsControl();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands create no extra timers, because startGuard skips packages that
		// are already in appMap.
		startGuard();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		MyTrace.d(TAG, MyTrace.getFileLineMethod(), "service onBind");
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		MyTrace.d(TAG, MyTrace.getFileLineMethod(), "service onUnbind");
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopGuard();
		if (survivaltimer != null) {
			survivaltimer.stopTimer();
		}
		service = null;
		MyTrace.d(TAG, MyTrace.getFileLineMethod(), "service onDestroy");
	}
	
	public synchronized void addGuardApp(AppInfo app) { //实时添加守护程序
		SQLiteManager.getInstance(this).insertOrUpdate(app.getPackageName(), app.getClassName(), app.getClassType(), app.getGuardFlag());
		stopGuard();
		boolean insert = true;
		// Only the package name is compared. When the package is already listed, the existing
		// AppInfo is kept, so new class or type values reach the database but not the running
		// list.
		for(AppInfo appInfo : appList) {
			if (appInfo.getPackageName().equals(app.getPackageName())) {
				insert = false;
				break;
			}
		}
		
		if (insert) {
			appList.add(app);
		}
		startGuard();
	}
	
	public synchronized void removeGuardApp(AppInfo app) { // 删除 
		if (app == null) {
			MyTrace.e(TAG, MyTrace.getFileLineMethod(), "App is null.");
			return;
		}
		// Stores the request's flag instead of deleting the row.
		SQLiteManager.getInstance(this).insertOrUpdate(app.getPackageName(), app.getClassName(), app.getClassType(), app.getGuardFlag());
		stopGuard();
		Iterator<AppInfo> iterator = appList.iterator();
		while(iterator.hasNext()) {
			AppInfo appInfo = iterator.next();
			if (appInfo.getPackageName().equals(app.getPackageName())) {
				MyTrace.d(TAG, MyTrace.getFileLineMethod(), app.getPackageName() + " has unregister guard.");
				iterator.remove();
			}
		}
		
		startGuard();
	}
	
	private void startGuard() { //启动守护程序
		if (appList == null || appList.size() == 0) {
			MyTrace.d(TAG, MyTrace.getFileLineMethod(), "No app need to guard.");
			return;
		}
		
		for(AppInfo app : appList) {
			if (appMap.containsKey(app.getPackageName())) { //已在守护，不再另起定时器
				continue;
			}
			// Each timer is given its AppInfo and this service as its OnTimeEvent listener.
			GeneralTimer timer = new GeneralTimer(DELAYMILLIS, this);
			timer.setApp(app);
			appMap.put(app.getPackageName(), timer);
			timer.startTimer();  
		}
		MyTrace.i(TAG, MyTrace.getFileLineMethod(), "" + appMap.size() + " app start guard.");
	}
	
	private void guardDsControl() { //每隔一段时间向ds发一个广播
		survivaltimer = new GeneralTimer(DELAYMILLIS, new GeneralTimer.OnTimeEvent() {
			
			@Override
			public void onTimeEvent(AppInfo app) {
				Intent intent = new Intent();
				// On each tick this sends the fixed survival action without naming any target; the
				// AppInfo argument is not used.
				intent.setAction("com.lz.ds.ctrl.SURVIVAL_ACTION");
				sendBroadcast(intent);
			}
		});
		survivaltimer.startTimer();
	}

	private void stopGuard() { //暂停守护所有程序
		if (appMap == null || appMap.size() == 0) {
			MyTrace.d(TAG, MyTrace.getFileLineMethod(), "No app need to guard.");
			if (appList != null) {
				appList.clear();
			}
			return;
		}
		
		MyTrace.i(TAG, MyTrace.getFileLineMethod(), "" + appMap.size() + " app stop guard.");
		Iterator<Map.Entry<String, GeneralTimer>> iter = appMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, GeneralTimer> entry = iter.next();
			GeneralTimer timer = entry.getValue();
			if (timer != null) {
				timer.stopTimer();
			}
			iter.remove();
		}
		appMap.clear();
	}
	
	@Override
	public void onTimeEvent(AppInfo app) { //定时器时间到，启动应用
		
		if (app == null) {
			MyTrace.e(TAG, MyTrace.getFileLineMethod(), "app info is null.");
			return;
		}
		
		if (isAppRunning(app.getPackageName(), app.getClassType())) {
			MyTrace.d(TAG, MyTrace.getFileLineMethod(), app.getPackageName() + " is running.");
		} else {
			MyTrace.d(TAG, MyTrace.getFileLineMethod(), app.getPackageName() + " stoped.");
			startApp(this, app);
		}
	}
	
	private void startApp(Context context, AppInfo app) { //启动app，分为activity和service
		MyTrace.d(TAG, MyTrace.getFileLineMethod(), "execute start " + app.getPackageName() + " method.");
		Intent intent = new Intent();
		ComponentName component = new ComponentName(app.getPackageName(), app.getClassName());
		intent.setComponent(component);
		
		// Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK because there
		// is no calling task. A class type other than activity or service starts nothing.
		if (app.getClassType().equals("activity")) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				MyTrace.e(TAG, MyTrace.getFileLineMethod(), app.getPackageName() + " not found.");
			}
		} else if (app.getClassType().equals("service")) {
			context.startService(intent);
		}
	}
	
	public synchronized void feedDog(String packageName) { //线程喂狗，防止被断开
		if (packageName == null || packageName.equals("")) {
			MyTrace.e(TAG, MyTrace.getFileLineMethod(), "feed dog failed,packageName is null");
			return;
		}
		MyTrace.d(TAG, MyTrace.getFileLineMethod(), packageName + " feed dog, resetTimer.");
		GeneralTimer timer = appMap.get(packageName);
		if (timer != null) {
			// Packages without a timer, such as unregistered ones, are ignored.
			timer.resetTimer();
		}
	}
	
	private synchronized boolean isAppRunning(String packageName, String classType) {
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo processInfo : list) {
			
			String processName = processInfo.processName;
			// A process counts as the app only when its process name equals the package name
			// exactly.
			if (processName != null && processName.equals(packageName)) {
				int status = processInfo.importance;
				// For a service, any matching process counts as running; for an activity, the
				// process must be visible or in the foreground. Example: an activity-type app
				// whose process has IMPORTANCE_SERVICE gives false, so onTimeEvent relaunches it.
				if (classType.equals("service")) {
					return true;
				} else if (classType.equals("activity")) {
					
					if (status == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE || status == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						return true;
					} else {
						MyTrace.d(TAG, MyTrace.getFileLineMethod(), "activity is not VISIBLE.");
					}
				}
			}
		}
		return false;
	}
}
