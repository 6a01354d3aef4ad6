/*
 * Bound service that owns one Mp3Player, started on creation with the saved UI-track position and
 * sound setting, and stopped on destruction; clients reach it through MyBinder.getService.
 */
package com.bririlin.xiusan;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class Mp3PlayerService extends Service{
	// 创建Binder对象，返回当前Service的实例 
	private final IBinder mBinder = new MyBinder(); 
	public Mp3Player mPlayer = null;
	
	class MyBinder extends Binder {   
		public Mp3PlayerService getService() {  
			return Mp3PlayerService.this;  
	  }  
	}  
	  
	@Override  
	public void onCreate() {  
		mPlayer = new Mp3Player(this);
		mPlayer.setAppSoundPosition(GameData.mAppSoundPos);
		// Set before play so a disabled setting keeps the track silent.
		mPlayer.setTurnOn(GameData.mConfig.mPlaySound);
		mPlayer.play("app.mp3");
	}  
	 
	@Override
	public void onDestroy() {
		mPlayer.stop();  
		mPlayer = null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
