package com.bririlin.xiusan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.rt.pay.xxsg.GamePayConfig;

import gameserver.GameServer;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host's part for the tests and the start run: the stand-in server, the SD card folder,
 * the media player's file info and the music service handed to bindService.
 */
public class AppHost {
	public GameServer mServer;
	public Mp3PlayerService mMusic;

	public AppHost() throws Exception {
		GameConfig.GameDataPath = Files.createTempDirectory("gamedata").toString() + "/";
		GameData.mSelectedServer = null;
		GameData.mAllServerListData.clear();
		GameData.mAppSoundPos = 0;
		GameData.CurViewIndex = 0;
		GameData.GameVersionRemote = "";
		GamePayConfig.m_lstRechargeProductInfo.clear();
		// frames run only as waitFor moves the clock, or the endless background slide never idles
		ShadowChoreographer.setPaused(true);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
	}

	public AppHost startServer() throws Exception {
		mServer = new GameServer(GameServer.DATA_FILE);
		mServer.start(80, 443);
		return this;
	}

	/**
	 * Waits until no worker of the app's runs and the main looper has delivered what they sent. The
	 * workers keep the name a new Thread gets, from their start on; they are looked for before the
	 * looper, so that one that sends and ends between the two looks is not missed.
	 */
	public static void waitForWorkers() throws InterruptedException {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().matches("Thread-\\d+"))
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Lets the app's workers still in flight deliver, so nothing lands in the next test. */
	public void stop() throws InterruptedException {
		try {
			waitForWorkers();
		} finally {
			if (mServer != null) {
				mServer.stop();
				mServer = null;
			}
		}
	}

	/** Creates the music service as Android would on bindService and hands it to the binding. */
	public Mp3PlayerService bindMusic() {
		Application app = RuntimeEnvironment.getApplication();
		GameData.mConfig = new GameConfig(app);
		GameData.mConfig.load();
		mMusic = Robolectric.setupService(Mp3PlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, Mp3PlayerService.class), mMusic.onBind(null));
		return mMusic;
	}

	public ActivityController<LoginActivity> launch() {
		bindMusic();
		return Robolectric.buildActivity(LoginActivity.class).setup();
	}

	public static void waitForToast(String strText) throws InterruptedException {
		waitFor(() -> strText.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Runs the main looper a frame at a time until the condition holds; the workers' messages
	 * arrive that way, and the frames lift the layout barriers that shown windows set.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 500) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}
}
