/*
 * Sends each HttpMsgHandler request to the GameServer that AppHost starts and checks the Messages
 * that come back. A Handler on the main looper copies each message into mMessages; next() lets the
 * looper run until one arrives, then takes the oldest and checks its code, and answer() also
 * parses its JSON.
 */
package com.bririlin.xiusan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class HttpMsgHandlerTest {
	private AppHost mHost;
	private final List<Message> mMessages = new ArrayList<Message>();
	private HttpMsgHandler mHttp;

	@Before
	public void setUp() throws Exception {
		mHost = new AppHost().startServer();
		// Launching first gives GameData.mConfig a value, and waitForWorkers lets the activity's
		// own start-up requests finish before any test counts the server's records.
		mHost.launch();
		AppHost.waitForWorkers();
		mHttp = new HttpMsgHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Copied, because the looper recycles the original once handleMessage returns.
				mMessages.add(Message.obtain(msg));
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		mHost.stop();
	}

	private Message next(int nWhat) throws Exception {
		AppHost.waitFor(() -> !mMessages.isEmpty());
		Message msg = mMessages.remove(0);
		assertEquals(nWhat, msg.what);
		return msg;
	}

	private JSONObject answer(int nWhat) throws Exception {
		Message msg = next(nWhat);
		// arg1 carries the reply's status, expected to be 200.
		assertEquals(200, msg.arg1);
		return new JSONObject((String) msg.obj);
	}

	@Test
	public void registerKeepsTheAccountAndRefusesATakenName() throws Exception {
		mHttp.sendRegisterMsg("newbie", "pw1", "pw1", "android", "");
		JSONObject account = answer(HttpMsgHandler.Register).getJSONObject("msg");
		assertEquals("newbie", account.getString("username"));
		assertTrue(account.getString("token").length() > 0);
		mHttp.sendRegisterMsg("newbie", "pw2", "pw2", "android", "");
		// The same name twice gets the taken-name message, and a confirmation that differs from
		// the password gets code "error".
		assertEquals("该账号已被注册", answer(HttpMsgHandler.Register).getString("msg"));
		mHttp.sendRegisterMsg("other", "pw1", "pw2", "android", "");
		assertEquals("error", answer(HttpMsgHandler.Register).getString("code"));
	}

	@Test
	public void loginChecksThePassword() throws Exception {
		mHttp.sendRegisterMsg("player", "secret", "secret", "android", "");
		next(HttpMsgHandler.Register);
		mHttp.sendLoginMsg("android", "player", "wrong");
		assertEquals("密码错误", answer(HttpMsgHandler.Login).getString("msg"));
		mHttp.sendLoginMsg("android", "player", "secret");
		assertEquals("player", answer(HttpMsgHandler.Login).getJSONObject("msg").getString("username"));
	}

	@Test
	public void thirdLoginAnswersTheChannelUsersAccount() throws Exception {
		mHttp.sendThirdLoginCheckMsg(Arrays.asList(new BasicNameValuePair("channel", "uc"),
				new BasicNameValuePair("uid", "42")));
		// The reply's username joins the channel and the uid: "uc" and "42" give "uc_42".
		assertEquals("uc_42", answer(HttpMsgHandler.ThirdLogin).getJSONObject("msg").getString("username"));
	}

	@Test
	public void serverListNamesTheServerLastReportedPlayed() throws Exception {
		Map<String, String> server = new HashMap<String, String>();
		server.put("wz_id", "2");
		server.put("serverurl", "http://www.gamesite.example/s2");
		GameData.mAllServerListData.add(server);
		// The play report is built from these GameData values.
		GameData.mConfig.mWz_id = "2";
		mHttp.sendGetUserPlayListMsg("android", "p1");
		// The play report is awaited through the server's own record, not through a reply message.
		AppHost.waitFor(() -> mHost.mServer.mLastServers.containsKey("p1"));
		mHttp.sendGetServerListMsg("android", "p1");
		JSONObject list = answer(HttpMsgHandler.GetServerList).getJSONObject("msg");
		assertEquals("2", list.getString("last"));
		assertEquals(3, list.getJSONArray("list").length());
		assertEquals("server status3", list.getJSONArray("list").getJSONObject(1).getString("status"));
	}

	@Test
	public void noticeVersionAndGameVersionAnswers() throws Exception {
		mHttp.sendGetNoticeMsg();
		assertEquals("开服公告", answer(HttpMsgHandler.GetNotice).getJSONArray("msg").getJSONObject(0).getString("title"));
		mHost.mServer.mAppVersion = "0.3.01";
		mHttp.sendGetVersionMsg("android", GameConfig.ChannelNo);
		assertEquals("0.3.01", answer(HttpMsgHandler.GetVersion).getJSONObject("msg").getString("version"));
		mHttp.sendGetGameVersionMsg();
		// The game version reply is plain text, so it is read with next() instead of answer().
		String config = (String) next(HttpMsgHandler.GetGameVersion).obj;
		assertTrue(config, config.startsWith("version=0.006.013\n"));
	}

	@Test
	public void activationAndOrderIdAreKept() throws Exception {
		int nActivations = mHost.mServer.mActivations.size();
		mHttp.sendAppReportMsg();
		assertEquals("ok", answer(HttpMsgHandler.GetAppReport).getString("code"));
		assertEquals(nActivations + 1, mHost.mServer.mActivations.size());
		mHttp.sendGetOrderIdMsg("android", "gem100", 10);
		JSONObject order = answer(HttpMsgHandler.GetOrderId).getJSONObject("msg");
		assertEquals("gem100", order.getString("game_oid"));
		assertEquals("10", mHost.mServer.mOrders.get(0).get("money"));
	}

	@Test
	public void downloadReportsProgressAndCompletes() throws Exception {
		File file = new File(GameConfig.GameDataPath, "update.apk");
		mHttp.downloadUpdateFile(GameData.VersionDownUrl, file);
		Message progress = next(HttpMsgHandler.DownProgress);
		// Here the first progress message already reports the whole length, and the written file
		// matches it.
		assertEquals(progress.arg2, progress.arg1);
		assertEquals(GameData.VersionDownUrl, next(HttpMsgHandler.DownComplete).obj);
		assertEquals(progress.arg2, Files.size(file.toPath()));
	}

	@Test
	public void noServerAnsweringGivesMsgError() throws Exception {
		// With the server stopped, each failure arrives as GetMsgError carrying the failed
		// request's code in obj.
		mHost.stop();
		mHttp.sendGetNoticeMsg();
		assertEquals(HttpMsgHandler.GetNotice, next(HttpMsgHandler.GetMsgError).obj);
		mHttp.downloadUpdateFile(GameData.VersionDownUrl, new File(GameConfig.GameDataPath, "update.apk"));
		assertEquals(HttpMsgHandler.DownComplete, next(HttpMsgHandler.GetMsgError).obj);
	}
}
