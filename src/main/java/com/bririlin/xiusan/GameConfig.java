/*
 * Holds the player's login, server and sound settings plus static build constants, and keeps them
 * in the private "data" SharedPreferences. A GameConfig is created with a context, filled by load,
 * changed through its fields and written back by save, which stores every field load reads under
 * the same keys. load also reconciles the stored game version with the built-in one and decides
 * whether resources must be unzipped again.
 */
package com.bririlin.xiusan;

import android.content.Context;
import android.content.SharedPreferences;

public class GameConfig {
	//请每次上线的时候做好对应 log  
	public static String GameDataPath = "/mnt/sdcard/gamedata/";
	public static String GameResName = "basketball";
	//每次资源有发布删除或者修改（资源包过大）需要把这个数字改好 	
	public static int GameResFileCount = 645;
	//每次上线渠道号更改为和告诉游戏跟跟那个渠道正在使用
	public static String ChannelNo = "BasketBallTestAPK";	
	public static String GameGameUpdateUrl = "http://resources.example/games/azxxsg/update/config.txt";//所有渠道上线,这个升级配置文件也要修改
	
	private Context mContext = null;
	public String   mTempUserCode = null;
	public String   mAccount = null;
	public String   mNickname = null;
	public String   mPassword = null;
	public String   mLoginToken = null;
	public String   mIp = null;
	public String   mPort = null;
	public String   mWz_id = null;
	public String   mClienturl = null;
	public String   mName = null;
	public boolean  mPlaySound = true;//是否开启声音
	public boolean  mNeedUnzipRes = true;
	public String   mAppVersion = "0.2.07";//apk版本
	public String   mGameVersion = "0.006.013";//游戏版本
	/**
	 * The context is used by both load and save to open the preferences.
	 */
	public GameConfig(Context context) {
		mContext = context;
	}
	public void load() {
		// Missing string keys load as "", missing flags as true.
		SharedPreferences sharedata = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
		mTempUserCode = sharedata.getString("TempUserCode", "");
		mAccount = sharedata.getString("Account", "");
		mNickname = sharedata.getString("Nickname", "");
		mPassword = sharedata.getString("Password", "");
		mLoginToken = sharedata.getString("Token", "");
		mIp = sharedata.getString("Ip", "");
		mPort = sharedata.getString("Port", "");
		mWz_id = sharedata.getString("Wz_id", "");
		mClienturl = sharedata.getString("Clienturl", "");
		mName = sharedata.getString("Name", "");
		mNeedUnzipRes = sharedata.getBoolean("UnzipRes", true);
		mPlaySound = sharedata.getBoolean("PlaySound", true);
		
		// A missing GameVersion defaults to the built-in value, which compares equal and changes
		// nothing.
		String strGameVersion = sharedata.getString("GameVersion", mGameVersion);
		// A positive compareVersion result adopts the stored version; a negative one forces
		// mNeedUnzipRes to true whatever UnzipRes held.
		if(LoginActivity.compareVersion(strGameVersion, mGameVersion)>0)
		{
			mGameVersion = strGameVersion;
		}
		else if(LoginActivity.compareVersion(strGameVersion, mGameVersion)<0)
			mNeedUnzipRes = true;
	}
	/**
	 * Writes all thirteen keys, so fields should be loaded first or earlier stored values are
	 * replaced by the defaults.
	 */
	public void save() {
		SharedPreferences.Editor sharedata = mContext.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
		sharedata.putString("TempUserCode", mTempUserCode);
		sharedata.putString("Account", mAccount);
		sharedata.putString("Nickname", mNickname);
		sharedata.putString("Password", mPassword);
		sharedata.putString("Token", mLoginToken);
		sharedata.putString("Ip", mIp);
		sharedata.putString("Port", mPort);
		sharedata.putString("Wz_id", mWz_id);
		sharedata.putString("Clienturl", mClienturl);
		sharedata.putString("Name", mName);
		sharedata.putBoolean("UnzipRes", mNeedUnzipRes);
		sharedata.putString("GameVersion", mGameVersion);
		sharedata.putBoolean("PlaySound", mPlaySound);
		// commit writes synchronously and blocks until the preferences file is written.
		sharedata.commit();
	}
}
