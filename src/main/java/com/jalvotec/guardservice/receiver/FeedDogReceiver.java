/*
 * Receives the three guard broadcasts and hands them to the running GuardService. A feed request
 * resets a package's timer, while register and unregister requests become an AppInfo passed to
 * addGuardApp or removeGuardApp. When no service instance exists, GuardService.getService()
 * returns null and the request is dropped without being stored.
 */
package com.jalvotec.guardservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvotec.guardservice.bean.AppInfo;
import com.jalvotec.guardservice.service.GuardService;
import com.jalvotec.guardservice.util.Constant;
import com.jalvotec.guardservice.util.MyTrace;

public class FeedDogReceiver extends BroadcastReceiver{

	private static final String TAG = FeedDogReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Each action string is compared in turn, and any other action is ignored.
		if (action.equals(Constant.FEED_DOG_ACTION)) {
			String packageName = intent.getStringExtra("packageName");
			GuardService service = GuardService.getService();
			if (service != null) {
				service.feedDog(packageName);
			}
		} else if (action.equals(Constant.REGISTER_GUARD_ACTION)) {
			String packageName = intent.getStringExtra("packageName");
			String className = intent.getStringExtra("className");
			String classType = intent.getStringExtra("classType");
			// A missing flag defaults to -1, and queryAllGuardApp does not load that flag when the
			// service starts.
			int guardFlag = intent.getIntExtra("guardFlag", -1);
			registerGuard(packageName, className, classType, guardFlag);
		} else if (action.equals(Constant.UNREGISTER_GUARD_ACTION)) {
			String packageName = intent.getStringExtra("packageName");
			String className = intent.getStringExtra("className");
			String classType = intent.getStringExtra("classType");
			int guardFlag = intent.getIntExtra("guardFlag", -1);
			unRegisterGuard(packageName, className, classType, guardFlag);
		}
		
	}
	
	private void registerGuard(String packageName, String className, String classType, int guardFlag) {
		MyTrace.i(TAG, MyTrace.getFileLineMethod(), "registerGuard, App[ " + packageName + " | " + className + " ]");
		// Package and class are both needed to build the component; a null class type is still
		// passed on.
		if (packageName == null || className == null) {
			return;
		}
		
		AppInfo app = new AppInfo();
		app.setPackageName(packageName);
		app.setClassName(className);
		app.setClassType(classType);
		app.setGuardFlag(guardFlag);
		GuardService service = GuardService.getService();
		if (service != null) {
			service.addGuardApp(app);
		}
	}
	
	/**
	 * Unregistering still goes through the service's insertOrUpdate, so the row is kept with the
	 * flag that was sent (-1 from GuardManager) instead of being deleted.
	 */
	private void unRegisterGuard(String packageName, String className, String classType, int guardFlag) { 
		MyTrace.i(TAG, MyTrace.getFileLineMethod(), "unRegisterGuard, App[ " + packageName + " | " + className + " ]");
		if (packageName == null || className == null) {
			return;
		}	
		
		AppInfo app = new AppInfo();
		app.setPackageName(packageName);
		app.setClassName(className);
		app.setClassType(classType);
		app.setGuardFlag(guardFlag);
		
		GuardService service = GuardService.getService();
		if (service != null) {
			service.removeGuardApp(app);
		}
	}
}
