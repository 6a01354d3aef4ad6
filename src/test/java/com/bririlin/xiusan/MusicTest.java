/*
 * Checks the Mp3Player inside the music service that AppHost binds. Robolectric's main looper is
 * idled by set milliseconds to advance the clock that the player's position follows.
 * GameData.mAppSoundPos carries the position between the service and the activity, and GameConfig
 * saves the sound switch. No server is started in setUp.
 */
package com.bririlin.xiusan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HostRunner.class)
public class MusicTest {
	private AppHost mHost;

	@Before
	public void setUp() throws Exception {
		mHost = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		mHost.stop();
	}

	@Test
	public void serviceStartsTheAppMusicFromTheKeptPosition() {
		// Set before binding so the service starts the track at 1500 ms instead of at the
		// beginning.
		GameData.mAppSoundPos = 1500;
		Mp3Player player = mHost.bindMusic().mPlayer;
		assertEquals("app.mp3", player.mMp3Uri);
		assertTrue(player.mPlayer.isPlaying());
		assertEquals(1500, player.getAppSoundPosition());
	}

	@Test
	public void pauseAndResumeKeepThePosition() {
		Mp3Player player = mHost.bindMusic().mPlayer;
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		player.pause();
		assertFalse(player.mPlayer.isPlaying());
		// The player ran for 700 ms before the pause. The 300 ms idled while paused must not move
		// the position, so it still reads 700 after resume.
		assertEquals(700, player.mMp3CurPosition);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		player.resume();
		assertTrue(player.mPlayer.isPlaying());
		assertEquals(700, player.getAppSoundPosition());
	}

	@Test
	public void turningSoundOffSilencesItAndIsSaved() {
		Mp3Player player = mHost.bindMusic().mPlayer;
		player.stop();
		// With sound turned off, play leaves mPlayer null instead of creating a player.
		player.setTurnOn(false);
		player.play("app.mp3");
		assertNull(player.mPlayer);

		// The switch is saved: a GameConfig loaded afresh reads it as off, and a newly bound
		// service creates no player.
		GameConfig config = new GameConfig(RuntimeEnvironment.getApplication());
		config.load();
		assertFalse(config.mPlaySound);
		assertNull("with sound off the service plays nothing", mHost.bindMusic().mPlayer.mPlayer);
	}

	@Test
	public void activityPausesMusicAndKeepsItsPositionWhenItGoes() throws Exception {
		ActivityController<LoginActivity> controller = mHost.launch();
		// The player is taken from the service the host holds after launch, so the checks below
		// follow the activity's lifecycle.
		Mp3Player player = mHost.mMusic.mPlayer;
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		controller.pause();
		assertFalse(player.mPlayer.isPlaying());
		controller.resume();
		assertTrue(player.mPlayer.isPlaying());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		controller.pause().stop();
		// The position is read after stop and before destroy. It is at least 400 because 400 ms
		// played before the first pause and 200 more after resume. After destroy,
		// GameData.mAppSoundPos must hold that same value for the next start.
		int nPos = player.getAppSoundPosition();
		controller.destroy();
		assertTrue(nPos >= 400);
		assertEquals(nPos, GameData.mAppSoundPos);
	}
}
