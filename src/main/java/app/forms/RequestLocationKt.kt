@file:JvmName("RequestLocationKt")

package app.forms

import android.location.Location
import app.api.ApiRequest
import app.api.ScreenState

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

/** The same location values put into a flow's values (VideoVisitScreen posts them to its location url). */
fun ScreenState.addLocationParams(location: Location): ScreenState {
    values["geoLat"] = location.latitude
    values["geoLon"] = location.longitude
    values["geoAccuracy"] = location.accuracy
    return this
}
