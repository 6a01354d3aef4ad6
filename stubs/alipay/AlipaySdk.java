/*
 * Stand-in for the Alipay SDK, a billing service that is not this project's. It takes the order
 * info that the pay centre signed and answers in the resultStatus={...} form that GamePay reads.
 * No money moves: it answers unpaid (4000) unless a test's own call to setPaid(true) says the
 * payment went through (9000).
 */
package alipay;

public class AlipaySdk {
    private static boolean sPaid = false;

    public static void setPaid(boolean bPaid) {
        sPaid = bPaid;
    }

    public static String pay(String strOrderInfo) {
        String strStatus = sPaid ? "9000" : "4000";
        return "resultStatus={" + strStatus + "};memo={};result={" + strOrderInfo + "}";
    }
}
