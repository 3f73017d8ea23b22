/*
 * Wraps a single lazily created SDK instance and turns its geocoding, blend and suggestion results
 * into ElneViaAddress values. initialize must run first; it clears the current SDK and sets it
 * again only when the factory's listener reports a loaded SDK, so every lookup checks that field
 * before calling it. Inputs are screened on the way in: addresses by ElneViaAddress.isFormatValid
 * and locations by treating latitude and longitude both zero as absent. Callers get EMPTY, an
 * empty list, or new address objects whose boxes are built from the SDK's corner or point
 * coordinates.
 */
package com.garsavex.location;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Language;
import com.elnevia.apiinstance.Blend;
import com.elnevia.apiinstance.Suggestion;
import com.elnevia.apiinstance.W3wPosition;
import com.elnevia.autosuggest.clip.ClipBBox;
import com.elnevia.autosuggest.clip.ClipNone;
import com.elnevia.autosuggest.clip.IClip;
import com.elnevia.common.LatLng;
import com.elnevia.sdk.android.W3wAndroidSDK;
import com.elnevia.sdk.android.W3wAndroidSDKFactory;
import com.elnevia.sdk.android.W3wLoadedListener;

import java.util.Collections;
import java.util.List;

/**
 * Process-wide holder of the ElneVia SDK. Every lookup returns EMPTY or an empty list until the
 * SDK has loaded.
 */
public class ElneViaSdkManager {

    /**
     * Null until a load succeeds; replaced on each successful initialize call.
     */
    private W3wAndroidSDK sdk;

    public static ElneViaSdkManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Clearing sdk first means lookups made after a re-initialization, for example with another
     * language, return empty results until the new SDK loads. When the configuration flag is false
     * the field stays null, so every later lookup returns EMPTY or an empty list.
     */
    public void initialize(Context context, Language language) {
        sdk = null;
        if (!context.getResources().getBoolean(R.bool.elnevia_enabled)) {
            TwLog.i(getClass(), "The ElneVia SDK is disabled in the app configuration.");
            return;
        }
        // Exceptions thrown while building or starting the factory are logged and leave sdk null;
        // a failure reported later through fail is only logged.
        try {
            new W3wAndroidSDKFactory(context, language.getKey(), new W3wLoadedListener() {
                @Override
                public void loaded(W3wAndroidSDK sdk) {
                    ElneViaSdkManager.this.sdk = sdk;
                    TwLog.i(getClass(), "Initialized ElneVia with language: " + language.getKey());

                }

                @Override
                public void fail(Exception e) {
                    TwLog.e(getClass(), "Failed to initialize ElneVia SDK with language: " + language.getKey(), e);
                }
            }).init();
        } catch (Exception e) {
            TwLog.e(getClass(), "Could not initialize the ElneVia SDK!", e);
        }
    }

    private boolean isSdkInitialized() {
        if (sdk == null) {
            TwLog.w(getClass(), "ElneVia SDK not initialized yet!");
            return false;
        }
        return true;
    }

    /**
     * A null location or one at exactly 0,0 counts as no location; latitude 0 with longitude 10 is
     * still accepted.
     */
    private static boolean areCoordinatesValid(Location location) {
        return location != null && (location.getLatitude() != 0 || location.getLongitude() != 0);
    }

    private static boolean areCoordinatesValid(double latitude, double longitude) {
        return latitude != 0 || longitude != 0;
    }

    public ElneViaAddress forwardGeocode(String address) {
        if (!isSdkInitialized() || !ElneViaAddress.isFormatValid(address)) {
            return ElneViaAddress.EMPTY;
        }
        W3wPosition position = sdk.forwardGeocode(address);
        if (position == null) {
            return ElneViaAddress.EMPTY;
        }
        // Min and max make the box independent of which corner holds the larger value: neLat 52.1
        // and swLat 52.0 give 52.0 then 52.1, and longitude is ordered the same way.
        return new ElneViaAddress(position.threeWordAddr, new BoundingBox(
            Math.min(position.neLat, position.swLat),
            Math.max(position.neLat, position.swLat),
            Math.min(position.neLng, position.swLng),
            Math.max(position.neLng, position.swLng)), "", "");
    }

