/*
 * Builds the launch intent for a single-fragment screen that hosts FlightBookingFragment, carrying
 * the flights chapter and the booking info as extras.
 */
package com.garsavex.activities.flights;

import android.content.Context;
import android.content.Intent;

import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.models.ServerSideChapter;

public class FlightBookingActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return FlightBookingFragment.class;
    }

    /**
     * The extras use the fragment's own key constants. The fragment throws
     * IllegalArgumentException when either value is absent from its arguments.
     */
    public static Intent newIntent(ServerSideChapter flights, FlightBookingInfo flightBookingInfo, Context context) {
        Intent intent =  new Intent(context,FlightBookingActivity.class);
        intent.putExtra(FlightBookingFragment.KEY_FLIGHTS_CHAPTER, flights);
        intent.putExtra(FlightBookingFragment.KEY_FLIGHT_BOOKING_INFO, flightBookingInfo);
        return intent;
    }
}
