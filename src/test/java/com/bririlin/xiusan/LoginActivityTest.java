/*
 * Drives LoginActivity under Robolectric against a local server that a new AppHost starts in setUp
 * and stops in tearDown. The tests cover launch (activation, notice, versions, unzip of the
 * bundled pack), app and resource updates, register and login refusals, choosing a server and
 * starting the game, and network failures. Results are read three ways: from the activity's views,
 * from static GameData and GamePayConfig fields, and from a new GameConfig loaded from what the
 * activity saved. The helpers act on views by id the way a user would, and register and login use
 * the password "pw", which later assertions check.
 */
package com.bririlin.xiusan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.basketballDK.R;
import com.rt.pay.xxsg.GamePayConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class LoginActivityTest {
	private AppHost mHost;
	private LoginActivity mActivity;

	@Before
	public void setUp() throws Exception {
		// A new host and server for each test; the check that exactly one activation was recorded
		// after launch depends on this.
		mHost = new AppHost().startServer();
	}

	@After
	public void tearDown() throws Exception {
		mHost.stop();
	}

	private void launch() throws Exception {
		// Gets the activity, then waits until the unzip flag clears, so callers see the bundled
		// pack already unpacked. The app update test never reaches that point and launches by hand
		// instead.
		mActivity = mHost.launch().get();
		AppHost.waitFor(() -> !GameData.mConfig.mNeedUnzipRes);
	}

	private void type(int nId, String strText) {
		((EditText) mActivity.findViewById(nId)).setText(strText);
	}

	private String text(int nId) {
		return ((TextView) mActivity.findViewById(nId)).getText().toString();
	}

	private void click(int nId) {
		mActivity.findViewById(nId).performClick();
	}

	/**
	 * Opens the register form, types the account and "pw" twice, and submits. View index 2 is
	 * where both register and login end up on success, so callers can check the saved account and
	 * server list right after this returns.
	 */
	private void register(String strAccount) throws Exception {
		click(R.id.EnterRegisterButton);
		type(R.id.RegAcountEdit, strAccount);
		type(R.id.RegPasswordEdit, "pw");
		type(R.id.RegConfirmPwEdit, "pw");
		click(R.id.RegisterButton);
		AppHost.waitFor(() -> GameData.CurViewIndex == 2);
	}

	@Test
	public void launchShowsVersionsAndNoticeAndUnzipsTheBundledPack() throws Exception {
		launch();
		// res/version.txt on disk shows that the bundled pack was unpacked into
		// GameConfig.GameDataPath.
		assertTrue(new File(GameConfig.GameDataPath, "res/version.txt").exists());
		assertEquals(1, mHost.mServer.mActivations.size());
		// launch waits only for the unzip, not for the notice request, so the test waits for the
		// alert to appear before reading its title and message.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog notice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("开服公告", notice.getTitle().toString());
		assertEquals("新服今日开启，欢迎各位玩家。", notice.getMessage().toString());
		assertEquals("客户端版本：0.2.07", text(R.id.tv_client_version));
		assertEquals("游戏版本：0.006.013", text(R.id.tv_game_version));
		// A GameConfig loaded from storage shows that the cleared flag was saved, not just changed
		// in GameData.mConfig.
		GameConfig saved = new GameConfig(mActivity);
		saved.load();
		assertFalse(saved.mNeedUnzipRes);
	}

	@Test
	public void newerAppIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
		// A server app version newer than the client's 0.2.07 sends the activity down the app
		// update path.
		mHost.mServer.mAppVersion = "0.3.01";
		// launch() is not used here. On this path the resource check does not run, so
		// mNeedUnzipRes stays true (asserted at the end) and launch's wait would never end.
		mActivity = mHost.launch().get();
		AppHost.waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
		Intent install = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file that the install intent points to must not be empty.
		assertTrue(new File(install.getData().getPath()).length() > 0);
		RtProgressDialog progress = null;
		// Keeps the last RtProgressDialog among the shown dialogs, which is the one the download
		// used.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof RtProgressDialog) {
				progress = (RtProgressDialog) dialog;
			}
		}
		// At the end of the download, progress equals max and the label reads 100.0%, with one
		// decimal.
		assertEquals("100.0%", ((TextView) progress.findViewById(R.id.tv_progress_content)).getText().toString());
		assertTrue("no resource check before the update", GameData.mConfig.mNeedUnzipRes);
	}

	@Test
	public void newerGameResourcesAreDownloadedUnzippedAndSaved() throws Exception {
		// 0.006.014 is one step past the bundled 0.006.013 that the first test shows, so the
		// client should fetch the newer pack.
		mHost.mServer.mGameVersion = "0.006.014";
		launch();
		// launch waits only for the bundled unzip, and the newer pack arrives after it, so the
		// test waits for the config's game version to change.
		AppHost.waitFor(() -> "0.006.014".equals(GameData.mConfig.mGameVersion));
		// The file must hold exactly the version text, with no trailing newline.
		assertEquals("0.006.014", new String(Files.readAllBytes(new File(GameConfig.GameDataPath, "res/version.txt").toPath())));
		assertEquals("游戏版本：0.006.014", text(R.id.tv_game_version));
		GameConfig saved = new GameConfig(mActivity);
		saved.load();
		assertEquals("0.006.014", saved.mGameVersion);
	}

	@Test
	public void registerSavesTheAccountAndListsTheServers() throws Exception {
		launch();
		register("newbie");
		GameConfig saved = new GameConfig(mActivity);
		saved.load();
		assertEquals("newbie", saved.mAccount);
		assertEquals("pw", saved.mPassword);
		assertTrue(saved.mLoginToken.length() > 0);
		// Before any server has been played, the list has four rows, led by the all-servers title,
		// and nothing is preselected. The start-game test compares this with the six rows it sees
		// after a play.
		assertEquals("all_server_title", GameData.mAllServerListData.get(0).get("row_type"));
		assertEquals(4, mActivity.mAllServerView.getAdapter().getCount());
		assertNull(GameData.mSelectedServer);
	}

	@Test
	public void registerRefusalsAreShown() throws Exception {
		launch();
		click(R.id.EnterRegisterButton);
		type(R.id.RegAcountEdit, "newbie");
		click(R.id.RegisterButton);
		// This refusal is checked without a wait, so it happens on the click itself. The password
		// mismatch below needs waitForToast.
		assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
		type(R.id.RegPasswordEdit, "a");
		type(R.id.RegConfirmPwEdit, "b");
		click(R.id.RegisterButton);
		AppHost.waitForToast("两次输入的密码不一致");
		// After the mismatch refusal, the latest dialog must no longer be showing, so a refusal
		// leaves no dialog open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(R.id.BackButton);
		assertEquals(0, GameData.CurViewIndex);
	}

	@Test
	public void loginFromTheSavedAccountRefusesAWrongPassword() throws Exception {
		launch();
		register("player");
		// Finishing and launching again checks that the account and password saved by register
		// fill the login form.
		mActivity.finish();
		launch();
		assertEquals("player", text(R.id.AcountEdit));
		assertEquals("pw", text(R.id.PasswordEdit));
		// An empty password is refused on the click, before anything is sent.
		type(R.id.PasswordEdit, "");
		click(R.id.LoginButton);
		assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
		type(R.id.PasswordEdit, "wrong");
		click(R.id.LoginButton);
		// A wrong password gets its toast asynchronously. After that the right password still
		// reaches view index 2.
		AppHost.waitForToast("密码错误");
		type(R.id.PasswordEdit, "pw");
		click(R.id.LoginButton);
		AppHost.waitFor(() -> GameData.CurViewIndex == 2);
	}

	@Test
	public void startGameSavesTheServerReportsThePlayAndStartsTheClient() throws Exception {
		launch();
		register("gamer");
		// Without a chosen server, the start button only shows a toast and starts no activity.
		click(R.id.start_game_btn);
		assertEquals("请先选择服务器", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mActivity).getNextStartedActivity());

		ListView list = mActivity.mAllServerView;
		// Clicks adapter row 2, passing 2 as both position and id. The chosen server's display
		// name then shows in last_server_textview.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals("2服 三分天下", text(R.id.last_server_textview));
		click(R.id.start_game_btn);
		// Starting the game fires an ACTION_VIEW intent with the client URL. That URL and the
		// server's address and port are saved, and GamePayConfig receives the server id, account
		// and server name that GamePayTest sets by hand.
		Intent game = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, game.getAction());
		assertEquals("xxsg://play?server=2", game.getDataString());
		assertEquals("2", GamePayConfig.m_strWz_id);
		assertEquals("gamer", GamePayConfig.m_strAccount);
		assertEquals("s2", GamePayConfig.m_strServerName);
		GameConfig saved = new GameConfig(mActivity);
		saved.load();
		assertEquals("127.0.0.1", saved.mIp);
		assertEquals("8002", saved.mPort);
		assertEquals("xxsg://play?server=2", saved.mClienturl);
		// The play report reaches the server asynchronously, so the test waits until the server
		// records "2" as gamer's last server.
		AppHost.waitFor(() -> "2".equals(mHost.mServer.mLastServers.get("gamer")));

		// Logging in again now lists six rows instead of four, led by last_login_title, with
		// server 2 preselected and named in last_server_textview.
		click(R.id.BackButton);
		login("gamer");
		AppHost.waitFor(() -> GameData.mAllServerListData.size() == 6);
		assertEquals("last_login_title", GameData.mAllServerListData.get(0).get("row_type"));
		assertEquals("2", GameData.mSelectedServer.get("wz_id"));
		assertEquals("2服 三分天下", text(R.id.last_server_textview));
	}

	/**
	 * Types the account and "pw" and clicks login without waiting; the caller waits for the
	 * outcome it expects.
	 */
	private void login(String strAccount) {
		type(R.id.AcountEdit, strAccount);
		type(R.id.PasswordEdit, "pw");
		click(R.id.LoginButton);
	}

	@Test
	public void noServerAnsweringShowsANetworkMessageAndStillUnzips() throws Exception {
		// Stopping the host before launch leaves the requests unanswered. launch still returns
		// only once the unzip flag clears, so a pass shows that the bundled unzip does not need
		// the network.
		mHost.stop();
		launch();
		assertEquals("网络连接失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anotherRequestsFailureLeavesTheUnzipGoingOn() throws Exception {
		launch();
		// Reads the private mHandler by reflection and calls handleMessage directly, so each
		// message is handled at once on the test thread, in exactly this order.
		Handler handler = ReflectionHelpers.getField(mActivity, "mHandler");
		// Sets the flag again so that the end message has something to clear.
		GameData.mConfig.mNeedUnzipRes = true;
		// UnzipResBegin opens the unzip progress dialog, taken here as the latest dialog.
		handler.handleMessage(handler.obtainMessage(HttpMsgHandler.UnzipResBegin));
		Dialog progress = ShadowDialog.getLatestDialog();
		// A GetMsgError for the notice request shows the network toast but must leave the unzip
		// progress open.
		handler.handleMessage(handler.obtainMessage(HttpMsgHandler.GetMsgError, HttpMsgHandler.GetNotice));
		assertEquals("网络连接失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
		handler.handleMessage(handler.obtainMessage(HttpMsgHandler.UnzipResProgress, 1, 0));
		assertTrue(progress.isShowing());
		// UnzipResEnd closes the progress dialog and clears the unzip flag.
		handler.handleMessage(handler.obtainMessage(HttpMsgHandler.UnzipResEnd, 1, 0));
		assertFalse(progress.isShowing());
		assertFalse(GameData.mConfig.mNeedUnzipRes);
	}
}
