/*
 * Checks that GameConfig values written with save() are read back by a fresh instance on the same
 * Robolectric application context, and how compareVersion orders dotted versions.
 */
package com.bririlin.xiusan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class GameConfigTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void savedValuesSurviveARestart() {
		GameConfig config = new GameConfig(mContext);
		config.load();
		config.mAccount = "player1";
		config.mLoginToken = "t0k";
		config.mWz_id = "2";
		config.mPlaySound = false;
		config.mNeedUnzipRes = false;
		config.save();

		GameConfig loaded = new GameConfig(mContext);
		loaded.load();
		assertEquals("player1", loaded.mAccount);
		assertEquals("t0k", loaded.mLoginToken);
		assertEquals("2", loaded.mWz_id);
		assertFalse(loaded.mPlaySound);
		assertFalse(loaded.mNeedUnzipRes);
	}

	@Test
	public void storedGameVersionRule() {
		GameConfig config = new GameConfig(mContext);
		config.mNeedUnzipRes = false;
		config.mGameVersion = "0.006.020";
		config.save();
		GameConfig loaded = new GameConfig(mContext);
		loaded.load();
		assertEquals("a newer stored version replaces the built-in one", "0.006.020", loaded.mGameVersion);
		assertFalse(loaded.mNeedUnzipRes);

		config.mGameVersion = "0.005.999";
		config.save();
		loaded = new GameConfig(mContext);
		loaded.load();
		// With "0.005.999" stored, load falls back to the built-in "0.006.013" and sets the flag,
		// so the packaged resources are unzipped again.
		assertEquals("0.006.013", loaded.mGameVersion);
		assertTrue("an older stored version unzips the resources again", loaded.mNeedUnzipRes);
	}

	@Test
	public void compareVersionComparesPartsAsNumbers() {
		assertEquals(0, LoginActivity.compareVersion("0.2.07", "0.2.7"));
		assertEquals(0, LoginActivity.compareVersion("1.0", "1.0.0"));
		assertTrue(LoginActivity.compareVersion("0.10", "0.9") > 0);
		assertTrue(LoginActivity.compareVersion("0.006.013", "0.006.014") < 0);
		// The extra fourth part, 1 against a missing 0, makes the longer version the greater one.
		assertTrue(LoginActivity.compareVersion("0.2.07.1", "0.2.07") > 0);
	}
}
