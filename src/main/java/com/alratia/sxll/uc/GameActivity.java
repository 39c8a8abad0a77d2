package com.alratia.sxll.uc;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The game screen: the saved index page in a WebView, with the AudioPlayer on it for the page's
 * background music.
 */
public class GameActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);

		WebView gameView = (WebView) findViewById(R.id.gameView);
		// JavaScript must be on for the page and for the AudioPlayer bridge.
		gameView.getSettings().setJavaScriptEnabled(true);
		// The bridge is added before loadUrl, so the page's first script can already reach
		// AudioPlayer.
		gameView.addJavascriptInterface(new AudioPlayer(this, DataManager.getInstance().getResRootPath()), "AudioPlayer");
		gameView.loadUrl(DataManager.getInstance().getGameUrl());
	}
}
