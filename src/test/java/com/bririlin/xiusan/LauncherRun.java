/*
 * Starts GameServer, launches LoginActivity through AppHost and waits until the start-up chain has
 * settled. It then prints the visible texts of the screen and of every open dialog, the latest
 * toast, the music player's state, any activity started and where the game resources stand.
 */
package com.bririlin.xiusan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the stand-in server, then LoginActivity launched as Android launches it, and what its
 * screen shows once the start-up checks have run. README: mvn -q test -Dtest=LauncherRun
 */
@RunWith(HostRunner.class)
public class LauncherRun {
	@Test
	public void launch() throws Exception {
		AppHost host = new AppHost().startServer();
		try {
			LoginActivity activity = host.launch().get();
			// settled: the notice shown, and the app update started or the game resources up to date
			AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& (shadowOf(activity).peekNextStartedActivity() != null || GameData.GameVersionRemote.length() > 0
							&& LoginActivity.compareVersion(GameData.GameVersionRemote, GameData.mConfig.mGameVersion) <= 0));
			// Any workers still running finish before anything is printed.
			AppHost.waitForWorkers();
			System.out.println("== screen ==");
			print(activity.getWindow().getDecorView());
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing()) {
					System.out.println("== dialog ==");
					print(dialog.getWindow().getDecorView());
				}
			}
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
			System.out.println("== music: " + (host.mMusic.mPlayer.mPlayer.isPlaying() ? "playing " : "silent ")
					+ host.mMusic.mPlayer.mMp3Uri);
			// This takes the started intent off the queue, so it is reported once.
			Intent started = shadowOf(activity).getNextStartedActivity();
			System.out.println("== started: " + (started == null ? "nothing" : started.getAction() + " " + started.getData()));
			System.out.println("== game resources " + GameData.mConfig.mGameVersion
					+ (GameData.mConfig.mNeedUnzipRes ? " not unzipped yet" : " unzipped into " + GameConfig.GameDataPath));
		} finally {
			host.stop();
		}
	}

	/**
	 * Walks the view tree depth first, skipping hidden views together with their children, and
	 * adds an EditText's hint after its text.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String strHint = view instanceof EditText && text.getHint() != null ? " (" + text.getHint() + ")" : "";
			System.out.println(view.getClass().getSimpleName() + ": " + text.getText() + strHint);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
