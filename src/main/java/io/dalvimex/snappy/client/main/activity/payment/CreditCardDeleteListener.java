package io.dalvimex.snappy.client.main.activity.payment;

import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.SwipeLayout;

import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethodPreview;
import io.dalvimex.snappy.util.SnappyRESTClient;

/**
 * Delete button of a card row: closes the row and asks the server to delete the card. The list
 * reloads once the server answers (see CreditCardDeleteCallback).
 */
class CreditCardDeleteListener implements View.OnClickListener {
    final PaymentListActivity.PaymentListAdaper adapter;
    private final SwipeLayout swipe;
    private final ViewGroup parent;
    private final PaymentMethodPreview data;

    CreditCardDeleteListener(PaymentListActivity.PaymentListAdaper adapter, SwipeLayout swipe, ViewGroup parent, PaymentMethodPreview data) {
        this.adapter = adapter;
        this.swipe = swipe;
        this.parent = parent;
        this.data = data;
    }

    @Override
    public void onClick(View v) {
        swipe.close();
        CreditCardDeleteRequest request = new CreditCardDeleteRequest(this);
        SnappyRESTClient.deletePaymentMethod(parent.getContext(), SnappySingleton.getUser(),
                data.getPaymentMethodId(), new CreditCardDeleteCallback(request));
    }
}
