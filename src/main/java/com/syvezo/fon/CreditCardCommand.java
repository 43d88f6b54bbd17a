/*
 * Payment command whose buy opens WebPaymentActivity. The delegate is asked for the URI at that
 * moment, and it is passed under the "PaymentURI" extra.
 */
package com.syvezo.fon;

import android.content.Context;
import android.content.Intent;

public class CreditCardCommand implements PayMethodCommand {

    private PaymentURIDelegate delegate;
    private Context ctx;

    public CreditCardCommand(Context ctx, PaymentURIDelegate delegate) {
        this.ctx = ctx;
        this.delegate = delegate;
    }

    @Override
    public void buy() {
        Intent webViewIntent = new Intent(ctx.getApplicationContext(), WebPaymentActivity.class);
        webViewIntent.putExtra("PaymentURI", delegate.paymentURI());
        ctx.startActivity(webViewIntent);
    }
}
