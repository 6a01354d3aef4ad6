/*
 * Runs the launcher screen. On create it loads the saved config into GameData.mConfig, fills the
 * login fields, wires the buttons, binds the music service and sends three requests: the app
 * report, the notices and the app version. Every reply comes back as a Message to mHandler on the
 * main thread, which passes it to one onXxxResp method chosen by its code. The version reply
 * starts a chain: a newer app is downloaded and installed; otherwise the packaged resources are
 * unzipped once, then the game version is checked and any newer zip is downloaded and unzipped.
 * Login or registration saves the token, fetches the server list and flips to page 2, where
 * startGame saves the chosen server and opens its client URL, with state shared through GameData
 * statics and GameData.mConfig.
 */
package com.bririlin.xiusan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bririlin.basketballDK.R;
import com.rt.pay.xxsg.GamePayConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: checks the app and the game resources, shows the notices, logs in or registers,
 * lists the servers and starts the game client on the chosen one.
 */
public class LoginActivity extends Activity {
	/**
	 * Set in onCreate, so it holds the most recently created instance.
	 */
	public static LoginActivity self = null;
	/**
	 * Its adapter is replaced on every server list reply, and a row's position indexes
	 * GameData.mAllServerListData.
	 */
	public ListView mAllServerView = null;

	/**
	 * Built in onCreate around mHandler, so each request's result arrives as a Message there.
	 */
	private HttpMsgHandler mHttpMsgHandler = null;
	private SmoothMoveImgView mSmoothMoveImgView = null;
	private Mp3PlayerService mMp3PlayerService = null;
	/**
	 * Shared by downloads and unzips: created by download() or on UnzipResBegin, and cleared only
	 * through closeProgressDialog.
	 */
	private RtProgressDialog mProgressDialog = null;
	/**
	 * At most one wait dialog exists, because showWaitDialog closes the old one first.
	 */
	private Dialog mWaitDialog = null;
	private ViewFlipper mViewFlipper = null;

	/**
	 * mMp3PlayerService stays null until the bind completes, which is why the lifecycle methods
	 * check it before touching the player.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMp3PlayerService = ((Mp3PlayerService.MyBinder) service).getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMp3PlayerService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		// The config is loaded before the layout is filled, because the account, password and
		// version texts below read it.
		GameData.mConfig = new GameConfig(this);
		GameData.mConfig.load();
		setContentView(R.layout.login_activity);

		mSmoothMoveImgView = new SmoothMoveImgView((ImageView) findViewById(R.id.imageView_bg1),
				(ImageView) findViewById(R.id.imageView1));
		mSmoothMoveImgView.start();
		((EditText) findViewById(R.id.AcountEdit)).setText(GameData.mConfig.mAccount);
		((EditText) findViewById(R.id.PasswordEdit)).setText(GameData.mConfig.mPassword);
		showVersions();

		mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		mAllServerView = (ListView) findViewById(R.id.listView1);
		mAllServerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Title rows sit in the same list but carry another row_type, so tapping them
				// changes nothing.
				Map<String, String> map = GameData.mAllServerListData.get(position);
				if ("server".equals(map.get("row_type"))) {
					GameData.mSelectedServer = map;
					((TextView) findViewById(R.id.last_server_textview)).setText(map.get("dispname"));
				}
			}
		});
		findViewById(R.id.LoginButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.EnterRegisterButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showView(1);
			}
		});
		findViewById(R.id.BackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showView(0);
			}
		});
		findViewById(R.id.RegisterButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
		findViewById(R.id.start_game_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGame();
			}
		});

		// Nothing here waits for a reply: the version reply alone drives the update and resource
		// chain.
		bindService(new Intent(this, Mp3PlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
		mHttpMsgHandler = new HttpMsgHandler(mHandler);
		mHttpMsgHandler.sendAppReportMsg();
		mHttpMsgHandler.sendGetNoticeMsg();
		mHttpMsgHandler.sendGetVersionMsg("android", GameConfig.ChannelNo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMp3PlayerService != null) {
			mMp3PlayerService.mPlayer.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMp3PlayerService != null) {
			mMp3PlayerService.mPlayer.pause();
		}
	}

	@Override
	protected void onDestroy() {
		// The sound position is read before unbinding, while the service is still reachable.
		if (mMp3PlayerService != null) {
			GameData.mAppSoundPos = mMp3PlayerService.mPlayer.getAppSoundPosition();
		}
		unbindService(mConnection);
		mSmoothMoveImgView.stop();
		super.onDestroy();
	}

	/**
	 * Dotted versions compared part by part as numbers; a missing part counts 0.
	 */
	public static int compareVersion(String strVersion1, String strVersion2) {
		// Each part is parsed as an int, so "07" equals "7" and "0.10" beats "0.9" (10 > 9), while
		// a missing part counts as 0, making "1.0" equal "1.0.0". A part that is not a number, an
		// empty string included, makes parseInt throw NumberFormatException.
		String[] arr1 = strVersion1.split("\\.");
		String[] arr2 = strVersion2.split("\\.");
		for (int i = 0; i < Math.max(arr1.length, arr2.length); i++) {
			int n1 = i < arr1.length ? Integer.parseInt(arr1[i].trim()) : 0;
			int n2 = i < arr2.length ? Integer.parseInt(arr2[i].trim()) : 0;
			if (n1 != n2) {
				return n1 > n2 ? 1 : -1;
			}
		}
		return 0;
	}

