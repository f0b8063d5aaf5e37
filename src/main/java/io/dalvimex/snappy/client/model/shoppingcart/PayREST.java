/*
 * Carries one payment request: a tip amount, a saved payment method id or new card details, the
 * order or its id, and a flag for paying from membership balance. The constructor copies each
 * argument into its field as given, with no checks.
 */
package io.dalvimex.snappy.client.model.shoppingcart;

import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.model.order.OrderREST;

public class PayREST {

    private double tipsAmount;

    @Nullable
    private String paymentMethodId;

    @Nullable
    public PaymentMethod card;

    @Nullable
    public OrderREST order;

    public String orderId;

    private boolean paidByMembership = false;

    public PayREST(double tipsAmount,
                   @Nullable String paymentMethodId,
                   @Nullable PaymentMethod card,
                   @Nullable OrderREST order,
                   @Nullable String orderId,
                   boolean paidByMembership) {
        this.tipsAmount = tipsAmount;
        this.paymentMethodId = paymentMethodId;
        this.card = card;
        this.order = order;
        this.orderId = orderId;
        this.paidByMembership = paidByMembership;
    }

}
