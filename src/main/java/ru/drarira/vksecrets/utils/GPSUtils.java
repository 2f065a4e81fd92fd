package ru.drarira.vksecrets.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Reports one location, falling back to an error when none is known yet.
 */
public class GPSUtils {
    public interface MyLocationListener{
        void onSuccess(double latitude, double longitude);
        void onError();
    }

    public static void getLocation(Context context, final MyLocationListener locationListener) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        // false allows disabled providers, so the chosen provider may never deliver a fix.
        String bestProvider = locationManager.getBestProvider(criteria, false);
        Location location = locationManager.getLastKnownLocation(bestProvider);
        LocationListener loc_listener = new LocationListener() {
            // Unregisters after the first update so the listener fires once.
            public void onLocationChanged(Location l) {
                locationListener.onSuccess(l.getLatitude(), l.getLongitude());
                locationManager.removeUpdates(this);
            }

            public void onProviderEnabled(String p) {
            }

            // A disabled provider delivers no fix, so the listener is not kept for one.
            public void onProviderDisabled(String p) {
                locationManager.removeUpdates(this);
            }

            public void onStatusChanged(String p, int status, Bundle extras) {
            }
        };

        // Kept registered until the first fix or until the provider is disabled; the caller may
        // receive both this callback and the immediate result below.
        locationManager.requestLocationUpdates(bestProvider, 0, 0, loc_listener);

        location = locationManager.getLastKnownLocation(bestProvider);
        try {
            // A null last-known location throws here and is reported as onError, though the update
            // listener stays registered.
            locationListener.onSuccess(location.getLatitude(), location.getLongitude());
        } catch (NullPointerException e) {
            locationListener.onError();
        }
    }

}
