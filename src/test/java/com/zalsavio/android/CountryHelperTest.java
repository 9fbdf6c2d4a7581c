/*
 * Checks how countryhelper.getCountry picks a country: the newest last-known fix across the GPS
 * and network providers, reverse-geocoded; otherwise the network country, upper-cased; and the
 * default locale's country when the phone is CDMA or the network country is empty. Geocoding is
 * replaced by a shadow that maps exact "latitude,longitude" text to a country code, so results are
 * fixed. setUp grants coarse location, sets the network country to "fr" and fills that map.
 * tearDown turns location listening back on and restores the default locale, since both the
 * singleton and the JVM-wide locale would otherwise carry into later tests.
 */
package com.zalsavio.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The shadow replaces Geocoder for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountryHelperTest.ShadowCoordinateGeocoder.class)
public class CountryHelperTest
{
    /** A Geocoder that answers each "latitude,longitude" with the country that the test gave it. */
    @Implements(Geocoder.class)
    public static class ShadowCoordinateGeocoder {
        /**
         * Static, so shared across tests; keys come from concatenating doubles, so 52.5 and 13.4
         * give "52.5,13.4", which must match the text put in setUp exactly.
         */
        static final Map<String, String> countries = new HashMap<>();

        @Implementation
        protected static boolean isPresent() {
            // Geocoder.isPresent is static, so the shadow overrides it to always report a geocoder
            // as available.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // maxResults is ignored and exactly one address is returned; for coordinates not in
            // the map its country code is null.
            Address address = new Address(Locale.ENGLISH);
            address.setCountryCode(countries.get(latitude + "," + longitude));
            return Collections.singletonList(address);
        }
    }

    /**
     * Captured when JUnit creates the instance for a test, before that test changes the locale, so
     * tearDown can restore it.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private Application context;
    private ShadowLocationManager locations;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Reading last-known locations on Android requires a location permission, so coarse
        // location is granted for every test.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Lower case on purpose, so the first test shows getCountry upper-casing it to "FR".
        telephony.setNetworkCountryIso("fr");
        ShadowCoordinateGeocoder.countries.put("52.5,13.4", "DE");
        ShadowCoordinateGeocoder.countries.put("-23.5,-46.6", "BR");
    }

    @After
    public void tearDown() {
        countryhelper.getInstance().setLocationListening(true);
        Locale.setDefault(defaultLocale);
    }

    /** Leaves a last-known fix, taken at the given time, on an enabled provider. */
    private void lastFix(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        locations.setProviderEnabled(provider, true);
        locations.setLastKnownLocation(provider, location);
    }

    @Test
    public void getCountryUpperCasesTheNetworkCountry() {
        assertEquals("FR", countryhelper.getInstance().getCountry(context));
    }

    @Test
    public void theMostRecentLocationWinsOverTheNetwork() {
        // The GPS fix at time 2000 is newer than the network fix at 1000, so its coordinates,
        // geocoded to "DE", win over both the network fix and the network country.
        lastFix(LocationManager.GPS_PROVIDER, 52.5, 13.4, 2000);
        lastFix(LocationManager.NETWORK_PROVIDER, -23.5, -46.6, 1000);
        assertEquals("DE", countryhelper.getInstance().getCountry(context));

        // The network fix is now stamped 3000, newer than GPS's 2000, so its coordinates win and
        // give "BR".
        lastFix(LocationManager.NETWORK_PROVIDER, -23.5, -46.6, 3000);
        assertEquals("BR", countryhelper.getInstance().getCountry(context));
    }

    @Test
    public void locationListeningOffSkipsTheLocation() {
        lastFix(LocationManager.GPS_PROVIDER, 52.5, 13.4, 2000);
        // With listening off the fix is ignored even though it exists, leaving the network country
        // "fr" as "FR".
        countryhelper.getInstance().setLocationListening(false);

        assertEquals("FR", countryhelper.getInstance().getCountry(context));
    }

    @Test
    public void aCdmaPhoneOrAnEmptyNetworkCountryFallsThroughToTheLocale() {
        // Locale.CANADA's country is "CA"; on a CDMA phone the network country "fr" set in setUp
        // is passed over.
        Locale.setDefault(Locale.CANADA);
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("CA", countryhelper.getInstance().getCountry(context));

        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // A GSM phone again, but with an empty network country, also falls through to the locale.
        telephony.setNetworkCountryIso("");
        assertEquals("CA", countryhelper.getInstance().getCountry(context));
    }
}
