/*
 * Test-only switches of the Play Billing stand-in: paid (a purchase flow delivers an OK purchase
 * instead of ending cancelled) and a failing connection (startConnection answers
 * BILLING_UNAVAILABLE). Its state is static: a test that switches it calls reset() when done.
 */
package com.android.billingclient.api;

public final class BillingSwitch {
    private BillingSwitch() {
    }

    public static void setPaid(boolean isPaid) {
        BillingStandIn.paid = isPaid;
    }

    public static void setConnectionFails(boolean fails) {
        BillingStandIn.connectionFails = fails;
    }

    /** Back to unpaid, a working connection, and no purchases. */
    public static void reset() {
        synchronized (BillingStandIn.class) {
            BillingStandIn.paid = false;
            BillingStandIn.connectionFails = false;
            BillingStandIn._purchases.clear();
        }
    }
}
