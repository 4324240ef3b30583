package com.jalvotec.guardservice;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jalvotec.guardservice.service.GuardService;
import com.jalvotec.guardservice.util.Constant;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric stands in for the phone and does the host's part. It starts GuardService,
 * registers each app of -Dapps (package/class/activity or service, comma-separated) and lets
 * -Dminutes pass, printing the app's log and each app that it started.
 * mvn test -Dtest=StartGuardService -Dapps=... -Dminutes=2
 */
@RunWith(RobolectricTestRunner.class)
public class StartGuardService {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		Application application = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(application);
		Robolectric.buildService(GuardService.class).create().startCommand(0, 1);

		for (String app : System.getProperty("apps", "").split(",")) {
			String[] part = app.split("/");
			if (part.length < 3) {
				continue;
			}
			Intent intent = new Intent(Constant.REGISTER_GUARD_ACTION);
			intent.putExtra("packageName", part[0]);
			intent.putExtra("className", part[1]);
			intent.putExtra("classType", part[2]);
			intent.putExtra("guardFlag", 0);
			application.sendBroadcast(intent);
		}

		for (long minute = 1; minute <= Long.getLong("minutes", 2); minute++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
			Intent started;
			while ((started = host.getNextStartedActivity()) != null) {
				System.out.println("minute " + minute + ": started activity " + started.getComponent().flattenToString());
			}
			while ((started = host.getNextStartedService()) != null) {
				System.out.println("minute " + minute + ": started service " + started.getComponent().flattenToString());
			}
		}
	}
}
