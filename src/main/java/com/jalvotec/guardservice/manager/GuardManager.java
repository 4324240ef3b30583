/*
 * Asks the guard service, by broadcast, to watch or stop watching a component, then keeps sending
 * keep-alive broadcasts for it. registerGuard schedules both the register broadcast and the start
 * of feeding on one Handler, and feeding then repeats through a runnable that reposts itself. The
 * broadcasts carry package, class, type and a guard flag: 0 for register, -1 for unregister.
 */
package com.jalvotec.guardservice.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.jalvotec.guardservice.util.Constant;
import com.jalvotec.guardservice.util.MyTrace;

public class GuardManager {

	private static final String TAG = GuardManager.class.getSimpleName();

	private static final long DELAYMILLIS = 20 * 1000l;
	/**
	 * Built with no Looper argument, so it binds to the thread that creates the manager, and that
	 * thread must have a Looper.
	 */
	private Handler handler = new Handler();
	private Context context;
	private static GuardManager ins;

	public GuardManager(Context context) {
		if (context == null) {
			return;
		}

		this.context = context;
	}

	public static GuardManager get(Context context) {
		if (ins == null) {
			ins = new GuardManager(context);
		}

		return ins;
	}

	public void registerGuard(final String packageName,
			final String className, final String classType) {
		MyTrace.d(TAG, MyTrace.getFileLineMethod(), "registerGuard");
		final Intent intent = new Intent();
		intent.setAction(Constant.REGISTER_GUARD_ACTION);
		intent.putExtra("packageName", packageName);
		intent.putExtra("className", className);
		intent.putExtra("classType", classType);
		intent.putExtra("guardFlag", 0);

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				context.sendBroadcast(intent);
			}
		}, DELAYMILLIS);

		// Timeline: the register broadcast goes out at 20 s and feeding starts at 40 s.
		// startFeedDog adds another 20 s, so the first feed broadcast goes out at 60 s and then
		// every 20 s.
		handler.postDelayed(new Runnable() { // 40s之后开始喂狗

			@Override
			public void run() {
				startFeedDog(packageName);
			}
		}, DELAYMILLIS * 2);
	}

	private void startFeedDog(final String packageName) { // 喂狗
		MyTrace.d(TAG, MyTrace.getFileLineMethod(), "startFeedDog");
		handler.postDelayed(new FeedDogRunnable(packageName), DELAYMILLIS);
	}
	
	class FeedDogRunnable implements Runnable { //定时器防止项目时，喂狗断开

		String packageName;
		
		public FeedDogRunnable(String packageName) {
			this.packageName = packageName;
		}
		
		@Override
		public void run() {
			// Drops any pending copy of this same runnable before reposting it, so at most one
			// copy stays queued.
			handler.removeCallbacks(this);
			final Intent intent = new Intent();
			intent.setAction(Constant.FEED_DOG_ACTION);
			intent.putExtra("packageName", packageName);
			context.sendBroadcast(intent);
			handler.postDelayed(this, DELAYMILLIS);
		}
		
	};

	public void unRegisterGuard(String packageName, String className,
			String classType) {
		MyTrace.d(TAG, MyTrace.getFileLineMethod(), "unRegisterGuard");
		final Intent intent = new Intent();
		intent.setAction(Constant.UNREGISTER_GUARD_ACTION);
		intent.putExtra("packageName", packageName);
		intent.putExtra("className", className);
		intent.putExtra("classType", classType);
		intent.putExtra("guardFlag", -1);
		context.sendBroadcast(intent);
	}
}
