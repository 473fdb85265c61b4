package com.android.vending.billing;

/** Tests only: reaches the billing stand-in's paid switch. */
public final class StoreSwitch {
    private StoreSwitch() {
    }

    /** Paid with the given signature on every purchase, or unpaid again with null. */
    public static void setPaid(String signature) {
        BillingService.setPaid(signature);
    }
}
