package io.dalvimex.snappy.client.main.activity.payment;

/**
 * One card-delete call in flight. CreditCardDeleteCallback reaches the activity through the
 * listener that sent it.
 */
class CreditCardDeleteRequest {
    final CreditCardDeleteListener listener;

    CreditCardDeleteRequest(CreditCardDeleteListener listener) {
        this.listener = listener;
    }
}
