/*
 * Plays looping MP3 assets from the sound folder through a single MediaPlayer, remembering where
 * the UI track and the background track stopped so they resume there. play stops and releases any
 * current player before opening the next file, pause and stop record the position of whichever
 * remembered track is current, and resume or a later play seeks back to it. Every call except the
 * setters and getAppSoundPosition does nothing while sound is turned off.
 */
package com.bririlin.xiusan;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class Mp3Player {
	Context       mContext = null;
	MediaPlayer   mPlayer = null;
	String        mMp3Uri = "app.mp3";    // 背景和UI声音
	boolean       mIsTurnOn = true;       // 音效打开
	String mInitMp3Uri = "app.mp3";       // 音乐UI和登录 
	int    mMp3CurPosition = 0;           // UI 音乐的播放位置
	String mBgMp3 = "background.mp3";     // 光字动画的背景音乐
	int    mBgMp3CurPositoin = 0;         // 展开时候背景音乐播放的位置
	
	public Mp3Player(Context context) {
		mContext = context;
	}
	
	public void play(String strSoundFilename) {
		if(mIsTurnOn == false) {
			return;
		}
		// Asking for the file already playing leaves it running instead of restarting it.
		if(strSoundFilename.compareTo(mMp3Uri) == 0 &&
		   mPlayer != null && mPlayer.isPlaying()) {
			return;
		}
		stop();
		String strFilename = strSoundFilename;
		// An empty name falls back to the UI track.
		if(strSoundFilename.length() == 0) {
			strFilename = mInitMp3Uri;
		}
		mMp3Uri = strFilename;
		AssetManager am = mContext.getAssets();
		try {
			AssetFileDescriptor afd = am.openFd("sound/" + strFilename);
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(
					afd.getFileDescriptor(),
					afd.getStartOffset(),
					afd.getLength());
			afd.close();
			mPlayer.getCurrentPosition();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();			
				}
			});
			mPlayer.prepare();
			mPlayer.setLooping(true);
			// Only the two remembered tracks seek; any other file starts from the beginning.
			if(mInitMp3Uri.compareToIgnoreCase(strFilename) == 0) {
				mPlayer.seekTo(mMp3CurPosition);
			} else if(mBgMp3.compareToIgnoreCase(strFilename) == 0) {
				mPlayer.seekTo(mBgMp3CurPositoin);
			}			
			mPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void replay() {
		if(mIsTurnOn == false || mMp3Uri.length() < 0) {
			return;
		}
		play(mMp3Uri);
	}

	public void pause() {
		if(mIsTurnOn == false || mPlayer == null) {
			return;
		}
		if(mInitMp3Uri.compareToIgnoreCase(mMp3Uri) == 0) {
			mMp3CurPosition = mPlayer.getCurrentPosition();
		} else if(mBgMp3.compareToIgnoreCase(mMp3Uri) == 0) {
			mBgMp3CurPositoin = mPlayer.getCurrentPosition();
		}
		mPlayer.pause();
	}
	
	public void resume() {
		if(mIsTurnOn == false || mPlayer == null) {
			return;
		}
		if(mInitMp3Uri.compareToIgnoreCase(mMp3Uri) == 0) {
			mPlayer.seekTo(mMp3CurPosition);
		} else if(mBgMp3.compareToIgnoreCase(mMp3Uri) == 0) {
			mPlayer.seekTo(mBgMp3CurPositoin);
		}
		
		mPlayer.start();
	}

	public void stop() {
		if(mIsTurnOn == false || mPlayer == null) {
			return;
		}
		if(mPlayer.isPlaying()) {
			if(mInitMp3Uri.compareToIgnoreCase(mMp3Uri) == 0) {
				mMp3CurPosition = mPlayer.getCurrentPosition();
			} else if(mBgMp3.compareToIgnoreCase(mMp3Uri) == 0) {
				mBgMp3CurPositoin = mPlayer.getCurrentPosition();
			}
			mPlayer.stop();
		}
		// Released whether playing or paused; afterwards resume does nothing until play creates a
		// new player.
		mPlayer.release();
		mPlayer = null;
	}
	
	/**
	 * Also stores the choice through GameData.mConfig, which must already be set.
	 */
	public void setTurnOn(boolean bTurnOn) {
		mIsTurnOn = bTurnOn;
		GameData.mConfig.mPlaySound = mIsTurnOn;
		GameData.mConfig.save();
	}
	
	public void setAppSoundPosition(int nPos) {
		mMp3CurPosition = nPos;
	}
	
	/**
	 * Reads the live position, or 0 when no player exists.
	 */
	public int getAppSoundPosition() {
		if(mPlayer != null) {
			return mPlayer.getCurrentPosition();
		}
		return 0;
	}
}
