/*
 * Shared static state: the loaded GameConfig, the chosen and listed servers, registration input,
 * remote version info and the sound position, read and written from several classes.
 */
package com.bririlin.xiusan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GameData {
	/**
	 * Null until assigned; Mp3Player.setTurnOn and Mp3PlayerService.onCreate dereference it.
	 */
	public static GameConfig mConfig = null;
	public static Map<String, String> mSelectedServer = null;
	public static List<Map<String,String>> mAllServerListData = new ArrayList<Map<String,String>>();
	public static boolean mIsInternalUser = true;
	public static String Cmd = "";
	public static String RegTempUsername = "";
	public static String RegTempPassword = "";
	public static String RegTempConfirm = "";
	public static String VersionRemote = "";
	public static String VersionDownUrl = "http://resources.example/games/azxxsg/xxsanguo_0.3.apk";
	public static String GameVersionRemote = "";
	public static String GameVersionDownUrl = "";
	public static int    CurViewIndex = 0;
	public static boolean StopMoveBg = false;
	public static boolean LoadProgressViewClosed = false;//是否关闭进度界面
	public static int mAppSoundPos = 0;//最后播放音乐的位置
}
