package com.bririlin.xiusan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.basketballDK.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private AppHost mHost;

	@Before
	public void setUp() throws Exception {
		mHost = new AppHost().startServer();
	}

	@After
	public void tearDown() {
		mHost.stop();
	}

	@Test
	public void launchLoadsConfigPlaysMusicAndUnzipsBundledResources() throws Exception {
		LoginActivity activity = mHost.launch().get();
		AppHost.waitFor(() -> !GameData.mConfig.mNeedUnzipRes);
		assertTrue(new File(GameConfig.GameDataPath, "res/version.txt").exists());
		assertTrue(mHost.mMusic.mPlayer.mPlayer.isPlaying());
		assertEquals(1, mHost.mServer.mActivations.size());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("开服公告", shadowOf(notice).getTitle().toString());
		assertEquals("客户端版本：0.2.07", ((TextView) activity.findViewById(R.id.tv_client_version)).getText().toString());
	}
}
