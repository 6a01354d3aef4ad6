/*
 * Runs one game-side session through pay methods 0 to 3 and then the uinfo call, printing what
 * each step produces instead of asserting. The server is stopped in finally even if a step throws.
 * mGameMessages collects the what of each message the game's handler receives, and the waits count
 * it: 1 after the phone card, 2 after the game card.
 */
package com.rt.pay.xxsg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.bririlin.basketballDK.R;
import com.bririlin.xiusan.AppHost;
import com.bririlin.xiusan.HostRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * How the game calls the recharge: its product as JSON, a GamePay on its activity and Handler,
 * startRecharge() and pay(n); sendUinfoMsg is the other way to get the role and products.
 * README: mvn -q test -Dtest=RechargeExample
 */
@RunWith(HostRunner.class)
public class RechargeExample {
    private final List<Integer> mGameMessages = new ArrayList<Integer>();

    @Test
    public void game() throws Exception {
        AppHost host = new AppHost().startServer();
        try {
            // 游戏一方
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            GamePay pay = new GamePay(game, new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    mGameMessages.add(msg.what);
                    // Any message other than PayFinish is printed as PayFailure.
                    System.out.println("game got " + (msg.what == GamePay.PayFinish ? "PayFinish" : "PayFailure"));
                }
            });
            // Static fields that startRecharge reads, so they are set before it is called.
            GamePayConfig.m_strAccount = "p1";
            GamePayConfig.m_strWz_id = "1";
            GamePayConfig.m_strServerName = "s1";
            GamePayConfig.m_strRechargeString = "{\"code\":\"gem100\",\"value\":100,\"give\":10,\"rolename\":\"刘备\"}";
            pay.startRecharge();

            pay.pay(0);
            // Waits for any toast at all, since the Alipay result's text is only printed.
            AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            System.out.println("支付宝: " + ShadowToast.getTextOfLatestToast());

            pay.pay(1);
            fillAndSubmit(ShadowDialog.getLatestDialog(), "1111222233334444");
            AppHost.waitFor(() -> mGameMessages.size() == 1);

            pay.pay(2);
            // The game card form needs its card value chosen before the card is filled in and
            // submitted.
            Dialog form = ShadowDialog.getLatestDialog();
            form.findViewById(R.id.spin_operator_card_money).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 10元
            fillAndSubmit(form, "5555666677778888");
            AppHost.waitFor(() -> mGameMessages.size() == 2);

            pay.pay(3);
            Dialog remit = ShadowDialog.getLatestDialog();
            System.out.println("银行汇款 page shown: " + remit.isShowing());
            remit.findViewById(R.id.mobile_card_back).performClick();

            // Waits for two products, then prints the role and the recharge list joined with " /
            // ".
            pay.sendUinfoMsg("p1", "2");
            AppHost.waitFor(() -> GamePayConfig.m_lstRechargeProductInfo.size() == 2);
            System.out.println("uinfo: role " + GamePayConfig.m_strRolename + ", "
                    + String.join(" / ", GamePayConfig.getRechargeList()));
        } finally {
            host.stop();
        }
    }

    /**
     * Fills in the card number and the fixed password "123456", then clicks submit without
     * waiting; the caller waits for the message count.
     */
    private static void fillAndSubmit(Dialog form, String strCard) {
        ((EditText) form.findViewById(R.id.edit_mobile_card)).setText(strCard);
        ((EditText) form.findViewById(R.id.edit_mobile_pw)).setText("123456");
        form.findViewById(R.id.mobile_card_submit).performClick();
    }
}
