/*
 * Holds the checkout figures for an order: the order, delivery charge, tax, subtotal, discount,
 * order and total amounts, tips, the payment methods on offer, reward points and membership
 * balance. Every amount starts at zero. Only the private fields are read through getters. Nothing
 * here computes the amounts or checks how they relate, so each value is exactly what was filled
 * in.
 */
package io.dalvimex.snappy.client.model.shoppingcart;

import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.model.order.OrderREST;

public class CheckoutREST {

    private OrderREST order;

    private double deliveryCharge = 0.0;

    private double totalAmount = 0.0;
    private double orderAmount = 0.0;
    private double totalTax = 0.0;

    public double subTotalAmount  = 0.0;
    public double discountAmount = 0.0;

    /**
     * Stays null when no list is supplied, and getPaymentMethodList returns it unchanged, so
     * callers must check for null before iterating.
     */
    @Nullable
    private PaymentMethodPreview[] paymentMethodList;

    private double tipsPercent = 0.0;
    private double tipsAmount = 0.0;

    public OrderREST getOrder() {
        return order;
    }

    public double getDeliveryCharge() {
        return deliveryCharge;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public double getTotalTax() {
        return totalTax;
    }

    @Nullable
    public PaymentMethodPreview[] getPaymentMethodList() {
        return paymentMethodList;
    }

    public double getTipsPercent() {
        return tipsPercent;
    }

    public double getTipsAmount() {
        return tipsAmount;
    }

    public int firstOrderPoints;

    public int referredPoints;

    public int rewardPoints;

    public int membershipRewardPoints;

    public double membershipBalance;
}
