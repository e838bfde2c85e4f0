package billing;

/**
 * STAND-IN for the operator's billing service, which is not rebuilt here. It takes every request
 * and answers "not paid". Only a test's own call to answerPaid may make it answer "paid"; no key,
 * setting or start of the game does.
 */
public final class BillingService
{
    private static boolean paid = false;

    /** Asks to buy the item; true only when it is paid. */
    public static boolean buy(int item)
    {
        return paid;
    }

    /** For tests only. */
    public static void answerPaid(boolean answer)
    {
        paid = answer;
    }
}
