/*
 * Runs the in-game recharge flow. It keeps the product list in GamePayConfig, shows card-entry
 * dialogs, sends requests to a pay server on worker threads and reports the outcome to the
 * caller's handler. Each network method builds form parameters, runs on a new thread and posts its
 * result to the private mHandler, which closes the wait dialog and parses the reply on the thread
 * that created this object. The product list must be filled first, by startRecharge or by a
 * successful sendUinfoMsg reply, because the AlipaySdk and card paths read its first entry. The
 * card dialogs share mCardRechargeDialog and three index fields, and the final result goes to the
 * constructor's handler as PayFinish or PayFailure.
 */
package com.rt.pay.xxsg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import alipay.AlipaySdk;
import com.bririlin.basketballDK.R;
import com.bririlin.xiusan.GameConfig;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamePay {
    /**
     * What codes posted to mNotifyHandler: PayFinish by dispSucessAndBack, PayFailure by
     * dispFailureAndBack; neither message carries arguments or an object.
     */
    public static final int PayFinish = 99889; // 充值成功
    public static final int PayFailure = 99890; // 充值失败

    /**
     * Internal what code for the result string returned by AlipaySdk.pay, posted from the thread
     * started in startPayByAlipay.
     */
    private static final int RQF_PAY = 1;

    /**
     * What codes for replies posted to mHandler by the network methods. Replies from both card
     * dialogs arrive as SendMobileCard. SendMsgError carries the originating code in obj, which
     * handleMessage does not read.
     */
    public static final int SendUinfo = 2;
    public static final int SendOrderInfo = 3;
    public static final int SendMobileCard = 10;
    public static final int SendGameCard = 20;
    public static final int SendMsgError = 100;

    /**
     * Game-card type names. Position i here must line up with mGameTypeList entry i and with the
     * five-way pay-type chain in the game-card submit listener.
     */
    private static final String[] mGameType = { "Q币卡", "久游一卡通",
            "骏网一卡通", "盛大一卡通", "征途一卡通" };

    String m_strOrderInfo;
    /**
     * Caller's handler. It may be null, in which case outcomes are only shown as toasts.
     */
    private Handler mNotifyHandler = null;
    private Activity mContext;

    private String TAG = "GamePay";

    /**
     * Operator names for the phone-card dialog. Index i must match mOperCardList entry i and the
     * three-way pay-type chain in the phone-card submit listener.
     */
    private String[] mOperator = new String[] { "移动充值卡", "联通充值卡", "电信充值卡" };
    /**
     * Card denominations in yuan per operator, filled in the constructor; each array lists the
     * values a user may pick for that operator.
     */
    private List<int[]> mOperCardList = new ArrayList<int[]>();

    /**
     * Denominations per game-card type. A single 0 entry means any amount: it gets its own label
     * in toMoneyStringArray and is replaced by the product price at submit.
     */
    private List<int[]> mGameTypeList = new ArrayList<int[]>();

    /**
     * The currently open phone-card or game-card dialog. The cancel listener and the success and
     * failure paths reset it to null; the back button only dismisses it.
     */
    private Dialog mCardRechargeDialog = null; // 充值卡对话框

    /**
     * Shared selection state for whichever card dialog is open. mRechargeMoneyIndex picks the
     * product and is only ever set to 0 in this class. mCardOperatorIndex picks the operator or
     * card type. mCardMoneyIndex is the position within that type's denomination array.
     */
    int mRechargeMoneyIndex = 0;
    int mCardOperatorIndex = 0;
    int mCardMoneyIndex = 0;


    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs GamePay. That thread needs a Looper. Every worker-thread reply is handled on it,
     * which is why the toasts and dialogs below can be touched here.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 关闭提示框
            closeWaitDialog();

            switch (msg.what) {
            case RQF_PAY: {
                String strRet = (String) msg.obj;
                // A null or empty result changes nothing on screen apart from the closed wait
                // dialog.
                if (strRet != null && strRet.length() > 0) {
                    // Pay result
                    int n1 = strRet.indexOf("resultStatus={");
                    if (n1 >= 0)
                        n1 += "resultStatus={".length();

                    // n2 starts at 0 so that a missing marker (n1 is -1) skips the search and
                    // falls into the parameter-error branch below.
                    int n2 = 0;
                    if (n1 >= 0)
                        n2 = strRet.indexOf("}", n1);

                    if (n1 >= 0 && n2 > 0) {
                        // 获取result
                        String strTest = strRet.substring(n1, n2);
                        // Only "9000" counts as success and reaches dispSucessAndBack. The other
                        // branches only show a toast and do not notify mNotifyHandler.
                        if (strTest.equals("9000")) {
                            // 订单支付成功
                            dispSucessAndBack();
                        } else if (strTest.equals("8000")) {
                            // 正在处理中
                            Toast.makeText(mContext, "正在处理中，请稍后查询",
                                    Toast.LENGTH_SHORT).show();
                        } else if (strTest.equals("6001")) {
                            // 用户中途取消
                            Toast.makeText(mContext, "用户取消", Toast.LENGTH_SHORT)
                                    .show();
                        } else if (strTest.equals("6002")) {
                            // 网络连接出错
                            Toast.makeText(mContext, "网络连接出错，请检查网络后再试",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // 其它值视为支付失败
                            Toast.makeText(mContext, "充值失败，请稍后再试",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // 未命中参数
                        Toast.makeText(mContext, "参数错误，请稍后再试",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
                break;

            // 获取用户角色等信息
            case SendUinfo:
                // sendUinfoMsg puts 1 in arg1 for HTTP 200 and 0 otherwise. The body is parsed in
                // both cases, and a non-200 reply then also ends the flow with a failure message
                // and PayFailure.
                parseUinfoResp(msg);
                if (msg.arg1 != 1) {
                    dispFailureAndBack("初始化充值信息失败，请稍后重试!");
                }
                break;

            // 获取支付宝订单信息
            case SendOrderInfo:
                // Non-200 replies arrive here with obj "error". That text is not JSON, so parsing
                // ends in the catch of parseAlisdkcallbackResp.
                parseAlisdkcallbackResp(msg);
                break;

            // 充值卡充值
            case SendMobileCard:
                parseCardRechargeResp(msg);
                break;

            // 网络连接失败
            case SendMsgError:
                // Sent when a request throws ClientProtocolException or IOException, which
                // includes the 15-second timeouts. It ends the flow with PayFailure whichever
                // request failed.
                dispFailureAndBack("网络连接出错，请检查网络后再试");
                break;
            default:
                break;
            }
        }
    };

    /**
     * Denomination lists are built here in the same order as mOperator and mGameType. Adding an
     * operator or card type needs an entry in the name array, here, and in the matching pay-type
     * chain.
     */
    public GamePay(Activity context, Handler handler) {
        this.mContext = context;
        this.mNotifyHandler = handler;
        // Operator 0 offers six values, operator 1 five, and operator 2 only 50 and 100.
        this.mOperCardList.add(new int[] { 10, 20, 30, 50, 100, 300 });
        this.mOperCardList.add(new int[] { 20, 30, 50, 100, 300 });
        this.mOperCardList.add(new int[] { 50, 100 });

        this.mGameTypeList.add(new int[] { 5, 10, 15, 20, 30, 60, 100, 200 });
        this.mGameTypeList.add(new int[] { 5, 10, 15, 20, 30 });
        // 骏网一卡通：任意面额
        mGameTypeList.add(new int[] { 0 });
        this.mGameTypeList.add(new int[] { 5, 10, 30, 35, 40, 100, 350, 1000 });
        this.mGameTypeList.add(new int[] { 5, 10, 15, 18, 20, 25, 30, 35, 50,
                60, 68, 100, 120, 180, 208, 250, 300, 468, 500 });

    }

    /***
     * 开始充值
     */
    public void startRecharge() {
        // 把充值方案转化为游戏中所需要的
        try {
            // Rebuilds the product list from the single JSON object in
            // GamePayConfig.m_strRechargeString, replacing anything parseUinfoResp loaded. If
            // parsing throws, the cleared list stays empty and payByAlipay then does nothing.
            GamePayConfig.m_lstRechargeProductInfo.clear();
            JSONObject joResp = new JSONObject(
                    GamePayConfig.m_strRechargeString);
            RechargeProductInfo product = new RechargeProductInfo();
            // Each field is copied only when its key is present, so absent keys leave the field as
            // RechargeProductInfo initialises it.
            if (joResp.has("code"))
                product.m_strGameOid = joResp.getString("code"); // 游戏内部商品号
            // 游戏人民币的产品
            if (joResp.has("value")) {
                product.m_nStone = joResp.getInt("value");
                // Money is the stone count divided by ten with integer division. For example,
                // value 600 gives 60 and value 65 gives 6. The card paths compare this figure with
                // the card price.
                product.m_nMoney = product.m_nStone / 10;
            }

            //给的礼物石
            if (joResp.has("give")) {
                product.m_nReward = joResp.getInt("give"); // 送石头
            }
            // A rolename here overrides the one parseUinfoResp stored and is sent with the order
            // request and with card requests.
            if (joResp.has("rolename")) {
                GamePayConfig.m_strRolename = joResp.getString("rolename");
            }
            GamePayConfig.m_lstRechargeProductInfo.add(product);
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * AlipaySdk.pay blocks until the payment ends, so it runs on its own thread. Its result string
     * is posted as RQF_PAY and parsed in handleMessage.
     */
    private void startPayByAlipay(final String strOrderInfo) {
        new Thread(new Runnable() {
            public void run() {
                mHandler.obtainMessage(RQF_PAY, AlipaySdk.pay(strOrderInfo)).sendToTarget();
            }
        }).start();
    }


    /**
     * Builds a full-screen dialog from a layout resource with the dialog style. It is used by both
     * card dialogs and the bank remittance screen.
     */
    Dialog createDialog(int nResourseID) {
        Dialog dialog = new Dialog(mContext, R.style.dialog);
        Window window = dialog.getWindow();
        // The mask covers both flags, so FLAG_FULLSCREEN is set and FLAG_FORCE_NOT_FULLSCREEN is
        // cleared in one call.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        dialog.setContentView(nResourseID);
        dialog.setFeatureDrawableAlpha(0, 0);
        return dialog;
    }

    /**
     * 获取充值方式列表
     */
    private List<Map<String, String>> getPayMethodListData() {
        // Returns four entries with id, selected and name. The ids 0 to 3 are the values pay
        // accepts, and only the first entry is marked selected.
        List<Map<String, String>> lstPayMethod = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", "" + 0);
        map.put("selected", "1");
        map.put("name", "支付宝");
        lstPayMethod.add(map);
        map = new HashMap<String, String>();
        map.put("id", "" + 1);
        map.put("selected", "0");
        map.put("name", "话费卡");
        lstPayMethod.add(map);
        map = new HashMap<String, String>();
        map.put("id", "" + 2);
        map.put("selected", "0");
        map.put("name", "游戏点卡");
        lstPayMethod.add(map);
        map = new HashMap<String, String>();
        map.put("id", "" + 3);
        map.put("selected", "0");
        map.put("name", "银行汇款");
        lstPayMethod.add(map);
        return lstPayMethod;
    }

    /**
     * Dispatches on the ids from getPayMethodListData; any other value does nothing.
     */
    public void pay(int nPayMethod) {
        if (nPayMethod == 0) {
            payByAlipay();
        } else if (nPayMethod == 1) {
            // 话费卡
            payByMobileRechargeCard();
        } else if (nPayMethod == 2) {
            // 游戏点卡
            payByGameDotCard();
        } else if (nPayMethod == 3) {
            // 银行汇款
            payByBankRemit();
        }
    }

    private void payByAlipay() {
        // With an empty product list nothing is sent and no message is shown.
        if (GamePayConfig.m_lstRechargeProductInfo.size() > 0) {
            RechargeProductInfo product = GamePayConfig.m_lstRechargeProductInfo
                    .get(0);
            // Starts the order request. Its reply goes through parseAlisdkcallbackResp and, on
            // success, to startPayByAlipay. Unlike the card paths, no wait dialog is shown here.
            sendAlisdkcallbackMsg(GamePayConfig.m_strAccount,
                    GamePayConfig.m_strWz_id, GamePayConfig.m_strRolename,
                    product.m_nMoney, product.m_strGameOid);
        }
    }

    /**
     * Labels each amount for the pickers. For example, {5, 10} gives "5元" and "10元", and a 0 gives
     * the any-amount label.
     */
    private String[] toMoneyStringArray(int[] arrMoney) {
        String[] arrMoneyString = new String[arrMoney.length];
        for (int i = 0; i < arrMoney.length; i++) {
            if (arrMoney[i] == 0) {
                arrMoneyString[i] = "任意面额";
            } else {
                arrMoneyString[i] = arrMoney[i] + "元";
            }
        }
        return arrMoneyString;
    }

    /**
     * 手机卡充值
     */
    private void payByMobileRechargeCard() {
        // Each call creates a new dialog and resets the three selection indexes, so no choice from
        // an earlier dialog carries over.
        mCardRechargeDialog = createDialog(R.layout.pay_mobile_fare_layout);
        mRechargeMoneyIndex = 0;
        mCardOperatorIndex = 0;
        mCardMoneyIndex = 0;
        // 游戏服务器
        TextView tvServer = (TextView) mCardRechargeDialog
                .findViewById(R.id.tv_server);
        tvServer.setText(GamePayConfig.m_strServerName);

        // 游戏角色账号
        TextView tvPlayerAccount = (TextView) mCardRechargeDialog
                .findViewById(R.id.tv_player_accout);
        tvPlayerAccount.setText(GamePayConfig.m_strAccount);

        // 游戏角色
        TextView tvRolename = (TextView) mCardRechargeDialog
                .findViewById(R.id.tv_rolename);
        tvRolename.setText(GamePayConfig.m_strRolename);
        // 充值价格
        TextView spinRecharge = (TextView) mCardRechargeDialog
                .findViewById(R.id.spin_recharge_money);
        // Only the first entry is shown. GamePayConfig.getRechargeList must return at least one
        // item, or indexing [0] throws.
        String[] arrRecharge = GamePayConfig.getRechargeList();
        spinRecharge.setText(arrRecharge[0]);
        // This listener is empty, so the shown price cannot change and the product stays at index
        // 0.
        spinRecharge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // 充值运营商
        TextView spinnerOperator = (TextView) mCardRechargeDialog
                .findViewById(R.id.spin_operator);
        spinnerOperator.setText(mOperator[0]);
        // Picking an operator updates its label, shows that operator's first denomination and
        // resets mCardMoneyIndex, because the old index may not exist in the new list. For
        // example, index 5 (300) under operator 0 would be out of range for operator 2, which has
        // two values.
        spinnerOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] arrTemp = mOperator;
                CharSequence[] aStr = new String[arrTemp.length];
                for (int i = 0; i < arrTemp.length; i++)
                    aStr[i] = mOperator[i];
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setItems(aStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        TextView spinnerOperator = (TextView) mCardRechargeDialog
                                .findViewById(R.id.spin_operator);
                        // The dialog is looked up again through the field, so this listener works
                        // on whichever card dialog is current when the choice is made.
                        spinnerOperator.setText(mOperator[i]);

                        TextView spinner = (TextView) mCardRechargeDialog
                                .findViewById(R.id.spin_operator_card_money);
                        spinner.setText(toMoneyStringArray(mOperCardList.get(i))[0]);
                        mCardOperatorIndex = i;
                        mCardMoneyIndex = 0;
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
            }
        });

        // 充值卡面值
        TextView spinner = (TextView) mCardRechargeDialog
                .findViewById(R.id.spin_operator_card_money);
        spinner.setText(toMoneyStringArray(mOperCardList.get(0))[0]);
        spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the choices from the denominations of the operator selected at the moment
                // of the click, so the list follows earlier operator changes.
                String[] arrTemp = toMoneyStringArray(mOperCardList
                        .get(mCardOperatorIndex));
                CharSequence[] aStr = new String[arrTemp.length];
                for (int i = 0; i < arrTemp.length; i++)
                    aStr[i] = toMoneyStringArray(mOperCardList
                            .get(mCardOperatorIndex))[i];
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setItems(aStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        TextView spinner = (TextView) mCardRechargeDialog
                                .findViewById(R.id.spin_operator_card_money);
                        spinner.setText(toMoneyStringArray(mOperCardList
                                .get(mCardOperatorIndex))[i]);
                        // Only the index is stored; the submit listener reads the value back from
                        // mOperCardList.
                        mCardMoneyIndex = i;
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
            }
        });

        Button button = (Button) mCardRechargeDialog
                .findViewById(R.id.mobile_card_back);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mCardRechargeDialog.dismiss();
            }
        });

        // Submit checks card number, password and price before any request. A failed check only
        // shows a toast and keeps the dialog open.
        button = (Button) mCardRechargeDialog
                .findViewById(R.id.mobile_card_submit);
        button.setBackgroundResource(R.drawable.submit_button_style);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String strPayType = "";
                // The index order matches mOperator. If no branch matches, strPayType stays empty.
                int nSelOperIndex = mCardOperatorIndex;
                if (nSelOperIndex == 0) {
                    strPayType = "yeepay_SZX"; // 移动
                } else if (nSelOperIndex == 1) {
                    strPayType = "yeepay_UNICOM"; // 联通
                } else if (nSelOperIndex == 2) {
                    strPayType = "yeepay_TELECOM"; // 电信
                }

                // With mRechargeMoneyIndex at 0 this is the first product; an empty list throws
                // here.
                RechargeProductInfo product = GamePayConfig.m_lstRechargeProductInfo
                        .get(mRechargeMoneyIndex);
                // The chosen face value in yuan. For example, operator 1 with mCardMoneyIndex 2
                // gives 50.
                int nCardPrice = mOperCardList.get(mCardOperatorIndex)[mCardMoneyIndex];
                EditText editText = (EditText) mCardRechargeDialog
                        .findViewById(R.id.edit_mobile_card);
                EditText editTextPw = (EditText) mCardRechargeDialog
                        .findViewById(R.id.edit_mobile_pw);
                String strCardNo = editText.getText().toString();
                String strCardPw = editTextPw.getText().toString();
                if (strCardNo.length() == 0) {
                    Toast.makeText(mContext, "充值卡卡号不能够为空。",
                            Toast.LENGTH_LONG).show();
                } else if (strCardPw.length() == 0) {
                    Toast.makeText(mContext, "充值卡密码不能够为空。",
                            Toast.LENGTH_LONG).show();
                } else if (product.m_nMoney != nCardPrice) {
                    // The card value must equal the product price. With a 30-yuan product, a 30
                    // card passes and a 50 card stops here.
                    Toast.makeText(mContext, "卡面值和游戏充值金额不符",
                            Toast.LENGTH_LONG).show();
                } else {
                    // 通知用户
                    showWaitDialog("正在发送充值请求 ...");

                    // 发送充值请求
                    sendRechargeCardMsg(strPayType, product.m_strGameOid,
                            product.m_nMoney,
                            product.m_nStone + product.m_nReward, ""
                                    + nCardPrice, strCardNo, strCardPw);
                }
            }
        });

        // Cancelling by the back key or an outside tap dismisses the dialog and clears the field;
        // the back button above only dismisses it.
        mCardRechargeDialog.setCancelable(true);
        mCardRechargeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mCardRechargeDialog.dismiss();
                mCardRechargeDialog = null;
            }
        });
        mCardRechargeDialog.show();
    }

    /**
     * 游戏点卡充值
     */
    private void payByGameDotCard() {
        // Mirrors payByMobileRechargeCard but uses the game-card types, their denomination lists
        // and a five-way pay-type chain.
        mCardRechargeDialog = createDialog(R.layout.pay_game_card_layout);
        mRechargeMoneyIndex = 0;
        mCardOperatorIndex = 0;
        mCardMoneyIndex = 0;
        // 游戏服务器
        TextView tvServer = (TextView) mCardRechargeDialog
                .findViewById(R.id.tv_server);
        tvServer.setText(GamePayConfig.m_strServerName);

        // 游戏角色账号
        TextView tvPlayerAccount = (TextView) mCardRechargeDialog
                .findViewById(R.id.tv_player_accout);
        tvPlayerAccount.setText(GamePayConfig.m_strAccount);

        // 游戏角色
        TextView tvRolename = (TextView) mCardRechargeDialog
                .findViewById(R.id.tv_rolename);
        tvRolename.setText(GamePayConfig.m_strRolename);
        // 充值价格
        TextView spinRecharge = (TextView) mCardRechargeDialog
                .findViewById(R.id.spin_recharge_money);
        String[] arrRecharge = GamePayConfig.getRechargeList();
        spinRecharge.setText(arrRecharge[0]);
        spinRecharge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // 点卡类型
        TextView spinnerOperator = (TextView) mCardRechargeDialog
                .findViewById(R.id.spin_operator);
        spinnerOperator.setText(mGameType[0]);
        // Changing the card type resets the denomination index and label, as in the phone-card
        // dialog. Type 2 shows the any-amount label.
        spinnerOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] arrTemp = mGameType;
                CharSequence[] aStr = new String[arrTemp.length];
                for (int i = 0; i < arrTemp.length; i++)
                    aStr[i] = mGameType[i];
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setItems(aStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        TextView spinnerOperator = (TextView) mCardRechargeDialog
                                .findViewById(R.id.spin_operator);
                        spinnerOperator.setText(mGameType[i]);

                        TextView spinner = (TextView) mCardRechargeDialog
                                .findViewById(R.id.spin_operator_card_money);
                        spinner.setText(toMoneyStringArray(mGameTypeList.get(i))[0]);
                        mCardOperatorIndex = i;
                        mCardMoneyIndex = 0;
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
            }
        });

        // 充值卡面值
        TextView spinner = (TextView) mCardRechargeDialog
                .findViewById(R.id.spin_operator_card_money);
        // The first type's first value is shown initially, matching mCardOperatorIndex and
        // mCardMoneyIndex both at 0.
        spinner.setText(toMoneyStringArray(mGameTypeList.get(0))[0]);
        spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] arrTemp = toMoneyStringArray(mGameTypeList
                        .get(mCardOperatorIndex));
                CharSequence[] aStr = new String[arrTemp.length];
                for (int i = 0; i < arrTemp.length; i++)
                    aStr[i] = toMoneyStringArray(mGameTypeList
                            .get(mCardOperatorIndex))[i];
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setItems(aStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        TextView spinner = (TextView) mCardRechargeDialog
                                .findViewById(R.id.spin_operator_card_money);
                        spinner.setText(toMoneyStringArray(mGameTypeList
                                .get(mCardOperatorIndex))[i]);
                        // Only the index is stored; the submit listener reads the value back from
                        // mGameTypeList.
                        mCardMoneyIndex = i;
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
            }
        });

        Button button = (Button) mCardRechargeDialog
                .findViewById(R.id.mobile_card_back);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mCardRechargeDialog.dismiss();
            }
        });

        button = (Button) mCardRechargeDialog
                .findViewById(R.id.mobile_card_submit);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String strPayType = "";
                // The index order matches mGameType, and each of the five indexes has a pay type.
                int nSelOperIndex = mCardOperatorIndex;
                if (nSelOperIndex == 0) {
                    strPayType = "yeepay_QQCARD"; // Q币卡
                } else if (nSelOperIndex == 1) {
                    strPayType = "yeepay_JIUYOU"; // 久游一卡通
                } else if (nSelOperIndex == 2) {
                    strPayType = "yeepay_JUNNET"; // 骏网一卡通
                } else if (nSelOperIndex == 3) {
                    strPayType = "yeepay_SNDACARD"; // 盛大一卡通
                } else if (nSelOperIndex == 4) {
                    strPayType = "yeepay_ZHENGTU"; // 征途一卡通
                }
                // The product at mRechargeMoneyIndex, which is 0 here, supplies the price, the
                // game order id and the stone amounts.
                int nSelIndex = mRechargeMoneyIndex;
                RechargeProductInfo product = GamePayConfig.m_lstRechargeProductInfo
                        .get(nSelIndex);
                nSelIndex = mCardMoneyIndex;
                // The card value from the selected type's array. For example, type 3 with
                // mCardMoneyIndex 4 gives 40.
                int nCardPrice = mGameTypeList.get(nSelOperIndex)[nSelIndex];
                // 任意面额的点卡按充值金额支付
                if (nCardPrice == 0)
                    nCardPrice = product.m_nMoney;
                EditText editText = (EditText) mCardRechargeDialog
                        .findViewById(R.id.edit_mobile_card);
                EditText editTextPw = (EditText) mCardRechargeDialog
                        .findViewById(R.id.edit_mobile_pw);
                String strCardNo = editText.getText().toString();
                String strCardPw = editTextPw.getText().toString();
                if (strCardNo.length() == 0) {
                    Toast.makeText(mContext, "游戏点卡卡号不能够为空",
                            Toast.LENGTH_LONG).show();
                } else if (strCardPw.length() == 0) {
                    Toast.makeText(mContext, "游戏点卡密码不能够为空",
                            Toast.LENGTH_LONG).show();
                } else if (product.m_nMoney != nCardPrice) {
                    // For an any-amount card the price was set to the product price above, so this
                    // check always passes for type 2. For example, a 45-yuan product sends
                    // card_price "45".
                    Toast.makeText(mContext, "卡面值和游戏充值金额不符",
                            Toast.LENGTH_LONG).show();
                } else {
                    // 通知用户
                    showWaitDialog("正在发送充值请求 ...");

                    // 发送充值请求
                    sendRechargeCardMsg(strPayType, product.m_strGameOid,
                            product.m_nMoney,
                            product.m_nStone + product.m_nReward, ""
                                    + nCardPrice, strCardNo, strCardPw);
                }
            }
        });
        // Cancelling dismisses the dialog and clears the field, as in the phone-card dialog.
        mCardRechargeDialog.setCancelable(true);
        mCardRechargeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mCardRechargeDialog.dismiss();
                mCardRechargeDialog = null;
            }
        });
        mCardRechargeDialog.show();
    }

    /***
     * 银行卡充值
     */
    private void payByBankRemit() {
        // Shows a static remittance screen. It sends no request and posts nothing to
        // mNotifyHandler.
        final Dialog dialog = createDialog(R.layout.pay_bank_remit_layout);
        Button button = (Button) dialog.findViewById(R.id.mobile_card_back);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog2) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds an id from the month-to-second timestamp (10 digits) followed by a random int, cut to
     * 15 characters. For example, timestamp T followed by 123456789 gives T plus "12345". A
     * negative random value contributes its minus sign.
     */
    private String getOutTradeNo() {
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
        Date date = new Date();
        String key = format.format(date);
        Random r = new Random();
        key = key + r.nextInt();
        key = key.substring(0, 15);
        Log.d(TAG, "outTradeNo: " + key);
        return key;
    }

    /**
     * Success path for both AlipaySdk and card payments: show a toast, close the card dialog if it
     * is still showing, then post PayFinish.
     */
    private void dispSucessAndBack() {
        Toast.makeText(mContext, mContext.getString(R.string.accept_recharge_req),
                Toast.LENGTH_SHORT).show();
        // The isShowing check skips a dialog already dismissed by its back button, which leaves
        // the field set.
        if (mCardRechargeDialog != null && mCardRechargeDialog.isShowing()) {
            mCardRechargeDialog.dismiss();
            mCardRechargeDialog = null;
        }

        if (mNotifyHandler != null)
            mNotifyHandler.obtainMessage(PayFinish).sendToTarget();
    }

    /**
     * Failure path for network errors, failed uinfo replies and rejected card requests. It closes
     * the card dialog, so the user must reopen it to retry.
     */
    private void dispFailureAndBack(String strMsg) {
        Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show();

        if (mCardRechargeDialog != null && mCardRechargeDialog.isShowing()) {
            mCardRechargeDialog.dismiss();
            mCardRechargeDialog = null;
        }

        if (mNotifyHandler != null)
            mNotifyHandler.obtainMessage(PayFailure).sendToTarget();
    }

    // 获取用户角色等信息
    public void sendUinfoMsg(final String strAccount, final String strWz_id) {
        // Fetches the role name and product list for an account on a server. It sends a GET with
        // URL-encoded query parameters and uses 15-second connect and read timeouts.
        newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("user_code", strAccount));
                params.add(new BasicNameValuePair("server_code", strWz_id));
                String param = URLEncodedUtils.format(params, "UTF-8");
                String baseUrl = "http://www.paycenter.example/padpay/uinfo";
                try {
                    HttpGet httpRequest = new HttpGet(baseUrl + "?" + param);
                    HttpClient httpclient = new DefaultHttpClient();
                    httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
                    httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                            15000);

                    HttpResponse httpResponse = httpclient.execute(httpRequest);
                    // 获得响应码
                    int nStatusCode = httpResponse.getStatusLine()
                            .getStatusCode();
                    // The body is read before the status check, so both success and error replies
                    // carry it to parseUinfoResp.
                    String strResult = EntityUtils.toString(
                            httpResponse.getEntity(), "utf-8");

                    // arg1 is 1 for HTTP 200 and 0 otherwise; handleMessage uses it to decide
                    // whether to fail the flow.
                    if (nStatusCode == HttpStatus.SC_OK) {
                        if (mHandler != null)
                            mHandler.obtainMessage(SendUinfo, 1, 1, strResult)
                                    .sendToTarget();
                    } else {
                        if (mHandler != null)
                            mHandler.obtainMessage(SendUinfo, 0, 1, strResult)
                                    .sendToTarget();
                    }
                } catch (ClientProtocolException e) {
                    // Network exceptions are posted as SendMsgError with the request code in obj.
                    mHandler.obtainMessage(SendMsgError, SendUinfo).sendToTarget();
                } catch (IOException e) {
                    mHandler.obtainMessage(SendMsgError, SendUinfo).sendToTarget();
                }
            }
        });
        newThread.start();
    }

    /**
     * Expects code "ok" with a msg object holding userName and a list of entries with reward,
     * money and stone. Any other code shows the server's msg text if present, otherwise a generic
     * toast.
     */
    public void parseUinfoResp(Message msg) {
        try {
            JSONObject joResp = new JSONObject((String) msg.obj);
            // getString throws if "code" is absent, which lands in the catch and shows the generic
            // failure toast.
            if (joResp.getString("code").equalsIgnoreCase("ok")) {
                // 获取充值列表
                if (joResp.has("msg")) {
                    JSONObject joMsg = joResp.getJSONObject("msg");
                    GamePayConfig.m_strRolename = joMsg.getString("userName"); // 游戏人名
                    if (joMsg.has("list")) {
                        JSONArray arr = joMsg.getJSONArray("list");
                        // The list is cleared before filling. A missing key in any entry therefore
                        // throws partway and leaves only the entries before it. m_strGameOid is
                        // not set for entries loaded here.
                        GamePayConfig.m_lstRechargeProductInfo.clear();
                        for (int i = 0; i < arr.length(); i++) {
                            RechargeProductInfo product = new RechargeProductInfo();
                            JSONObject joProduct = (JSONObject) arr.opt(i);
                            product.m_nReward = joProduct.getInt("reward");
                            product.m_nMoney = joProduct.getInt("money");
                            product.m_nStone = joProduct.getInt("stone");
                            GamePayConfig.m_lstRechargeProductInfo.add(product);
                        }
                    }
                } else {
                    Toast.makeText(mContext, "获取充值信息失败，请稍后重试。",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                if (joResp.has("msg")) {
                    String strMsg = joResp.getString("msg");
                    Toast.makeText(mContext, strMsg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, "获取充值信息失败，请稍后重试。",
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "获取充值信息失败，请稍后重试。",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the most recently started network thread; each send method overwrites it.
     */
    private Thread newThread = null;

    // 获取支付宝有关订单信息
    public void sendAlisdkcallbackMsg(final String strAccount,
            final String strWz_id, final String strRoleName, final int nMoney,
            final String strGameOid) {
        // POSTs the order request as a form-encoded body with account, server, game code, role
        // name, channel number, price and product id. The msg field of an "ok" reply is the order
        // string passed to AlipaySdk.pay.
        newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("user_code", strAccount));
                params.add(new BasicNameValuePair("server_code", strWz_id));
                params.add(new BasicNameValuePair("game_code",
                        GamePayConfig.m_strGameCode));
                params.add(new BasicNameValuePair("rolename", strRoleName));
                params.add(new BasicNameValuePair("third_part", GameConfig.ChannelNo));
                params.add(new BasicNameValuePair("money", "" + nMoney));
                params.add(new BasicNameValuePair("game_oid", "" + strGameOid));
                String param = URLEncodedUtils.format(params, "UTF-8");
                String baseUrl = "http://www.paycenter.example/appstore/alisdkcallback";
                try {
                    HttpPost httpRequest = new HttpPost(baseUrl);
                    StringEntity entity = new StringEntity(param);
                    entity.setContentType("application/x-www-form-urlencoded");
                    httpRequest.setEntity(entity);
                    HttpClient httpclient = new DefaultHttpClient();
                    httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
                    httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,15000);
                    HttpResponse httpResponse = httpclient.execute(httpRequest);
                    // 验证响应码
                    int nStatusCode = httpResponse.getStatusLine().getStatusCode();
                    // Unlike sendUinfoMsg, the body is read only for HTTP 200. Other statuses send
                    // the text "error", with the status in arg1.
                    if (nStatusCode == HttpStatus.SC_OK) {
                        String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                        if (mHandler != null)
                            mHandler.obtainMessage(SendOrderInfo, nStatusCode, 1, strResult)
                                    .sendToTarget();
                    } else {
                        if (mHandler != null)
                            mHandler.obtainMessage(SendOrderInfo, nStatusCode, 1, "error")
                                    .sendToTarget();
                    }
                } catch (ClientProtocolException e) {
                    mHandler.obtainMessage(SendMsgError, SendOrderInfo).sendToTarget();
                } catch (IOException e) {
                    mHandler.obtainMessage(SendMsgError, SendOrderInfo).sendToTarget();
                }
            }
        });
        newThread.start();
    }

    /**
     * Parses the order reply. On "ok" with a msg it starts the SDK payment; otherwise it shows the
     * server message or a generic toast. A parse error only prints a stack trace, so that flow
     * ends without a toast or PayFailure.
     */
    public void parseAlisdkcallbackResp(Message msg) {
        try {
            JSONObject joResp = new JSONObject((String) msg.obj);
            if (joResp.getString("code").equalsIgnoreCase("ok")) {
                // 获取订单信息
                if (joResp.has("msg")) {
                    String strOrderInfo = joResp.getString("msg");
                    System.out.println(strOrderInfo);
                    startPayByAlipay(strOrderInfo);
                } else {
                    Toast.makeText(mContext, "获取充值信息失败，请稍后重试。",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                if (joResp.has("msg")) {
                    String strMsg = joResp.getString("msg");
                    Toast.makeText(mContext, strMsg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, "获取充值信息失败，请稍后重试。",
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 充值卡充值
    public void sendRechargeCardMsg(final String strPayType,
            final String strGameOid, final int nMoney, final int nGameMoney,
            final String strCardPrice, final String strCardId,
            final String strCardKey) {
        // Sends the card number and password as a form POST. Server, game, account and role name
        // come from GamePayConfig rather than from the parameters.
        newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("server_code",
                        GamePayConfig.m_strWz_id));
                params.add(new BasicNameValuePair("game_name",
                        GamePayConfig.m_strServerName));
                params.add(new BasicNameValuePair("game_code",
                        GamePayConfig.m_strGameCode));
                params.add(new BasicNameValuePair("user_code",
                        GamePayConfig.m_strAccount));
                params.add(new BasicNameValuePair("role_name",
                        GamePayConfig.m_strRolename));
                params.add(new BasicNameValuePair("flag", "return_json"));
                params.add(new BasicNameValuePair("game_oid", "" + strGameOid));
                params.add(new BasicNameValuePair("money", "" + nMoney));
                // game_money is stone plus reward, as computed by both card submit listeners. For
                // example, 300 stones with a 30 reward gives 330.
                params.add(new BasicNameValuePair("game_money", "" + nGameMoney));
                params.add(new BasicNameValuePair("paytype", strPayType));
                params.add(new BasicNameValuePair("curr_name", "RMB"));
                params.add(new BasicNameValuePair("card_price", strCardPrice));
                params.add(new BasicNameValuePair("card_id", strCardId));
                params.add(new BasicNameValuePair("card_key", strCardKey));
                String param = URLEncodedUtils.format(params, "UTF-8");
                String baseUrl = "https://www.paycenter.example/padpay/chargeupapk";
                try {
                    HttpPost httpRequest = new HttpPost(baseUrl);
                    StringEntity entity = new StringEntity(param);
                    entity.setContentType("application/x-www-form-urlencoded");
                    httpRequest.setEntity(entity);
                    HttpClient httpclient = new DefaultHttpClient();
                    httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,15000);
                    httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,15000);

                    HttpResponse httpResponse = httpclient.execute(httpRequest);
                    int nStatusCode = httpResponse.getStatusLine()
                            .getStatusCode();
                    // For non-200 replies obj is "error" and arg1 is the status, which
                    // parseCardRechargeResp checks first.
                    if (nStatusCode == HttpStatus.SC_OK) {
                        String strResult = EntityUtils.toString(
                                httpResponse.getEntity(), "utf-8");
                        if (mHandler != null)
                            mHandler.obtainMessage(SendMobileCard,
                                    nStatusCode, 1, strResult).sendToTarget();
                    } else {
                        if (mHandler != null)
                            mHandler.obtainMessage(SendMobileCard,
                                    nStatusCode, 1, "error").sendToTarget();
                    }
                } catch (ClientProtocolException e) {
                    mHandler.obtainMessage(SendMsgError, SendMobileCard).sendToTarget();
                } catch (IOException e) {
                    mHandler.obtainMessage(SendMsgError, SendMobileCard).sendToTarget();
                }
            }
        });
        newThread.start();
    }

    /**
     * Handles the outcome of a card submit. A non-200 status or a non-JSON body fails the flow.
     * Code "error" shows the server message and keeps the dialog open for another try. Code "ok"
     * succeeds, and any other code does nothing.
     */
    private void parseCardRechargeResp(Message msg) {
        if (msg.arg1 != HttpStatus.SC_OK) {
            dispFailureAndBack("充值失败，请稍后重试或联系客服。");
            return;
        }
        try {
            JSONObject joResp = new JSONObject((String) msg.obj);
            if (joResp.getString("code").equalsIgnoreCase("error")) {
                if (joResp.has("msg")) {
                    String strMsg = joResp.getString("msg");
                    Toast.makeText(mContext, strMsg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, "充值失败，请稍后重试或联系客服。",
                            Toast.LENGTH_LONG).show();
                }
            } else if (joResp.getString("code").equalsIgnoreCase("ok")) {
                dispSucessAndBack();
            }
        } catch (JSONException e) {
            dispFailureAndBack("充值失败，请稍后重试或联系客服。"); // 返回内容不是JSON时按失败处理
        }
    }

    /**
     * The loading dialog from showWaitDialog. There is at most one at a time, because
     * showWaitDialog closes the previous one first.
     */
    private Dialog mWaitDlg = null; // 等待对话框

    /**
     * Shows a loading dialog with an animated image and a white message. The card submit listeners
     * call it just before sendRechargeCardMsg, and handleMessage closes it on the reply.
     */
    public void showWaitDialog(String strMessage) {
        closeWaitDialog();
        View v = LayoutInflater.from(mContext).inflate(
                R.layout.loading_layout, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);

        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                mContext, R.anim.loading_animation);
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setTextColor(Color.WHITE);
        tipTextView.setText(strMessage);

        mWaitDlg = new Dialog(mContext, R.style.loading_dialog2);
        // Not cancelable, so the user cannot dismiss it; only closeWaitDialog removes it.
        mWaitDlg.setCancelable(false);

        mWaitDlg.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mWaitDlg.show();
    }

    public void closeWaitDialog() {
        // Does nothing when no dialog is open. Clearing the field makes repeated calls from
        // handleMessage harmless.
        if (mWaitDlg != null) {
            mWaitDlg.dismiss();
            mWaitDlg = null;
        }
    }
}
