/*
 * Receives billing events. Initialization and connection pass a success flag, and the product,
 * purchase and query events pass an IabUtilMode value.
 */
package org.obvoza.utils.iab;

public interface IabHandler {
    void onBillingInitialized(boolean success);
    void onBillingConnected(boolean success);
    void onBillingError(IabUtilMode error);
    void onProductDetails(IabUtilMode error);
    void onProductPurchased(IabUtilMode error);
    void onQueryPuarchased(IabUtilMode error);
    void onConsumePuarchased();
}
