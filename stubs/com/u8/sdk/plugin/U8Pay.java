// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the billing plugin. No
// billing service stands behind it, so every payment is answered unpaid; only a test's own call to
// setNextPayPaid makes the next one answer paid.
package com.u8.sdk.plugin;

import com.u8.sdk.PayParams;
import com.u8.sdk.PayResult;
import com.u8.sdk.U8SDK;

public class U8Pay {
    private static U8Pay instance;

    private boolean nextPayPaid;

    public static U8Pay getInstance() {
        if (instance == null)
            instance = new U8Pay();
        return instance;
    }

    /** For tests only. */
    public void setNextPayPaid(boolean paid) {
        nextPayPaid = paid;
    }

    public void pay(PayParams data) {
        if (nextPayPaid) {
            nextPayPaid = false;
            U8SDK.getInstance().getSDKListener().onPayResult(new PayResult(data.getProductId()));
        }
        else
            U8SDK.getInstance().getSDKListener().onResult(11, "order " + data.getOrderID() + " unpaid: no billing service");
    }
}
