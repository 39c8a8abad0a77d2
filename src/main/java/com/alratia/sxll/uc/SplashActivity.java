package com.alratia.sxll.uc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

public class SplashActivity extends Activity {
	private TransitionTask transition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.djlogo);
		transition = new TransitionTask();
		transition.execute();
	}

	// Leaving the splash before its delay ends cancels the task, so the main screen does not open.
	@Override
	protected void onDestroy() {
		transition.cancel(true);
		super.onDestroy();
	}

	// Shows the logo for a fixed delay, then opens the main screen
	private class TransitionTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// The 3000 ms sleep is the splash display time; an interrupt just ends it early.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			// Returns null; onPostExecute ignores the result.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Intent intent = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(intent);
			// Finishing removes the splash from the back stack, so Back from MainActivity will not
			// return here.
			finish();
		}
	}
}