	/**
	 * The server row whose wz_id is the one the config keeps, or null.
	 */
	public Map<String, String> getLastServer() {
		// Title rows have no wz_id, so map.get returns null and they never match; the first
		// matching row wins.
		for (Map<String, String> map : GameData.mAllServerListData) {
			if (GameData.mConfig.mWz_id.equals(map.get("wz_id"))) {
				return map;
			}
		}
		return null;
	}

	private void showView(int nIndex) {
		// The index is also recorded in GameData: 0 is login, 1 is register and 2 is the server
		// list, going by the callers.
		GameData.CurViewIndex = nIndex;
		mViewFlipper.setDisplayedChild(nIndex);
	}

	private void showVersions() {
		((TextView) findViewById(R.id.tv_client_version)).setText("客户端版本：" + GameData.mConfig.mAppVersion);
		((TextView) findViewById(R.id.tv_game_version)).setText("游戏版本：" + GameData.mConfig.mGameVersion);
	}

	private void showWaitDialog(String strMessage) {
		closeWaitDialog();
		mWaitDialog = DialogUtil.showWaitDialog(this, strMessage);
	}

	private void closeWaitDialog() {
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}

	private void login() {
		// The typed values go into GameData because onLoginResp later saves RegTempPassword; the
		// reply gives back only the username and token.
		GameData.RegTempUsername = ((EditText) findViewById(R.id.AcountEdit)).getText().toString();
		GameData.RegTempPassword = ((EditText) findViewById(R.id.PasswordEdit)).getText().toString();
		if (GameData.RegTempUsername.length() == 0 || GameData.RegTempPassword.length() == 0) {
			DialogUtil.showToast(this, "账号和密码不能为空");
			return;
		}
		showWaitDialog("正在登录...");
		mHttpMsgHandler.sendLoginMsg("android", GameData.RegTempUsername, GameData.RegTempPassword);
	}

	private void register() {
		GameData.RegTempUsername = ((EditText) findViewById(R.id.RegAcountEdit)).getText().toString();
		GameData.RegTempPassword = ((EditText) findViewById(R.id.RegPasswordEdit)).getText().toString();
		GameData.RegTempConfirm = ((EditText) findViewById(R.id.RegConfirmPwEdit)).getText().toString();
		// Only emptiness is checked here; whether the confirmation matches is left to the server's
		// reply.
		if (GameData.RegTempUsername.length() == 0 || GameData.RegTempPassword.length() == 0
				|| GameData.RegTempConfirm.length() == 0) {
			DialogUtil.showToast(this, "账号和密码不能为空");
			return;
		}
		showWaitDialog("正在注册...");
		// A Register reply goes through onLoginResp as well, so a successful registration logs in
		// and loads the server list straight away.
		mHttpMsgHandler.sendRegisterMsg(GameData.RegTempUsername, GameData.RegTempPassword,
				GameData.RegTempConfirm, "android", GameData.mConfig.mTempUserCode);
	}

