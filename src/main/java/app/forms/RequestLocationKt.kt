package app.forms

import android.location.Location
import app.api.ApiRequest

/**
 * Mutates and returns the same request. A new one is made only when the receiver is null.
 */
fun ApiRequest?.addLocationParams(location: Location): ApiRequest {
    val req = orDefaultParams()
    req.params["geoLat"] = location.latitude
    req.params["geoLon"] = location.longitude
    req.params["geoAccuracy"] = location.accuracy
    return req
}

fun ApiRequest?.orDefaultParams(): ApiRequest {
    return this ?: ApiRequest()
}
