/*
 * Shows a screen that only inflates the activity_reservation_done layout, with no logic of its own
 * beyond what the SnappyActivity base supplies.
 */
package io.dalvimex.snappy.client.main.activity.reservation

import android.os.Bundle

import io.dalvimex.snappy.R
import io.dalvimex.snappy.util.SnappyActivity

class ReservationDoneActivity : SnappyActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservation_done)
    }
}
