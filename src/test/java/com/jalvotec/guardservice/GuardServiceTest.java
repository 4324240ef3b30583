/*
 * Drives GuardService under Robolectric by sending the broadcasts a client app would send, then
 * moves the main looper's clock and reads the activities, services and broadcasts the shadow
 * application recorded. setUp creates and starts a fresh service for each test, and tearDown
 * clears the two singletons so the next test builds its own. The helpers idle the looper after
 * each broadcast, so receivers run at the current clock time. The tests expect restarts and the
 * survival broadcast at 60-second steps.
 */
package com.jalvotec.guardservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.jalvotec.guardservice.db.SQLiteManager;
import com.jalvotec.guardservice.manager.GuardManager;
import com.jalvotec.guardservice.service.GuardService;
import com.jalvotec.guardservice.util.Constant;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** The app as its manifest joins it: broadcasts reach FeedDogReceiver, which hands them to GuardService. */
@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {

	/**
	 * These are only test data; send derives each class name as package + ".Main".
	 */
	private static final String ACTIVITY_APP = "com.example.player";
	private static final String SERVICE_APP = "com.example.sync";

	private Application application;
	private ShadowApplication shadowApplication;
	/**
	 * Kept so tests can destroy the service or start it again.
	 */
	private ServiceController<GuardService> controller;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		shadowApplication = shadowOf(application);
		controller = startService();
	}

	@After
	public void tearDown() throws Exception {
		// Both singletons outlive this test's application and its database file.
		GuardService.service = null;
		// The field is private, so reflection is needed; on a static field, set ignores its first
		// argument.
		Field field = SQLiteManager.class.getDeclaredField("sqLiteManager");
		field.setAccessible(true);
		field.set(null, null);
	}

	private ServiceController<GuardService> startService() {
		// Flags 0 and start id 1; the returned controller is what later tests destroy or start
		// again.
		return Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
	}

	private void send(String action, String packageName, String classType, int guardFlag) {
		Intent intent = new Intent(action);
		intent.putExtra("packageName", packageName);
		// For example, com.example.player gives com.example.player.Main, the name the start
		// assertions compare against.
		intent.putExtra("className", packageName + ".Main");
		intent.putExtra("classType", classType);
		intent.putExtra("guardFlag", guardFlag);
		application.sendBroadcast(intent);
		// Idling delivers the broadcast now, so the registration counts from the current clock
		// time instead of waiting for the next pass.
		shadowOf(getMainLooper()).idle();
	}

	private void register(String packageName, String classType) {
		send(Constant.REGISTER_GUARD_ACTION, packageName, classType, 0);
	}

	private void feed(String packageName) {
		Intent intent = new Intent(Constant.FEED_DOG_ACTION);
		intent.putExtra("packageName", packageName);
		application.sendBroadcast(intent);
		shadowOf(getMainLooper()).idle();
	}

	private void pass(long seconds) {
		// idleFor moves the clock and runs every task that comes due on the way, so pass(59) and
		// then pass(1) reach exactly 60 s.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private List<String> startedActivities() {
		List<String> started = new ArrayList<String>();
		Intent intent;
		// Each call removes the intent it returns, so a later call sees only the starts made since
		// then; the per-minute counts rely on this.
		while ((intent = shadowApplication.getNextStartedActivity()) != null) {
			// Android requires this flag when an activity is started from outside an activity.
			assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			started.add(intent.getComponent().getClassName());
		}
		return started;
	}

	private List<String> startedServices() {
		List<String> started = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowApplication.getNextStartedService()) != null) {
			started.add(intent.getComponent().getClassName());
		}
		return started;
	}

	private int broadcasts(String action) {
		int count = 0;
		// Unlike the started queues, this list is not drained, so counts add up across passes: 1
		// and then 2 in the survival test.
		for (Intent intent : shadowApplication.getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}

	private static RunningAppProcessInfo process(String name, int importance) {
		// The pid is 1 and the package list holds only the name; importance is not a constructor
		// argument, so it is set afterwards.
		RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, new String[] {name});
		info.importance = importance;
		return info;
	}

	@Test
	public void registeredAppsThatAreNotRunningAreStartedEachMinute() {
		register(ACTIVITY_APP, "activity");
		register(ACTIVITY_APP, "activity"); // kept once
		register(SERVICE_APP, "service");
		Intent noClass = new Intent(Constant.REGISTER_GUARD_ACTION).putExtra("packageName", "com.example.noclass");
		application.sendBroadcast(noClass); // ignored: no class to start

		// At 59 s nothing may start yet; the no-class broadcast, sent without idling, is delivered
		// during this pass.
		pass(59);
		assertEquals(0, startedActivities().size());
		pass(1);
		assertEquals(List.of(ACTIVITY_APP + ".Main"), startedActivities());
		assertEquals(List.of(SERVICE_APP + ".Main"), startedServices());
		// Exactly one more of each in the second minute shows that the duplicate registration did
		// not add a second entry.
		pass(60);
		assertEquals(1, startedActivities().size());
		assertEquals(1, startedServices().size());
	}

	@Test
	public void anActivityThatIsNotInstalledDoesNotStopTheGuard() {
		// With this set, starting an activity that resolves to nothing throws; two service starts
		// in 120 s show the loop went on.
		shadowApplication.checkActivities(true);
		register(ACTIVITY_APP, "activity");
		register(SERVICE_APP, "service");
		pass(120);
		assertEquals(2, startedServices().size());
	}

	@Test
	public void feedingResetsTheMinute() {
		register(ACTIVITY_APP, "activity");
		pass(40);
		// Fed at 40 s, the app is expected to stay untouched at 80 s and to start at 100 s, 60 s
		// after the feed.
		feed(ACTIVITY_APP);
		feed(""); // no package: nothing reset, nothing broken
		pass(40);
		assertEquals(0, startedActivities().size());
		pass(20);
		assertEquals(List.of(ACTIVITY_APP + ".Main"), startedActivities());
	}

	@Test
	public void unregisteringEndsTheRestarts() {
		register(ACTIVITY_APP, "activity");
		register(SERVICE_APP, "service");
		// A guardFlag of -1 with the unregister action removes only the activity app; the service
		// is still started once per minute.
		send(Constant.UNREGISTER_GUARD_ACTION, ACTIVITY_APP, "activity", -1);
		pass(120);
		assertEquals(0, startedActivities().size());
		assertEquals(2, startedServices().size());
	}

	@Test
	public void runningServiceAndForegroundActivityAreLeftAlone() {
		ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
		// The cached service process is expected to count as running, the foreground activity as
		// alive, and the cached activity app as needing a start.
		shadowOf(activityManager).setProcesses(List.of(
				process(SERVICE_APP, RunningAppProcessInfo.IMPORTANCE_CACHED),
				process(ACTIVITY_APP, RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
				process("com.example.hidden", RunningAppProcessInfo.IMPORTANCE_CACHED)));
		register(SERVICE_APP, "service");
		register(ACTIVITY_APP, "activity");
		register("com.example.hidden", "activity");
		pass(60);
		assertEquals(0, startedServices().size());
		assertEquals(List.of("com.example.hidden.Main"), startedActivities());
	}

	@Test
	public void survivalBroadcastGoesOutEachMinute() {
		pass(60);
		assertEquals(1, broadcasts("com.lz.ds.ctrl.SURVIVAL_ACTION"));
		pass(60);
		assertEquals(2, broadcasts("com.lz.ds.ctrl.SURVIVAL_ACTION"));
	}

	@Test
	public void destroyingTheServiceStopsItsTimers() {
		register(ACTIVITY_APP, "activity");
		// The service is destroyed before its first minute, so any timer still firing would show
		// up as a start or a broadcast.
		controller.destroy();
		pass(120);
		assertEquals(0, startedActivities().size());
		assertEquals(0, broadcasts("com.lz.ds.ctrl.SURVIVAL_ACTION"));
	}

	@Test
	public void guardManagerRegistersFeedsAndUnregisters() {
		GuardManager manager = new GuardManager(application);
		manager.registerGuard(ACTIVITY_APP, ACTIVITY_APP + ".Main", "activity");
		// The register broadcast is counted only after the looper has run.
		pass(20);
		assertEquals(1, broadcasts(Constant.REGISTER_GUARD_ACTION));
		pass(160); // fed every 20 s from 60 s on
		assertEquals(0, startedActivities().size());
		assertTrue(broadcasts(Constant.FEED_DOG_ACTION) >= 6);
		// Reads the row from the database, not from the service's memory.
		assertEquals(ACTIVITY_APP, SQLiteManager.getInstance(application).queryAllGuardApp().get(0).getPackageName());

		manager.unRegisterGuard(ACTIVITY_APP, ACTIVITY_APP + ".Main", "activity");
		// Idling delivers the unregister broadcast before the database is read.
		shadowOf(getMainLooper()).idle();
		assertEquals(1, broadcasts(Constant.UNREGISTER_GUARD_ACTION));
		assertEquals(0, SQLiteManager.getInstance(application).queryAllGuardApp().size());
	}

	@Test
	public void storedAppsAreGuardedByTheNextService() {
		register(ACTIVITY_APP, "activity");
		register(SERVICE_APP, "service");
		send(Constant.UNREGISTER_GUARD_ACTION, SERVICE_APP, "service", -1);
		// Only the database rows survive this; the new service must load them to restart the
		// activity and skip the unregistered service.
		controller.destroy();

		startService();
		pass(60);
		assertEquals(List.of(ACTIVITY_APP + ".Main"), startedActivities());
		assertEquals(0, startedServices().size());
	}

	@Test
	public void aSecondStartDoesNotLeaveATimerBehind() {
		register(ACTIVITY_APP, "activity");
		// A second start with id 2 on the same service; after the unregister, no start in 120 s
		// shows that no earlier timer still fires with the old list.
		controller.startCommand(0, 2);
		send(Constant.UNREGISTER_GUARD_ACTION, ACTIVITY_APP, "activity", -1);
		pass(120);
		assertEquals(0, startedActivities().size());
	}

	@Test
	public void insertOrUpdateKeepsOneRowAPackage() {
		SQLiteManager manager = SQLiteManager.getInstance(application);
		manager.insertOrUpdate(ACTIVITY_APP, "A", "activity", 0);
		// The same package is written again with a new class and flag -1, so the row is replaced,
		// and the guard-only query is expected to leave it out.
		manager.insertOrUpdate(ACTIVITY_APP, "B", "service", -1);
		assertEquals(1, manager.queryApp(ACTIVITY_APP).size());
		assertEquals("B", manager.queryApp(ACTIVITY_APP).get(0).getClassName());
		assertEquals(0, manager.queryAllGuardApp().size());
	}
}
