/*
 * Checks that SplashActivity, once set up, starts MainActivity no sooner than three seconds later
 * and finishes itself, while the wait idles the main looper with its clock moving on.
 */
package com.alratia.sxll.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
	@Test
	public void opensMainActivityAfterThreeSeconds() throws Exception
	{
		long start = System.currentTimeMillis();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		Intent next = AppTestSupport.waitForStartedActivity(splash, 30000);
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
