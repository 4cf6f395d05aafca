/*
 * Read-only holder that Gson fills by field name from the server's reply; isValid looks at status
 * alone, and a reply without status leaves it 0, which counts as not valid.
 */
package org.torbezo.billionairestories.purchase.verification;

/**
 * The verification server's answer, read by Gson. Status 1 is valid, 2 invalid; other statuses
 * are as BillingUtils.statusCodeName names them.
 */
public class VerificationResult {

    private int status;
    private String productId;
    private String orderId;
    private String description;

    public int getStatus() { return status; }

    public String getProductId() { return productId; }

    public String getOrderId() { return orderId; }

    public String getDescription() { return description; }

    public boolean isValid() { return status == 1; }
}
