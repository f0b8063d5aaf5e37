/*
 * Carries the fields for updating a customer's reservation as one request object, with every value
 * public and set once by the constructor.
 */
package io.dalvimex.snappy.client.model.reservation;

import androidx.annotation.Nullable;

import java.util.List;

public class CPReservationUpdateRequest {
    public String uuId;
    public String telephone;
    public String customerName;
    public int numberOfGuests;
    public String reservedTime;
    public String cpAdditionalRequest;
    public List<String> tagList;

    public CPReservationUpdateRequest(String uuId, String telephone, String customerName,
                                      int numberOfGuests, String reservedTime,
                                      String cpAdditionalRequest, @Nullable List<String> tagList) {
        this.uuId = uuId;
        this.telephone = telephone;
        this.customerName = customerName;
        this.numberOfGuests = numberOfGuests;
        this.reservedTime = reservedTime;
        this.cpAdditionalRequest = cpAdditionalRequest;
        // tagList is stored as passed, so it may be null, and later changes to the caller's list
        // show through here.
        this.tagList = tagList;
    }
}
