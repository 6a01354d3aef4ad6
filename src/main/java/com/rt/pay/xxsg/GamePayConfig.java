package com.rt.pay.xxsg;

import java.util.ArrayList;
import java.util.List;

/**
 * What the recharge needs to know of the player: filled by the launcher when the game starts and
 * by the game before it calls GamePay.
 */
public class GamePayConfig {
    public static String m_strGameCode = "xxsg"; // 游戏代码
    public static String m_strAccount = "";
    public static String m_strWz_id = "";
    public static String m_strServerName = "";
    public static String m_strRolename = "";
    public static String m_strRechargeString = ""; // 游戏传入的充值商品(JSON)
    public static List<RechargeProductInfo> m_lstRechargeProductInfo = new ArrayList<RechargeProductInfo>();

    /**
     * 充值金额列表：每个商品一行
     */
    public static String[] getRechargeList() {
        String[] arrRecharge = new String[m_lstRechargeProductInfo.size()];
        for (int i = 0; i < arrRecharge.length; i++) {
            RechargeProductInfo product = m_lstRechargeProductInfo.get(i);
            arrRecharge[i] = product.m_nMoney + "元（" + product.m_nStone + "宝石，赠送"
                    + product.m_nReward + "宝石）";
        }
        return arrRecharge;
    }
}
