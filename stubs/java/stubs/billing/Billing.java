package stubs.billing;

/**
 * Stand-in for the payment service that sells the app's "without limit" packet (PurchaseManager
 * pays through it), which can't be reached here. A purchase is a bill that the user pays outside
 * the app; the app then asks whether the bill is paid, and this stand-in always answers "unpaid".
 * Only test code may make it answer "paid", by handing it an Answer of its own.
 */
public class Billing {

    public interface Answer {
        boolean isPaid(String billId);
    }

    private static Answer answer;
    private static int bills;

    /** Opens a bill for a product at a price in roubles; returns its id. */
    public static synchronized String createBill(String product, int price) {
        bills++;
        return product + "-" + price + "-" + bills;
    }

    public static synchronized boolean isPaid(String billId) {
        return answer != null && answer.isPaid(billId);
    }

    /** For tests only; null goes back to "unpaid". */
    public static synchronized void setAnswer(Answer testAnswer) {
        answer = testAnswer;
    }
}
