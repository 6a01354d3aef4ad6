package com.rt.pay.xxsg;

/**
 * One recharge product: the game's own product code, the money it costs, the stones it gives and
 * the stones given on top.
 */
public class RechargeProductInfo {
    public String m_strGameOid = ""; // 游戏内部商品号
    public int m_nMoney = 0; // 人民币（元）
    public int m_nStone = 0; // 宝石
    public int m_nReward = 0; // 赠送宝石
}
