/*
 * Checks the app's own views on a LoginActivity that setUp launches against a local server: the
 * download progress dialog, the DialogUtil helpers, the server list adapter's three row kinds and
 * status colours, and the background animations that trade places. Each test builds or reads its
 * views directly and asserts on text, colours or animations.
 */
package com.bririlin.xiusan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlin.basketballDK.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class ViewsTest {
	private AppHost mHost;
	private LoginActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mHost = new AppHost().startServer();
		mActivity = mHost.launch().get();
	}

	@After
	public void tearDown() throws Exception {
		mHost.stop();
	}

	@Test
	public void progressDialogShowsBarAndPercentage() {
		RtProgressDialog dialog = new RtProgressDialog(mActivity);
		dialog.setMessage("正在下载更新...");
		dialog.show();
		// Max 120 and progress 45 give 45 / 120 = 0.375, shown as 37.5% with one decimal. The bar
		// inside the dialog holds the same max and progress.
		dialog.setMax(120);
		dialog.setProgress(45);
		LoadingProgressView bar = (LoadingProgressView) dialog.findViewById(R.id.progressBar1);
		assertEquals(45, bar.getProgress());
		assertEquals(120, bar.getMax());
		assertEquals("37.5%", ((TextView) dialog.findViewById(R.id.tv_progress_content)).getText().toString());
		assertEquals("正在下载更新...", ((TextView) dialog.findViewById(R.id.tv_progress_message)).getText().toString());
		// getProgressString with 5 and 0 must give plain 0%, with no decimal, where 37.5% had one.
		assertEquals("0%", dialog.getProgressString(5, 0));
		assertTrue(dialog.isShowing());
	}

	@Test
	public void dialogsAreShownWithTheirText() {
		// The wait dialog shows its text in tipTextView and runs an animation on its image.
		Dialog wait = DialogUtil.showWaitDialog(mActivity, "正在登录...");
		assertTrue(wait.isShowing());
		assertEquals("正在登录...", ((TextView) wait.findViewById(R.id.tipTextView)).getText().toString());
		assertNotNull(((ImageView) wait.findViewById(R.id.img)).getAnimation());

		// showDialog returns a ProgressDialog that is already showing, with the given max of 300.
		ProgressDialog bar = DialogUtil.showDialog(mActivity, "下载中", 300);
		assertTrue(bar.isShowing());
		assertEquals(300, bar.getMax());
		DialogUtil.dismissDialog(bar);
		// A dialog built with a null context goes straight into dismissDialog, so neither call may
		// throw.
		DialogUtil.dismissDialog(DialogUtil.showProgressDialog(null, "无窗口"));
		assertTrue(!bar.isShowing());

		DialogUtil.showToast(mActivity, "提示");
		assertEquals("提示", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverRowsOfThreeKindsColouredByStatus() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// One row of each row_type. row() gives them all the same display name and a status, which
		// is null for the titles.
		rows.add(row("last_login_title", null));
		rows.add(row("all_server_title", null));
		rows.add(row("server", "server status2"));
		ServerListItemView adapter = new ServerListItemView(mActivity, rows);

		// Both title kinds inflate a layout that contains imageView2.
		assertNotNull(adapter.getView(0, null, null).findViewById(R.id.imageView2));
		assertNotNull(adapter.getView(1, null, null).findViewById(R.id.imageView2));
		TextView name = (TextView) adapter.getView(2, null, null).findViewById(R.id.server_name);
		assertEquals("2服", name.getText().toString());
		// The server row's status "server status2" colours its name (255, 174, 1).
		assertEquals(Color.rgb(255, 174, 1), name.getCurrentTextColor());

		// The status match ignores case, as SERVER STATUS0 shows. status4 gives red and "server
		// switch" gives grey, while a null or unmatched status falls back to (149, 150, 149).
		assertEquals(Color.rgb(0, 176, 80), adapter.getStatusColor("SERVER STATUS0"));
		assertEquals(Color.rgb(255, 0, 0), adapter.getStatusColor("server status4"));
		assertEquals(Color.rgb(128, 128, 128), adapter.getStatusColor("server switch"));
		assertEquals(Color.rgb(149, 150, 149), adapter.getStatusColor(null));
		assertEquals(Color.rgb(149, 150, 149), adapter.getStatusColor("维护"));
	}

	private static Map<String, String> row(String strRowType, String strStatus) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("row_type", strRowType);
		map.put("status", strStatus);
		map.put("dispname", "2服");
		return map;
	}

	@Test
	public void backgroundImagesSwapAfterARound() throws Exception {
		View view1 = mActivity.findViewById(R.id.imageView_bg1);
		View view2 = mActivity.findViewById(R.id.imageView1);
		Animation outToLeft = view1.getAnimation();
		Animation inFromRight = view2.getAnimation();
		// The first getTransformation call at time 100 starts the animation, as Animation does
		// when it has no start time yet. The second jumps 25000 ms past that start so the
		// animation ends. The views then trade animations: view1 takes view2's in-from-right and
		// view2 takes the out-to-left.
		outToLeft.getTransformation(100, new Transformation());
		outToLeft.getTransformation(outToLeft.getStartTime() + 25000, new Transformation());
		AppHost.waitFor(() -> view1.getAnimation() == inFromRight);
		assertSame(outToLeft, view2.getAnimation());
	}
}
