package app.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A geofence notification the app has registered, by its request id
 * ("notificationName:geofenceId", at most 100 characters).
 */
@Table(name = "notification_records")
public class NotificationRecord extends Model {

    @Column(name = "notificationId")
    public String notificationId;

    public NotificationRecord() {
        super();
    }

    public NotificationRecord(String notificationId) {
        super();
        this.notificationId = notificationId;
    }
}
