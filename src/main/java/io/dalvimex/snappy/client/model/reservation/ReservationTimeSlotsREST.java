package io.dalvimex.snappy.client.model.reservation;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Free reservation times of a day, as hours of the day (18.5 is 18:30).
 */
public class ReservationTimeSlotsREST {
    @Nullable public List<Double> availableSlots;
}