    public ElneViaAddress reverseGeocode(Location location) {
        if (!isSdkInitialized() || !areCoordinatesValid(location)) {
            return ElneViaAddress.EMPTY;
        }
        // The two-argument overload repeats the SDK and coordinate checks, so it also holds up
        // when called directly.
        return reverseGeocode(location.getLatitude(), location.getLongitude());
    }

    public ElneViaAddress reverseGeocode(double latitude, double longitude) {
        if (!isSdkInitialized() || !areCoordinatesValid(latitude, longitude)) {
            return ElneViaAddress.EMPTY;
        }
        W3wPosition position = sdk.reverseGeocode(new LatLng(latitude, longitude));
        if (position == null) {
            return ElneViaAddress.EMPTY;
        }
        return new ElneViaAddress(position.threeWordAddr, new BoundingBox(
            Math.min(position.neLat, position.swLat),
            Math.max(position.neLat, position.swLat),
            Math.min(position.neLng, position.swLng),
            Math.max(position.neLng, position.swLng)), "", "");
    }

    public List<ElneViaAddress> standardBlend(String address, Location location) {
        if (!isSdkInitialized() || !ElneViaAddress.isFormatValid(address)) {
            return Collections.emptyList();
        }
        List<Blend> blends;
        // With a usable location the blend is focused on it; otherwise the unfocused SDK call is
        // used.
        if (areCoordinatesValid(location)) {
            blends = sdk.standardBlend(address,
                new LatLng(location.getLatitude(), location.getLongitude()));
        } else {
            blends = sdk.standardBlend(address);
        }
        return CollectionUtils
            .map(blends, new Mapper<Blend, ElneViaAddress>() {
                @Override public ElneViaAddress apply(Blend blend) {
                    // A blend carries one point, so the box collapses to it with equal minimum and
                    // maximum; place name and country come from the blend instead of staying
                    // empty.
                    return new ElneViaAddress(blend.threeWordAddress, new BoundingBox(
                        blend.latLng.lat,
                        blend.latLng.lat,
                        blend.latLng.lng,
                        blend.latLng.lng),
                        blend.nearestPlace,
                        blend.country);
                }
            });
    }

    /**
     * Asks for ten results by default.
     */
    public List<ElneViaAddress> autoSuggest(String address, Location location, BoundingBox countryBoundingBox) {
        return autoSuggest(address, location, countryBoundingBox, 10);
    }

    public List<ElneViaAddress> autoSuggest(String address, Location location,
        BoundingBox countryBoundingBox, int numberOfResults) {
        if (!isSdkInitialized() || !ElneViaAddress.isFormatValid(address)) {
            return Collections.emptyList();
        }
        // A country box limits suggestions to that area and is passed to the SDK as maximum
        // latitude and longitude, then minimum; a null box means no clipping.
        IClip clip = countryBoundingBox != null
            ? new ClipBBox(countryBoundingBox.getMaximumLatitude(),
            countryBoundingBox.getMaximumLongitude(), countryBoundingBox.getMinimumLatitude(),
            countryBoundingBox.getMinimumLongitude())
            : new ClipNone();
        // A missing or 0,0 location becomes a null focus point.
        LatLng latLng = areCoordinatesValid(location)
            ? new LatLng(location.getLatitude(), location.getLongitude())
            : null;
        List<Suggestion> suggestions = sdk.autosuggest(address, latLng, clip, numberOfResults);
        return CollectionUtils
            .map(suggestions, new Mapper<Suggestion, ElneViaAddress>() {
                @Override
                public ElneViaAddress apply(Suggestion suggestion) {
                    return new ElneViaAddress(suggestion.words,
                        new BoundingBox(
                            suggestion.latLng.lat,
                            suggestion.latLng.lat,
                            suggestion.latLng.lng,
                            suggestion.latLng.lng),
                        suggestion.nearestPlaceName,
                        suggestion.country);
                }
            });
    }

    /**
     * The holder class is initialized on the first getInstance call, so the singleton is created
     * lazily and JVM class initialization makes that creation happen once.
     */
    private static final class LazyHolder {
        private static final ElneViaSdkManager INSTANCE = new ElneViaSdkManager();
    }
}
