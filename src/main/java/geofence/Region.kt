package geofence

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

/** An area with its geofences and the notifications shown on entering or leaving them. */
@Table(name = "regions")
class Region : Model() {

    /** Fallback radius, in metres, of fences that give none. */
    @Column(name = "radius")
    @JvmField
    var radius: Double = 0.0

    @JvmField
    var geofences: List<Geofence> = ArrayList()

    @JvmField
    var notifications: List<RegionNotification> = ArrayList()

    fun dbGeofences(): List<Geofence> = getMany(Geofence::class.java, "region")

    fun dbNotifications(): List<RegionNotification> = getMany(RegionNotification::class.java, "region")
}
