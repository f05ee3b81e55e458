package com.sellero.health

import android.location.Address
import android.location.Geocoder
import android.location.Location
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's geocoder, for the example host and the tests (src/test/resources/robolectric.properties
 * names it): answers with the nearest place of the places file within [RANGE_M], nothing beyond it.
 * The file is named by the system property `places` (default `examples/places.json`): a list of
 * places with `name`, `lat`, `lng`, address `lines` and, optionally, `adminArea`, `locality` and
 * `thoroughfare`.
 */
@Implements(Geocoder::class)
class PlacesGeocoder {
  @Implementation
  fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
    val places = JSONArray(File(System.getProperty("places", "examples/places.json")).readText())
    val distance = { place: JSONObject ->
      FloatArray(1).also { Location.distanceBetween(latitude, longitude, place.getDouble("lat"), place.getDouble("lng"), it) }[0]
    }
    val place = (0 until places.length()).map(places::getJSONObject).minByOrNull(distance)
      ?.takeIf { distance(it) <= RANGE_M } ?: return emptyList()
    return listOf(Address(Locale.getDefault()).apply {
      featureName = place.getString("name")
      place.optJSONArray("lines")?.let { lines -> for (i in 0 until lines.length()) setAddressLine(i, lines.getString(i)) }
      adminArea = place.optString("adminArea", null)
      locality = place.optString("locality", null)
      thoroughfare = place.optString("thoroughfare", null)
    })
  }

  companion object {
    const val RANGE_M = 500f

    @JvmStatic @Implementation
    fun isPresent() = true
  }
}
