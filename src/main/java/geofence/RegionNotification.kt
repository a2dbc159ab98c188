/*
 * Stores, through ActiveAndroid's Model, one row of the region_notifications table for each
 * notification a region's fence transition shows: its texts, its timing limits, and links to a
 * campaign, a region and an action. The data map has no column of its own, so it is kept or lost
 * only as far as dbData is written from it and read back into it.
 */
package geofence

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.gardafen.members.sdk.data.Action

/** The notification shown on a region's fence transition ("enter", "exit", "dwell"...). */
@Table(name = "region_notifications")
class RegionNotification : Model() {

    @Column(name = "name")
    @JvmField
    var name: String? = null

    @Column(name = "type")
    @JvmField
    var type: String? = null

    @Column(name = "title")
    @JvmField
    var title: String? = null

    @Column(name = "message")
    @JvmField
    var message: String? = null

    @Column(name = "titleDynamic")
    @JvmField
    var titleDynamic: String? = null

    @Column(name = "messageDynamic")
    @JvmField
    var messageDynamic: String? = null

    /** Minutes to wait inside the fence before notifying. */
    @Column(name = "delay")
    @JvmField
    var delay: Int = 0

    @Column(name = "weekLimit")
    @JvmField
    var weekLimit: Int = 0

    @Column(name = "minimumRepeatDelay")
    @JvmField
    var minimumRepeatDelay: Int = 0

    @Column(name = "campaign")
    @JvmField
    var campaign: Campaign? = null

    @Column(name = "region")
    @JvmField
    var region: Region? = null

    @Column(name = "action")
    @JvmField
    var action: Action? = null

    @Column(name = "data")
    @JvmField
    var dbData: ByteArray? = null

    /** Not a column; stored through dbData. */
    var data: HashMap<String, Any?> = HashMap()
}
