/*
 * Scrolls two image views leftward in turn, so one slides in from the right while the other slides
 * out. start builds both 25-second translations and runs the first round; each time outToLeft
 * ends, the handler gets message 1133 with the round count and swaps which view enters and which
 * leaves. stop clears the animations and drops the views.
 */
package com.bririlin.xiusan;

import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class SmoothMoveImgView {
	private ImageView mImageView1 = null;
	private ImageView mImageView2 = null;
	Animation inFromRight;
	Animation outToLeft;
	boolean isAlive = true;
	Runnable mRunnable = null;

	public SmoothMoveImgView(ImageView view1, ImageView view2) {
		mImageView1 = view1;
		mImageView2 = view2;
	}

	public void start() {
		inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		// fillAfter keeps each view at its end offset between rounds, so the outgoing view stays
		// off-screen left until it is given the next animation.
		inFromRight.setDuration(25000);
		inFromRight.setFillAfter(true);
		outToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outToLeft.setDuration(25000);
		outToLeft.setFillAfter(true);
		outToLeft.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				// 每轮结束后通知handler交换两张图的动画
				mRoundCount ++;
				// arg1 carries the count; odd counts send view 1 in and view 2 out, even counts
				// the opposite, e.g. after round 1 view 1 comes back from the right.
				Message msg = mHandler.obtainMessage(1133, mRoundCount, 0);
				mHandler.sendMessage(msg);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		mImageView1.setAnimation(outToLeft);
		mImageView1.startAnimation(outToLeft);
		mImageView2.setAnimation(inFromRight);
		mImageView2.startAnimation(inFromRight);
		isAlive = true;	
	}
	
	protected int mRoundCount = 0;
	/**
	 * Created with the default constructor, so it delivers on the thread that built this object,
	 * which needs a Looper.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1133:{
				if (msg.arg1 % 2 == 1) {
					// The null check skips the swap for a message that arrives after stop.
					if (mImageView1 != null) {
						mImageView1.setAnimation(inFromRight);
						mImageView1.startAnimation(inFromRight);
						mImageView2.setAnimation(outToLeft);
						mImageView2.startAnimation(outToLeft);
					}
				} else {
					if (mImageView1 != null) {
						mImageView1.setAnimation(outToLeft);
						mImageView1.startAnimation(outToLeft);
						mImageView2.startAnimation(inFromRight);
						mImageView2.startAnimation(inFromRight);
					}
				}
				break;
			}
			default:
				break;
			}
		}};

	public void stop() {
		isAlive = false;
		mImageView1.clearAnimation();
		mImageView2.clearAnimation();
		mImageView1 = null;
		mImageView2 = null;
		inFromRight = null;
		outToLeft = null;
	}

}
