package com.alratia.sxll.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.GameServer;

/**
 * The start: runs the app under Robolectric, its host here, from the launcher intent against the
 * stub game server, and prints what each screen shows. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	/**
	 * The state text printed last, so each change prints only once.
	 */
	private String shown = "";

	@Test
	public void start() throws Exception
	{
		// The server must be up before the launcher intent starts the splash.
		GameServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		show("splash", splash);

		// The splash needs no action; it only runs until it opens the next screen, within 10 s.
		Activity main = open(next(splash, 10, () -> {}));
		show("main screen", main);

		main.findViewById(R.id.loginBtn).performClick();
		System.out.println("logged in, index page: " + DataManager.getInstance().getIndexHtmlUrl());
		TextView state = (TextView) main.findViewById(R.id.textViewState);
		// Login gets up to 60 s; each step prints the state text when it changes.
		Activity game = open(next(main, 60, () -> showChanged(state)));
		show("game screen", game);
		WebView view = (WebView) game.findViewById(R.id.gameView);
		System.out.println("  page " + shadowOf(view).getLastLoadedUrl() + " with "
				+ shadowOf(view).getJavascriptInterface("AudioPlayer").getClass().getSimpleName() + " on it");
	}

	/** Runs the app until the activity opens the next screen, doing eachStep as it goes. */
	private static Intent next(Activity from, int seconds, Runnable eachStep) throws InterruptedException
	{
		// Each check runs eachStep, then peeks at the next started activity without taking it.
		if (!AppTestSupport.idleUntil(seconds * 1000L, () -> {
			eachStep.run();
			return shadowOf(from).peekNextStartedActivity() != null;
		}))
			throw new IllegalStateException(from.getClass().getSimpleName() + " opened nothing; dialog: "
					+ org.robolectric.shadows.ShadowDialog.getLatestDialog());
		// Takes the intent off the shadow's list, so a later call sees the one after it.
		return shadowOf(from).getNextStartedActivity();
	}

	/** Prints the text of the view each time it changes. */
	private void showChanged(TextView view)
	{
		if (!shown.equals(view.getText().toString()))
			System.out.println("  " + (shown = view.getText().toString()));
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws ClassNotFoundException
	{
		// Opens whichever screen the intent names; an implicit intent has no component and throws
		// here.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void show(String name, Activity activity)
	{
		System.out.println(name + " (" + activity.getClass().getSimpleName() + "):");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent)
	{
		// A hidden view and everything under it are skipped.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only app resource ids, which start with 0x7f, are looked up; generated view ids have no
		// entry and would throw.
		String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Prints images, web views and views with text; bare layouts only pass on to their
		// children.
		if (view instanceof ImageView || view instanceof WebView || !text.isEmpty())
			System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
		// A WebView's own children are not walked.
		if (view instanceof ViewGroup && !(view instanceof WebView))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
