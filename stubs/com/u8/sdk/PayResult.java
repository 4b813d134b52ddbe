// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: a paid payment's result.
package com.u8.sdk;

public class PayResult {
    private final String productID;

    public PayResult(String productID) {
        this.productID = productID;
    }

    public String getProductID() {
        return productID;
    }
}
