package geofence

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

/** The marketing campaign a geofence or region notification belongs to. */
@Table(name = "campaigns")
class Campaign : Model() {

    @Column(name = "name")
    @JvmField
    var name: String? = null

    @Column(name = "updatedDate")
    @JvmField
    var updatedDate: String? = null
}
