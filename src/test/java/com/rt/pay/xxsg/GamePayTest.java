/*
 * Drives GamePay the way a game would: from a bare Activity, against the local server, with a
 * main-looper Handler that records the what of every message GamePay sends back. Tests look for
 * PayFinish or PayFailure in mGameMessages. setUp fills the static GamePayConfig account, server
 * and product JSON, then calls startRecharge, which turns that JSON into the product list. pay(n)
 * picks the method: 0 is Alipay, 1 and 2 are card forms, 3 is the bank remit page. Orders that
 * reach the server are read back from its mOrders.
 */
package com.rt.pay.xxsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alipay.AlipaySdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.bririlin.basketballDK.R;
import com.bririlin.xiusan.AppHost;
import com.bririlin.xiusan.HostRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class GamePayTest {
    private AppHost mHost;
    private GamePay mPay;
    private final List<Integer> mGameMessages = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        mHost = new AppHost().startServer();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        mPay = new GamePay(game, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                mGameMessages.add(msg.what);
            }
        });
        // These static fields must be set before startRecharge, which reads the recharge JSON and
        // account data from them.
        GamePayConfig.m_strAccount = "p1";
        GamePayConfig.m_strWz_id = "1";
        GamePayConfig.m_strServerName = "s1";
        GamePayConfig.m_strRechargeString = "{\"code\":\"gem100\",\"value\":100,\"give\":10,\"rolename\":\"刘备\"}";
        mPay.startRecharge();
    }

    @After
    public void tearDown() throws Exception {
        // AlipaySdk's paid flag is static, so it is reset here to keep a paid test from affecting
        // the next one.
        AlipaySdk.setPaid(false);
        mHost.stop();
    }

    /**
     * Opens the form for method nMethod and submits it, taking the form as the latest dialog
     * shown.
     */
    private Dialog submitCard(int nMethod, String strCard) {
        mPay.pay(nMethod);
        return submitCard(ShadowDialog.getLatestDialog(), strCard);
    }

    /**
     * Fills in a card number and the fixed card password, then submits. Returns the same form so a
     * test can check whether it stayed open.
     */
    private Dialog submitCard(Dialog form, String strCard) {
        ((EditText) form.findViewById(R.id.edit_mobile_card)).setText(strCard);
        ((EditText) form.findViewById(R.id.edit_mobile_pw)).setText("123456");
        form.findViewById(R.id.mobile_card_submit).performClick();
        return form;
    }

    @Test
    public void gameJsonBecomesTheProduct() {
        // From value 100 and give 10 in the JSON, the product holds 10 money, 100 stones and a
        // reward of 10, and the rolename goes into GamePayConfig.
        RechargeProductInfo product = GamePayConfig.m_lstRechargeProductInfo.get(0);
        assertEquals("gem100", product.m_strGameOid);
        assertEquals(10, product.m_nMoney);
        assertEquals(100, product.m_nStone);
        assertEquals(10, product.m_nReward);
        assertEquals("刘备", GamePayConfig.m_strRolename);
    }

    @Test
    public void alipayUnpaidShowsItsToastAndNoFinish() throws Exception {
        // Unpaid: the failure toast appears and no PayFinish is sent, yet the server still
        // recorded an order with money 10.
        mPay.pay(0);
        AppHost.waitForToast("充值失败，请稍后再试");
        assertFalse(mGameMessages.contains(GamePay.PayFinish));
        assertEquals("10", mHost.mServer.mOrders.get(0).get("money"));
    }

    @Test
    public void alipayPaidFinishesAtTheGame() throws Exception {
        AlipaySdk.setPaid(true);
        mPay.pay(0);
        AppHost.waitFor(() -> mGameMessages.contains(GamePay.PayFinish));
    }

    @Test
    public void phoneCardAcceptedThenTheSameCardRefusedByTheServer() throws Exception {
        // The form shows the server name, the role, and the product line built from money 10,
        // stones 100 and reward 10.
        Dialog form = submitCard(1, "1111222233334444");
        assertEquals("s1", ((TextView) form.findViewById(R.id.tv_server)).getText().toString());
        assertEquals("刘备", ((TextView) form.findViewById(R.id.tv_rolename)).getText().toString());
        assertEquals("10元（100宝石，赠送10宝石）", ((TextView) form.findViewById(R.id.spin_recharge_money)).getText().toString());
        AppHost.waitFor(() -> mGameMessages.contains(GamePay.PayFinish));
        assertFalse(form.isShowing());
        assertEquals("yeepay_SZX", mHost.mServer.mOrders.get(0).get("paytype"));
        // game_money 110 is the 100 stones plus the 10 given.
        assertEquals("110", mHost.mServer.mOrders.get(0).get("game_money"));

        // A second submit with the same card number is refused by the server, and this time the
        // form stays open.
        form = submitCard(1, "1111222233334444");
        AppHost.waitForToast("该卡已使用");
        assertTrue(form.isShowing());
    }

    @Test
    public void gameCardRefusedBeforeSendingThenAcceptedAtItsPrice() throws Exception {
        // An empty card number is refused at once. Card 9999 at the default card value is refused
        // because it does not match the recharge price, and no order reaches the server, so both
        // checks run before anything is sent.
        Dialog form = submitCard(2, "");
        assertEquals("游戏点卡卡号不能够为空", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.edit_mobile_card)).setText("9999");
        form.findViewById(R.id.mobile_card_submit).performClick();
        assertEquals("卡面值和游戏充值金额不符", ShadowToast.getTextOfLatestToast());
        assertTrue(mHost.mServer.mOrders.isEmpty());

        // Picking item 1 of the card value list sets 10元, the recharge price, and the submit then
        // goes through as yeepay_QQCARD.
        form.findViewById(R.id.spin_operator_card_money).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("10元", ((TextView) form.findViewById(R.id.spin_operator_card_money)).getText().toString());
        form.findViewById(R.id.mobile_card_submit).performClick();
        AppHost.waitFor(() -> mGameMessages.contains(GamePay.PayFinish));
        assertEquals("yeepay_QQCARD", mHost.mServer.mOrders.get(0).get("paytype"));
    }

    @Test
    public void anyAmountGameCardIsSentAtTheRechargePrice() throws Exception {
        mPay.pay(2);
        Dialog form = ShadowDialog.getLatestDialog();
        // Item 2 of the operator list is an any-amount card. It is sent with card_price 10, the
        // recharge price, as yeepay_JUNNET.
        form.findViewById(R.id.spin_operator).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("任意面额", ((TextView) form.findViewById(R.id.spin_operator_card_money)).getText().toString());
        submitCard(form, "5555");
        AppHost.waitFor(() -> mGameMessages.contains(GamePay.PayFinish));
        assertEquals("yeepay_JUNNET", mHost.mServer.mOrders.get(0).get("paytype"));
        assertEquals("10", mHost.mServer.mOrders.get(0).get("card_price"));
    }

    @Test
    public void cardRechargeFailsWithoutTheServerOrOnAnAnswerThatIsNotJson() throws Exception {
        // With the server stopped, the submit fails: PayFailure is sent, the network toast appears
        // and the form closes.
        mHost.stop();
        Dialog form = submitCard(1, "1111222233334444");
        AppHost.waitFor(() -> mGameMessages.contains(GamePay.PayFailure));
        assertEquals("网络连接出错，请检查网络后再试", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isShowing());

        // Cleared so the next wait sees only the second attempt's messages.
        mGameMessages.clear();
        form = submitCard(1, "1111222233334444");
        // Posts a SendMobileCard message to GamePay's own handler, with 200 and 1 as arg1 and arg2
        // and an HTML page as the body. An answer that is not JSON must end in PayFailure, not
        // PayFinish, and close the form.
        Handler handler = ReflectionHelpers.getField(mPay, "mHandler");
        handler.obtainMessage(GamePay.SendMobileCard, 200, 1, "<html>502 Bad Gateway</html>").sendToTarget();
        AppHost.waitFor(() -> mGameMessages.contains(GamePay.PayFailure));
        assertFalse(mGameMessages.contains(GamePay.PayFinish));
        assertFalse(form.isShowing());
    }

    @Test
    public void bankRemitPageOpensAndCloses() {
        // Method 3 shows the remit page, and its back button closes it.
        mPay.pay(3);
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        page.findViewById(R.id.mobile_card_back).performClick();
        assertFalse(page.isShowing());
    }

    @Test
    public void uinfoFillsTheRoleAndProducts() throws Exception {
        // sendUinfoMsg asks the server for the role on server 2. The answer arrives
        // asynchronously, so the wait is on the product list reaching two entries. After that the
        // role reads p1@2 and the second product has money 50 and reward 80.
        mPay.sendUinfoMsg("p1", "2");
        AppHost.waitFor(() -> GamePayConfig.m_lstRechargeProductInfo.size() == 2);
        assertEquals("p1@2", GamePayConfig.m_strRolename);
        assertEquals(50, GamePayConfig.m_lstRechargeProductInfo.get(1).m_nMoney);
        assertEquals(80, GamePayConfig.m_lstRechargeProductInfo.get(1).m_nReward);
    }
}
