/*
 * Holds card details as plain strings: name, number, expiry month and year, and a code field. The
 * constructor stores them and the getters return them. There is no parsing or format check, so
 * each value reaches callers exactly as passed in, possibly null.
 */
package io.dalvimex.snappy.client.model.shoppingcart;

import androidx.annotation.Nullable;

public class PaymentMethod {

    @Nullable
    private String name;

    @Nullable
    private String no;

    @Nullable
    private String expiredMonth;

    @Nullable
    private String expiredYear;

    @Nullable
    private String csv;

    /**
     * Stores every argument unchanged; the parameters carry no annotation, but each field accepts
     * null.
     */
    public PaymentMethod(String name, String no, String expiredMonth, String expiredYear, String csv) {
        this.name = name;
        this.no = no;
        this.expiredMonth = expiredMonth;
        this.expiredYear = expiredYear;
        this.csv = csv;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getNo() {
        return no;
    }

    @Nullable
    public String getExpiredMonth() {
        return expiredMonth;
    }

    @Nullable
    public String getExpiredYear() {
        return expiredYear;
    }

    @Nullable
    public String getCsv() {
        return csv;
    }


}
