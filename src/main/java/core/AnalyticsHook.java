package core;

import com.gardafen.members.sdk.data.AppInfo;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Metadata;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import geofence.Geofence;
import geofence.Region;
import geofence.RegionNotification;
import palette.Palette;

/**
 * The app's local store of screens, user config, login records, palettes and regions, as the rest
 * of the app sees it (SdkCore.analytics). This base keeps nothing: saves are dropped and lookups
 * find nothing. ScreenDatabase is the implementation that stores for real.
 */
public class AnalyticsHook {

	/**
	 * Reads a map written by ScreenDatabase's serializer: a serialized HashMap of byte arrays
	 * whose key suffix tells the encoding (.jo a JSONObject, .ja a JSONArray, .se a serialized
	 * object). Null or unreadable bytes give an empty map; an unreadable entry is left out.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> deserializeMap(byte[] bytes) {
		HashMap<String, Object> data = new HashMap<>();
		if (bytes == null || bytes.length == 0) {
			return data;
		}
		HashMap<String, byte[]> map;
		try {
			map = (HashMap<String, byte[]>) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		} catch (Exception e) {
			return data;
		}
		for (Map.Entry<String, byte[]> entry : map.entrySet()) {
			String key = entry.getKey();
			if (key.length() < 3) {
				continue;
			}
			String name = key.substring(0, key.length() - 3);
			try {
				if (key.endsWith(".jo")) {
					data.put(name, new JSONObject(new String(entry.getValue(), Charset.forName("UTF-8"))));
				} else if (key.endsWith(".ja")) {
					data.put(name, new JSONArray(new String(entry.getValue(), Charset.forName("UTF-8"))));
				} else if (key.endsWith(".se")) {
					data.put(name, new ObjectInputStream(new ByteArrayInputStream(entry.getValue())).readObject());
				}
			} catch (Exception ignored) {
			}
		}
		return data;
	}

	public byte[] serializeData(HashMap<String, Object> data) {
		return null;
	}

	public void saveConfig(User config) {
	}

	public void savePalettes(Collection<Palette> palettes) {
	}

	public void saveAppInfo(JSONObject appInfo) {
	}

	public void saveMetadata(JSONObject metadata) {
	}

	public void saveScreenRecord(Screen screen) {
	}

	public void saveScreens(List<Screen> screens) {
	}

	public void clearCredentials() {
	}

	public void clearAppInfo() {
	}

	public void clearMetadata() {
	}

	public void deleteScreen(Screen screen) {
	}

	public void deleteScreens(List<Screen> screens) {
	}

	public void clearConfig() {
	}

	public User getConfig() {
		return null;
	}

	public AppInfo getAppInfo() {
		return null;
	}

	public Metadata getMetadata() {
		return null;
	}

	public void loadFields(List<FormField> fields) {
	}

	public Screen refreshScreen(Screen screen) {
		return screen;
	}

	public Screen getScreenByIdentifier(String identifier) {
		return null;
	}

	public Screen getScreenByName(String name) {
		return null;
	}

	public RegionNotification getNotification(String name) {
		return null;
	}

	public Geofence getGeofence(String identifier) {
		return null;
	}

	public List<Region> getRegions() {
		return new ArrayList<>();
	}

	public Collection<Palette> getPalettes() {
		return new ArrayList<>();
	}

	public List<Screen> getSensitiveScreens() {
		return new ArrayList<>();
	}

	public void purgeFlowScreens() {
	}

	public void purgeOnLogout() {
	}

	/**
	 * Told of each tracked event and screen, and when the logout alarm fires. The base does
	 * nothing with it.
	 */
	public void notifyActivity() {
	}
}
