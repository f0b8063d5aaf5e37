/*
 * Handles the server's reply to a card delete: on success it reloads the payment list through the
 * request's listener and adapter, and on error it shows a short toast.
 */
package io.dalvimex.snappy.client.main.activity.payment;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.util.SnappyRequestCallback;

class CreditCardDeleteCallback implements SnappyRequestCallback<String> {
    final CreditCardDeleteRequest request;
    CreditCardDeleteCallback(CreditCardDeleteRequest request){
        this.request = request;
    }

    @Override
    public void onSuccess(@Nullable String rawResponse, @Nullable Header[] headers, int statusCode) {
        // The list is fetched again from the server instead of the row being removed locally, and
        // the status code and body are ignored.
        request.listener.adapter.activity.refreshList();
    }

    @Override
    public void onError(@NonNull ErrorREST error) {
        // The toast uses the activity's stored application object as its context.
        Toast.makeText(request.listener.adapter.activity.app, "Error: can not delete credit card", Toast.LENGTH_SHORT).show();
    }
}
