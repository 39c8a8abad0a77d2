package com.alratia.sxll.uc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.GameServer;

/** Waits for the app's background work, and puts the app's singletons back to a fresh start. */
public class AppTestSupport
{
	/**
	 * Runs only the work already due on the main looper; the looper clock does not move.
	 */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper, its clock going on as time passes, until the condition holds.
	 * @return false when the time ran out first
	 */
	public static boolean idleUntil(long timeoutMs, BooleanSupplier condition) throws InterruptedException
	{
		// The deadline is on the wall clock, because the awaited work runs on real threads as well
		// as on the looper.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			// Moving the looper clock 20 ms lets delayed posts fire. The sleep below gives
			// background threads real time, so looper time never runs ahead of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException
	{
		if (!idleUntil(timeoutMs, condition))
			fail("timed out waiting for " + what);
	}

	public static Intent waitForStartedActivity(final Activity activity, long timeoutMs) throws InterruptedException
	{
		waitFor("an activity to start", timeoutMs, () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A fresh launcher state, as after the app process starts, with the stub server running. */
	public static void freshStart() throws Exception
	{
		// Each config below is a new empty object, so no entries carry over from an earlier test
		// in the same process.
		GameServer.start();
		DataManager dm = DataManager.getInstance();
		dm.setLoginSuc(false);
		dm.setVersion(0);
		dm.setGameUrl("");
		dm.setIndexHtmlUrl("");
		dm.setLocalConfigFile(new ConfigFile4Asset());
		dm.setServerConfigFile(new ConfigFile4Asset());
		dm.setAndroidConfigFile(new ConfigFile4Asset());
		dm.getBackUpdateConfigFile().clear();
		dm.getFrontUpdateConfigFile().clear();
	}
}
