/*
 * Builds and shows the game's modal dialogs and short toasts through static helpers.
 * showWaitDialog inflates a custom loading layout with a spinning image, while the ProgressDialog
 * helpers return null when given no activity; dismissDialog accepts that null, so a caller can
 * pass the result straight back to close it.
 */
package com.bririlin.xiusan;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririlin.basketballDK.R;

public class DialogUtil {
	// 显示等待对话框
	public static Dialog showWaitDialog(Context context, String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, and only the inner dialog_view layout found below is used as
        // the dialog content.
        View v = inflater.inflate(R.layout.loading_layout, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        // 加载布局中的ImageView
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                context, R.anim.loading_animation);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setTextColor(Color.WHITE);//设置文字颜色
        tipTextView.setText(msg);// 设置加载信息
        Dialog loadingDialog = new Dialog(
                context, R.style.loading_dialog2);// 创建自定义样式dialog
        loadingDialog.setCancelable(false);//不可以用“返回键”取消
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
		// The dialog is already showing on return; the caller keeps it and must dismiss it, since
		// the back key cannot.
		loadingDialog.show();
        return loadingDialog;
	}
	/**
	 * Spinner-style dialog shown at once; returns null when context is null.
	 */
	public static ProgressDialog showProgressDialog(Activity context,String strContent)
	{
		ProgressDialog infoDialog = null;
		if(context!=null)
		{
			infoDialog=new ProgressDialog(context);
			infoDialog.setMessage(strContent);
			infoDialog.show();
		}
		return infoDialog;
	}
	/**
	 * Horizontal bar from 0 to nMax, starting at 0; callers advance it with setProgress on the
	 * returned dialog and close it with dismissDialog.
	 */
	public static ProgressDialog showDialog(Activity context,String strContent,int nMax)
	{
		ProgressDialog infoDialog = null;
		if(context!=null)
		{
			infoDialog=new ProgressDialog(context);
			infoDialog.setMessage(strContent);
			infoDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			infoDialog.setMax(nMax);
			infoDialog.setProgress(0);
			infoDialog.show();
		}
		return infoDialog;
	}

	public static void dismissDialog(ProgressDialog infoDialog)
	{
		if(infoDialog!=null)
		{
			infoDialog.dismiss();
		}
	}
	public static void showToast(Activity activity,String content)
	{
		Toast.makeText(activity,content, Toast.LENGTH_SHORT).show();
	}
}
