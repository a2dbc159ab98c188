package app.resources;

import com.gardafen.members.sdk.R;

/**
 * String resources that configure the app (server addresses, keys, notification title).
 */
public final class ResourceIds {
    public static final int baseUrlDefault = R.string.base_url_default;
    public static final int baseUrlEu = R.string.base_url_eu;
    public static final int baseUrlUs = R.string.base_url_us;
    public static final int dbKeySeed = R.string.db_key_seed;
    public static final int new_relic_token = R.string.new_relic_token;
    public static final int notificationTitle = R.string.notification_title;
}
