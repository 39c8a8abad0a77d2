/*
 * Checks that GameActivity loads the game URL saved in DataManager into a JavaScript-enabled
 * WebView and exposes an AudioPlayer bridge under the name "AudioPlayer". A sound file is first
 * copied from the stub server's folder into the app's resource root, and each MediaPlayer the
 * shadow creates is captured so its state can be read. The test then calls the bridge directly to
 * start music, mute, set the volume and start a track that does not exist.
 */
package com.alratia.sxll.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	@Test
	public void loadsTheSavedPageWithTheAudioPlayerThatPlaysMutesAndSetsTheVolume() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// The root ends with a slash because the music path and the index file name are appended
		// straight onto it.
		String resRootPath = app.getFilesDir() + "/appres/";
		File music = new File(resRootPath + "sound/bg.wav");
		music.getParentFile().mkdirs();
		Files.copy(new File(GameServer.SERVER_DIR, "www/res/sound/bg.wav").toPath(), music.toPath());
		DataManager.getInstance().setResRootPath(resRootPath);
		DataManager.getInstance().setGameUrl("file://" + resRootPath + DataManager.INDEX_HTML_NAME);

		final AtomicReference<MediaPlayer> player = new AtomicReference<MediaPlayer>();
		// The create listener keeps the last MediaPlayer made, so player.get() is the one
		// startBGMusic used. The info provider gives every source a 1000 ms duration and no
		// preparation delay, so playback can begin at once.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(mp));
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

		WebView view = (WebView) game.findViewById(R.id.gameView);
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertEquals(DataManager.getInstance().getGameUrl(), shadowOf(view).getLastLoadedUrl());
		AudioPlayer audio = (AudioPlayer) shadowOf(view).getJavascriptInterface("AudioPlayer");

		audio.startBGMusic("/sound/bg.wav");
		assertTrue(player.get().isPlaying());
		// The leading slash passed in is not in the stored name, so the name is relative to the
		// resource root.
		assertEquals("sound/bg.wav", audio.curMusicPathName);

		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setMute(true);
		assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
		audio.setVolume(50, AudioPlayer.BG_MENU);
		assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));
		// The volume is a percentage of the bridge's maximum, using integer division; for example,
		// a maximum of 15 gives 50 * 15 / 100 = 7.
		assertEquals(50 * audio.getMaxVolume() / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// a track that is not there is not started
		final List<Integer> errors = new ArrayList<Integer>();
		player.get().setOnErrorListener((mp, what, extra) -> errors.add(what));
		// EMULATE makes calls made in a wrong state move the player into its error state and reach
		// the error listener instead of throwing, so any such error would land in errors.
		shadowOf(player.get()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		audio.startBGMusic("sound/none.wav");
		// Idling runs any callback the shadow posted to the main looper before the player and the
		// error list are checked.
		AppTestSupport.idle();
		assertFalse(player.get().isPlaying());
		assertEquals(List.of(), errors);
	}
}
