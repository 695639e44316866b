// Stand-in for the map services' forward-geocode result; the app never receives one.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
