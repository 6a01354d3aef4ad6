/*
 * Full-screen, non-cancelable dialog showing a LoadingProgressView with a percentage caption and a
 * message line. setMax fixes the range from 0 and reveals the bar, setProgress moves it, and both
 * rewrite the caption from the bar's current progress and max.
 */
package com.bririlin.xiusan;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bririlin.basketballDK.R;

import java.text.DecimalFormat;

public class RtProgressDialog extends Dialog {
	private View mLayout = null;

	public RtProgressDialog(Context context) {
		super(context, R.style.progress_dialog2);// 创建自定义样式dialog
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progress_dialog_layout, null);// 得到加载view
		mLayout = v.findViewById(R.id.dialog_view);// 加载布局
		setCancelable(false); // 不可以用“返回键”取消
		setContentView(mLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));// 设置布局
	}

	public void setMax(int nMax) {
		// Views are looked up again on every call rather than cached.
		LoadingProgressView progressBar = (LoadingProgressView)(mLayout.findViewById(R.id.progressBar1));
		progressBar.setRange(0, nMax);
		if (progressBar.getVisibility() != View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		TextView tvMessage = (TextView) mLayout.findViewById(R.id.tv_progress_content);
		tvMessage.setText(getProgressString(progressBar.getProgress(), progressBar.getMax()));
	}

	public void setProgress(int nProgress) {
		
		LoadingProgressView progressBar = (LoadingProgressView)(mLayout.findViewById(R.id.progressBar1));
		progressBar.setLoadProgress(nProgress);
		
		TextView tvMessage = (TextView) mLayout.findViewById(R.id.tv_progress_content);
		tvMessage.setText(getProgressString(progressBar.getProgress(), progressBar.getMax()));
	}

	public void setMessage(String strMessage) {
		TextView tvMessage = (TextView) mLayout.findViewById(R.id.tv_progress_message);
		tvMessage.setText(strMessage);
	}

	/**
	 * Formats the ratio as a percentage with one decimal, e.g. 50 of 200 gives 0.25 and "25.0%";
	 * any non-positive max yields "0%" and skips the division. Progress above max is not clamped,
	 * so 300 of 200 shows "150.0%".
	 */
	public String getProgressString(int nProgress, int nMax) {
		String str = "0%";
		
		if (nMax > 0) {
			double fRatio = (double) nProgress / nMax;

			DecimalFormat df1 = new DecimalFormat("#0.0%");

			str = df1.format(fRatio);
		}
		return str;
	}
}
