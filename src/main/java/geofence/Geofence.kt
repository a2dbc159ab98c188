package geofence

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

/**
 * A circular fence of a region. GeofenceHandler also uses it unsaved for one fence/notification
 * pair, with the transition type, delay, notification name and distance filled in.
 */
@Table(name = "geofences")
class Geofence : Model(), Comparable<Geofence> {

    @Column(name = "geofence_id")
    @JvmField
    var id: String? = null

    @Column(name = "name")
    @JvmField
    var name: String? = null

    @Column(name = "latitude")
    @JvmField
    var latitude: Double = 0.0

    @Column(name = "longitude")
    @JvmField
    var longitude: Double = 0.0

    /** In metres; 0 means the region's radius. */
    @Column(name = "radius")
    @JvmField
    var radius: Double = 0.0

    @Column(name = "campaign")
    @JvmField
    var campaign: Campaign? = null

    @Column(name = "region")
    @JvmField
    var region: Region? = null

    @JvmField
    var transitionType: Int = 0

    /** Loitering delay in minutes. */
    @JvmField
    var delay: Int = 0

    @JvmField
    var notificationName: String? = null

    @JvmField
    var distMiles: Double = 0.0

    /** Nearer first: GeofenceHandler sorts fences by distMiles. */
    override fun compareTo(other: Geofence): Int = distMiles.compareTo(other.distMiles)
}
