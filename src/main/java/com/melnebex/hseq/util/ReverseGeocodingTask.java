/*
 * Runs a Geocoder lookup in the background for the first LatLng given to execute, then hands the
 * joined address lines to the listener in onPostExecute. A geocoder exception is printed and
 * produces the same empty result as no match.
 */
package com.melnebex.hseq.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Turns a position into a one-line address with the platform Geocoder. The listener is called on
 * the UI thread, with "" when no address is found.
 */
public class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {

    public interface ReverseGeocodingListener {
        void onCompletion(String address);
    }

    private final Context context;
    private final ReverseGeocodingListener listener;

    public ReverseGeocodingTask(Context context, ReverseGeocodingListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(LatLng... params) {
        // Only the first position is used; any further arguments are ignored.
        LatLng latLng = params[0];
        try {
            // Asks the geocoder for at most one result.
            List<Address> addresses = new Geocoder(context).getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                StringBuilder sb = new StringBuilder();
                // Line indexes run from 0 to getMaxAddressLineIndex inclusive, joined with ", ".
                // For example, lines "Main St 1" and "Oslo" give "Main St 1, Oslo". An address
                // with no lines (max index -1) gives "".
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(address.getAddressLine(i));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String address) {
        if (listener != null) {
            listener.onCompletion(address);
        }
    }
}