	private void startGame() {
		Map<String, String> server = GameData.mSelectedServer;
		// Normally preset by onServerListResp to the last played server, or set by tapping a
		// server row.
		if (server == null) {
			DialogUtil.showToast(this, "请先选择服务器");
			return;
		}
		GameConfig config = GameData.mConfig;
		config.mWz_id = server.get("wz_id");
		config.mName = server.get("name");
		config.mIp = server.get("ip");
		config.mPort = server.get("port");
		config.mClienturl = server.get("clienturl");
		// Saved before leaving so that getLastServer and the next launch see this wz_id.
		config.save();
		// The recharge code reads the account and server from these statics.
		GamePayConfig.m_strAccount = config.mAccount;
		GamePayConfig.m_strWz_id = config.mWz_id;
		GamePayConfig.m_strServerName = config.mName;
		mHttpMsgHandler.sendGetUserPlayListMsg("android", config.mAccount);
		// The game itself is opened as a VIEW intent on the server's clienturl.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.mClienturl)));
	}

	// 先解压包内资源，再检查游戏资源版本
	private void checkGameRes() {
		// On first run the packaged zip is unzipped first, and onUnzipResEnd asks for the game
		// version only afterwards. If the asset cannot be opened, the stack trace is printed and
		// nothing further runs.
		if (GameData.mConfig.mNeedUnzipRes) {
			try {
				unzipRes(getAssets().open(GameConfig.GameResName + ".zip"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			mHttpMsgHandler.sendGetGameVersionMsg();
		}
	}

	private void unzipRes(final InputStream in) {
		// Runs on a worker thread, and the dialog is touched only through messages handled on the
		// main thread. Begin comes first, then Progress with arg1 counting the files written, then
		// End with the total; any IOException sends GetMsgError with UnzipResEnd as obj, so the
		// handler closes the progress dialog.
		new Thread(new Runnable() {
			public void run() {
				mHandler.obtainMessage(HttpMsgHandler.UnzipResBegin).sendToTarget();
				int nCount = 0;
				try {
					ZipInputStream zis = new ZipInputStream(in);
					byte[] buffer = new byte[32768];
					ZipEntry entry;
					while ((entry = zis.getNextEntry()) != null) {
						// Entry paths are resolved under GameConfig.GameDataPath.
						File file = new File(GameConfig.GameDataPath, entry.getName());
						if (entry.isDirectory()) {
							file.mkdirs();
							continue;
						}
						// Parent folders are made here because an archive need not list directory
						// entries before the files in them.
						file.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(file);
						int readsize;
						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// loop copies exactly one file.
						while ((readsize = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, readsize);
						}
						fos.close();
						// Directory entries skip this line, so the count covers files only,
						// measured against GameConfig.GameResFileCount set at Begin.
						mHandler.obtainMessage(HttpMsgHandler.UnzipResProgress, ++nCount, 0).sendToTarget();
					}
					zis.close();
					mHandler.obtainMessage(HttpMsgHandler.UnzipResEnd, nCount, 0).sendToTarget();
				} catch (IOException e) {
					mHandler.obtainMessage(HttpMsgHandler.GetMsgError, HttpMsgHandler.UnzipResEnd).sendToTarget();
				}
			}
		}).start();
	}

	private void download(String strUrl, String strFilename) {
		File dir = new File(GameConfig.GameDataPath);
		dir.mkdirs();
		mProgressDialog = new RtProgressDialog(this);
		mProgressDialog.setMessage("正在下载更新...");
		// The dialog is shown before the request, so the DownProgress messages have something to
		// update.
		mProgressDialog.show();
		mHttpMsgHandler.downloadUpdateFile(strUrl, new File(dir, strFilename));
	}

	private void closeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private JSONObject parseResp(Message msg) throws JSONException {
		// Every JSON reply carries "code". Anything but "ok" (in any case) shows the reply's msg,
		// or a default text, and returns null, and each caller stops on null. A missing code
		// throws JSONException, which mHandler turns into a toast.
		JSONObject joResp = new JSONObject((String) msg.obj);
		if (!joResp.getString("code").equalsIgnoreCase("ok")) {
			DialogUtil.showToast(this, joResp.optString("msg", "服务器错误，请稍后重试"));
			return null;
		}
		return joResp;
	}

	private void onLoginResp(Message msg) throws JSONException {
		JSONObject joResp = parseResp(msg);
		if (joResp == null) {
			return;
		}
		JSONObject joMsg = joResp.getJSONObject("msg");
		GameData.mConfig.mAccount = joMsg.getString("username");
		// The password saved is the one typed for this request, not a value from the server.
		GameData.mConfig.mPassword = GameData.RegTempPassword;
		GameData.mConfig.mLoginToken = joMsg.getString("token");
		GameData.mConfig.save();
		showWaitDialog("正在获取服务器列表...");
		// The server list request is sent only after the token is saved, and the wait dialog
		// switches to the list text.
		mHttpMsgHandler.sendGetServerListMsg("android", GameData.mConfig.mAccount);
	}

	private void onServerListResp(Message msg) throws JSONException {
		JSONObject joResp = parseResp(msg);
		if (joResp == null) {
			return;
		}
		JSONObject joMsg = joResp.getJSONObject("msg");
		JSONArray arr = joMsg.getJSONArray("list");
		String strLast = joMsg.optString("last");
		List<Map<String, String>> lstServer = new ArrayList<Map<String, String>>();
		Map<String, String> last = null;
		// Every field is copied as a string and each row is marked "server". The row whose wz_id
		// equals the reply's "last" is also kept. For example, three servers with last "2" give
		// five rows: a title, server 2, a title, then servers 1, 2 and 3.
		for (int i = 0; i < arr.length(); i++) {
			JSONObject joServer = arr.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			for (Iterator<String> it = joServer.keys(); it.hasNext();) {
				String key = it.next();
				map.put(key, joServer.getString(key));
			}
			map.put("row_type", "server");
			lstServer.add(map);
			if (map.get("wz_id").equals(strLast)) {
				last = map;
			}
		}
		// The same static list is reused, so it is emptied before the new rows go in.
		GameData.mAllServerListData.clear();
		if (last != null) {
			GameData.mAllServerListData.add(titleRow("last_login_title"));
			GameData.mAllServerListData.add(last);
		}
		GameData.mAllServerListData.add(titleRow("all_server_title"));
		GameData.mAllServerListData.addAll(lstServer);
		// Preselecting the last server lets the player start without tapping a row; when there is
		// none this is null and startGame asks for a choice.
		GameData.mSelectedServer = last;
		((TextView) findViewById(R.id.last_server_textview)).setText(last != null ? last.get("dispname") : "");
		mAllServerView.setAdapter(new ServerListItemView(this, GameData.mAllServerListData));
		showView(2);
	}

	private Map<String, String> titleRow(String strRowType) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("row_type", strRowType);
		return map;
	}

	private void onNoticeResp(Message msg) throws JSONException {
		JSONObject joResp = parseResp(msg);
		if (joResp == null) {
			return;
		}
		JSONArray arr = joResp.getJSONArray("msg");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject joNotice = arr.getJSONObject(i);
			GameNotice notice = new GameNotice();
			notice.title = joNotice.getString("title");
			notice.content = joNotice.getString("content");
			notice.type = joNotice.optString("type");
			notice.flag = joNotice.optInt("flag") != 0;
			// Only notices with a non-zero flag are shown, each in its own dialog.
			if (notice.flag) {
				new AlertDialog.Builder(this).setTitle(notice.title).setMessage(notice.content)
						.setPositiveButton("确定", null).show();
			}
		}
	}

	private void onVersionResp(Message msg) throws JSONException {
		JSONObject joResp = parseResp(msg);
		if (joResp == null) {
			return;
		}
		JSONObject joMsg = joResp.getJSONObject("msg");
		GameData.VersionRemote = joMsg.getString("version");
		GameData.VersionDownUrl = joMsg.getString("url");
		// For example, a remote "0.3.01" against an installed "0.2.07" gives 3 > 2, so the APK is
		// downloaded; an equal or older remote version moves on to the resource check.
		if (compareVersion(GameData.VersionRemote, GameData.mConfig.mAppVersion) > 0) {
			download(GameData.VersionDownUrl, "update.apk");
		} else {
			checkGameRes();
		}
	}

	// config.txt: version=...  url=...
	private void onGameVersionResp(Message msg) throws IOException {
		// This reply is properties text rather than JSON, so it skips parseResp, and a missing key
		// reads as "".
		Properties config = new Properties();
		config.load(new StringReader((String) msg.obj));
		GameData.GameVersionRemote = config.getProperty("version", "");
		GameData.GameVersionDownUrl = config.getProperty("url", "");
		// The length check keeps compareVersion away from an empty version; when nothing is newer,
		// nothing further happens.
		if (GameData.GameVersionRemote.length() > 0
				&& compareVersion(GameData.GameVersionRemote, GameData.mConfig.mGameVersion) > 0) {
			download(GameData.GameVersionDownUrl, "update.zip");
		}
	}

	private void onDownComplete(Message msg) throws IOException {
		closeProgressDialog();
		// The download's URL comes back in msg.obj: the app's URL means the APK to install, and
		// anything else is taken to be the game zip.
		if (GameData.VersionDownUrl.equals(msg.obj)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(GameConfig.GameDataPath, "update.apk")),
					"application/vnd.android.package-archive");
			startActivity(intent);
		} else {
			unzipRes(new FileInputStream(new File(GameConfig.GameDataPath, "update.zip")));
		}
	}

	private void onUnzipResEnd() {
		closeProgressDialog();
		// After the first-run unzip the flag is cleared and saved before the version request, so a
		// restart does not unzip again. After an update zip, the remote version becomes the stored
		// game version.
		if (GameData.mConfig.mNeedUnzipRes) {
			GameData.mConfig.mNeedUnzipRes = false;
			GameData.mConfig.save();
			mHttpMsgHandler.sendGetGameVersionMsg();
		} else {
			GameData.mConfig.mGameVersion = GameData.GameVersionRemote;
			GameData.mConfig.save();
			showVersions();
		}
	}

	/**
	 * Created with the activity on the main thread, so the workers' messages and all dialog
	 * changes are handled there. JSON and IO errors from any branch end as a toast.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case HttpMsgHandler.GetMsgError:
					closeWaitDialog();
					// obj holds the code of the request that failed, and only download and unzip
					// failures own the progress dialog.
					if (msg.obj.equals(HttpMsgHandler.DownComplete) || msg.obj.equals(HttpMsgHandler.UnzipResEnd)) {
						closeProgressDialog();
					}
					DialogUtil.showToast(LoginActivity.this, "网络连接失败，请检查网络后重试");
					// A failed app version check still goes on to the resource check.
					if (msg.obj.equals(HttpMsgHandler.GetVersion)) {
						checkGameRes();
					}
					break;
				case HttpMsgHandler.Login:
				case HttpMsgHandler.Register:
					closeWaitDialog();
					onLoginResp(msg);
					break;
				case HttpMsgHandler.GetServerList:
					closeWaitDialog();
					onServerListResp(msg);
					break;
				case HttpMsgHandler.GetNotice:
					onNoticeResp(msg);
					break;
				case HttpMsgHandler.GetVersion:
					onVersionResp(msg);
					break;
				case HttpMsgHandler.GetGameVersion:
					onGameVersionResp(msg);
					break;
				case HttpMsgHandler.DownProgress:
					// arg1 is the bytes received so far and arg2 the total.
					mProgressDialog.setMax(msg.arg2);
					mProgressDialog.setProgress(msg.arg1);
					break;
				case HttpMsgHandler.DownComplete:
					onDownComplete(msg);
					break;
				case HttpMsgHandler.UnzipResBegin:
					// The dialog is created here, on the main thread, not in the worker that asked
					// for it.
					mProgressDialog = new RtProgressDialog(LoginActivity.this);
					mProgressDialog.setMessage("正在解压游戏资源...");
					mProgressDialog.setMax(GameConfig.GameResFileCount);
					mProgressDialog.show();
					break;
				case HttpMsgHandler.UnzipResProgress:
					mProgressDialog.setProgress(msg.arg1);
					break;
				case HttpMsgHandler.UnzipResEnd:
					onUnzipResEnd();
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				DialogUtil.showToast(LoginActivity.this, "服务器错误，请稍后重试");
			} catch (IOException e) {
				DialogUtil.showToast(LoginActivity.this, "网络连接失败，请检查网络后重试");
			}
		}
	};
}
