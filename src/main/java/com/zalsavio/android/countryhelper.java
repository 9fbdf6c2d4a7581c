package com.zalsavio.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton. getCountry stores the caller's context here, and every lookup below
 * reads that stored context, so they can only run after getCountry has set it.
 */
public class countryhelper {

    /**
     * Starts true, so the location step is tried until setLocationListening(false) is called.
     */
    private boolean locationListening = true;

    private static final countryhelper ourInstance = new countryhelper();

    public static countryhelper getInstance() {
        return ourInstance;
    }

    private Context context;

    private countryhelper() {
    }

    /**
     * Grabs a country code for the current device context.
     * Tries getCountryFromLocation(), getCountryFromNetwork() and getCountryFromLocale()
     * in that order and returns the first non-empty result.
     * @return String country code
     */
    public String getCountry(Context context) {
        String country;
        this.context = context;
        // get location
        country = getCountryFromLocation();
        // Null and "" both fall through to the next step. The network step can return "" when no
        // network country is known.
        if(!isEmptyString(country)) {
            Log.v("Unity", "getCountryFromLocation " + country);
            return country;
        }
        // get network
        country = getCountryFromNetwork();
        if(!isEmptyString(country)) {
            Log.v("Unity", "getCountryFromNetwork " + country);
            return country;
        }

        // get locale
        country = getCountryFromLocale();
        // The locale is the last resort and is returned even when empty, so callers can receive
        // "".
        Log.v("Unity", "getCountryFromLocale " + country);
        return country;
    }

    @SuppressLint("LongLogTag")
    private String getCountryFromLocation() {
        // skip if location listening is disabled
        if (!isLocationListening()) {
            return null;
        }
        // Get last location (from any provider); it will not prompt the user
        // to enable providers
        Location lastLoc = getMostRecentLocation();

        // if we have location data, use that to get country
        if (lastLoc != null) {
            try {
                if (Geocoder.isPresent()) {
                    Geocoder geo = getGeocoder();
                    // Only one result is asked for. An address whose country code is null still
                    // returns that null, which sends getCountry on to the network step.
                    List<Address> addresses = geo.getFromLocation(
                            lastLoc.getLatitude(), lastLoc.getLongitude(), 1);
                    if(addresses != null) {
                        for(Address address: addresses) {
                            if(address != null) {
                                return address.getCountryCode();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Ignore return null below
                Log.e("Failed to get country from location", e.getMessage());
            } catch (NullPointerException e) {
                Log.e("Failed to get country from location", e.getMessage());
            } catch (NoSuchMethodError e) {
                Log.e("Failed to get country from location", e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.e("Failed to get country from location", e.getMessage());
            } catch (IllegalStateException e) {
                Log.e("Failed to get country from location", e.getMessage());
            }
        }
        return null;
    }

    public boolean isLocationListening() {
        return locationListening;
    }

    public void setLocationListening(boolean locationListening) {
        this.locationListening = locationListening;
    }

    /**
     * Internal: grab the most recent last known location from the enabled location providers
     */
    @SuppressLint({"LongLogTag", "MissingPermission"})
    private Location getMostRecentLocation() {
        // skip if location listening is disabled
        if (!isLocationListening()) {
            return null;
        }
        LocationManager lm = null;
        List<String> providers = null;
        lm = (LocationManager) context.
                getSystemService(Context.LOCATION_SERVICE);
        if(lm == null) {
            return null;
        }
        try {
            // true limits the list to enabled providers. A SecurityException leaves providers
            // null, which ends the lookup with null.
            providers = lm.getProviders(true);
        } catch (SecurityException e) {
            Log.e("Failed to get most recent location", e.getMessage());
        }
        if(providers == null) {
            return null;
        }
        List<Location> locs = new ArrayList<Location>();
        for (String prov : providers) {
            Location loc = null;
            // Requires permissions. We fail gracefully below if we don't have permission.
            try {
                loc = lm.getLastKnownLocation(prov);
            } catch (Exception e) {
                Log.e("Failed to get most recent location", e.getMessage());
            }
            if (loc != null) {
                locs.add(loc);
            }
        }

        // Starting at -1 lets a fix stamped 0 still win. On equal times, the earlier provider in
        // the list is kept.
        long time = -1;
        Location mostRecent = null;
        for (Location loc : locs) {
            if (loc.getTime() > time) {
                time = loc.getTime();
                mostRecent = loc;
            }
        }
        return mostRecent;
    }

    /**
     * Gets instance of Geocoder.
     */
    protected Geocoder getGeocoder() {
        // The English locale only sets the language of place names; only the country code is read
        // from the result. Protected so a subclass can supply a different Geocoder.
        return new Geocoder(context, Locale.ENGLISH);
    }

    /**
     * Checks if given String is null or of 0 in length
     */
    private static boolean isEmptyString(String s) {
        if(s == null || s.length() == 0) {
            return true;
        }
        return false;
    }

    @SuppressLint("LongLogTag")
    private String getCountryFromNetwork() {
        TelephonyManager manager = null;
        try {
            // if there is a network, get country
            manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // CDMA phones return null here, which leaves the choice to the locale.
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String country = manager.getNetworkCountryIso();
                if(country != null) {
                    // Upper-cased with a fixed locale so the result is upper case, like the
                    // locale's country code, whatever the device language.
                    return country.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            // Ignore return null below
            Log.e("Failed to get country from network", e.getMessage());
        }
        return null;
    }

    private String getCountryFromLocale() {
        return Locale.getDefault().getCountry();
    }
}
