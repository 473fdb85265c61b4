/*
 * Stand-in for the store's purchase screen (see BillingService): it ends at once with the
 * service's answer, cancelled while unpaid.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = BillingService.answer(getIntent());
        boolean bought = data.getIntExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_ERROR) == BillingService.RESULT_OK;
        setResult(bought ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }
}
