package com.alratia.sxll.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Thread.sleep(2000);
		AppTestSupport.idle();
		assertNull(shadowOf(splash).getNextStartedActivity());

		Intent next = AppTestSupport.waitForStartedActivity(splash, 5000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
