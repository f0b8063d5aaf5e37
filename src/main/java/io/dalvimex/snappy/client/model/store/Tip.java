/*
 * Holds a tip amount and whether it is the default choice; Gson's SerializedName maps the
 * "default" JSON key to isDefault, because default is a Java keyword.
 */
package io.dalvimex.snappy.client.model.store;

import com.google.gson.annotations.SerializedName;

public class Tip {
    @SerializedName("amount")
    private int amount;

    @SerializedName("default")
    private boolean isDefault;

    public Tip() {
    }

    public Tip(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
