/*
 * Holds a single field, the order id that comes back for a payment.
 */
package io.dalvimex.snappy.client.model.shoppingcart;

public class PayResponseREST {

    public String orderId;

}
