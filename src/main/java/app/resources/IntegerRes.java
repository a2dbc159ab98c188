package app.resources;

import com.gardafen.members.sdk.R;

/**
 * Integer resources, and the id used as the photo index tag key.
 */
public final class IntegerRes {
    public static final int photoIndexTag = R.id.photo_index_tag;
    public static final int piwikSiteId = R.integer.piwik_site_id;
}
