/*
 * Tests ScreenDatabase, the object SdkCore.analytics holds, against stored tables. A parsed screen
 * saves and loads back equal, and a screen with the same name, identifier, hash and app version is
 * kept or replaced. Sensitive screens stay in memory, flow screens are purged, and a downloaded
 * screen opens with the server closed. openStore wires SdkCore from a fresh install before each
 * test; screen builds minimal screens from JSON and rows counts stored rows by name. describe
 * turns an object graph into a string by reflection, so a parsed screen and a loaded one can be
 * compared field by field.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.TextView;

import app.api.ApiManager;
import app.typography.Dimension;

import com.activeandroid.ActiveAndroid;
import com.gardafen.members.AppDriver;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.data.DataStore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActionJsonUtils;
import com.gardafen.members.sdk.views.Padding;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ScreenDatabaseTest {

	/** A screen definition with every kind of part goes to the database and comes back whole. */
	@Test
	public void savedScreenLoadsBackWholeByNameAndByIdentifier() throws Exception {
		openStore();
		Context context = RuntimeEnvironment.getApplication();

		// ApiManager parses the resource's JSON reply; its screens list is what gets saved.
		ApiManager reply = new ApiManager(context, new JSONObject(read("screens/account_home.json")));
		List<Screen> screens = reply.screens;
		SdkCore.analytics.saveScreens(screens);
		Screen parsed = screens.get(0);

		Screen byName = SdkCore.analytics.getScreenByName("AccountHome");
		Screen byIdentifier = SdkCore.analytics.getScreenByIdentifier("AccountHome_v2");

		// The loaded screen is a new object, not the parsed instance handed back from a cache.
		assertNotSame(parsed, byName);
		// describe strings are compared instead of equals, since they leave out back-references,
		// db-prefixed fields and row ids.
		assertEquals(describe(parsed), describe(byName));
		assertEquals(describe(parsed), describe(byIdentifier));
		// Loaded parts point back at the loaded screen, as parsed ones do at the parsed screen.
		assertSame(byName, byName.fields.get(0).screen);
		assertSame(byName, byName.childScreens.get(0).parent);
		// The path to tip2 (fourth field, its second layout, that layout's first container field)
		// proves that nested container fields survive the round trip.
		assertEquals(4, byName.fields.size());
		assertEquals("tip2", byName.fields.get(3).fieldLayouts.get(1).containerFields.get(0).name);
	}

	private static ScreenDatabase openStore() {
		Context context = RuntimeEnvironment.getApplication();
		AppDriver.freshInstall();
		try {
			ScreenDatabase.initDatabase(context);
		} catch (UnsatisfiedLinkError e) {
			// SQLCipher's native library cannot load on the JVM host; the rest of the set-up ran.
		}
		// ActiveAndroid.initialize keeps a database that is already open, so repeated set-ups
		// share one database file.
		ActiveAndroid.initialize(context);
		// Replacing the data store drops a dataInMemory flag set on the previous object, which
		// sensitiveScreenIsKeptInMemoryOnly relies on.
		SdkCore.dataStore = DataStore.getInstance();
		return (ScreenDatabase) SdkCore.analytics;
	}

	private static Screen screen(String name, String identifier, String hashCode, String title, String... params) throws Exception {
		// Builds only the keys the store decides on, plus a title to tell versions apart; params
		// carries option strings such as TDScreenOptionHasSensitiveData, and the parent passed is
		// null.
		JSONObject json = new JSONObject().put("name", name).put("identifier", identifier).put("hashCode", hashCode)
				.put("appVersion", "1.0").put("title", title).put("params", new JSONArray(Arrays.asList(params)));
		return ActionJsonUtils.parseScreen(json, null);
	}

	private static int rows(String name) {
		// Counts rows straight from the table, bypassing the store's own lookups, so in-memory
		// screens are not counted.
		return new Select().from(Screen.class).where("name = ?", name).execute().size();
	}

	/** Name + identifier + hash + app version decide: the same screen is kept, a changed one replaces it, hash -1 is always written. */
	@Test
	public void sameScreenIsKeptAndAChangedOneReplacesIt() throws Exception {
		ScreenDatabase store = openStore();
		store.saveScreens(Arrays.asList(screen("dedupe", "dedupe", "h1", "First")));
		Long first = store.getScreenByName("dedupe").getId();

		store.saveScreens(Arrays.asList(screen("dedupe", "dedupe", "h1", "Same hash")));
		// Saving with the same hash h1 keeps the first row's id and its title "First"; the newer
		// title is dropped.
		assertEquals(first, store.getScreenByName("dedupe").getId());
		assertEquals("First", store.getScreenByIdentifier("dedupe").title);

		// A new hash replaces the stored screen, and the table still holds one row for the name.
		store.saveScreens(Arrays.asList(screen("dedupe", "dedupe", "h2", "Changed")));
		assertEquals(1, rows("dedupe"));
		assertEquals("Changed", store.getScreenByName("dedupe").title);

		Long changed = store.getScreenByName("dedupe").getId();
		// Hash "-1" is written every time: two identical saves still give a new row id and the
		// latest title, with one row left.
		store.saveScreens(Arrays.asList(screen("dedupe", "dedupe", "-1", "Always")));
		store.saveScreens(Arrays.asList(screen("dedupe", "dedupe", "-1", "Always again")));
		assertEquals(1, rows("dedupe"));
		assertNotEquals(changed, store.getScreenByName("dedupe").getId());
		assertEquals("Always again", store.getScreenByName("dedupe").title);
	}

	/** While the data stays in memory, a sensitive screen is never written to the database. */
	@Test
	public void sensitiveScreenIsKeptInMemoryOnly() throws Exception {
		ScreenDatabase store = openStore();
		SdkCore.dataStore.dataInMemory = true;
		Screen secret = screen("secret", "secret_v1", "h1", "Secret", "TDScreenOptionHasSensitiveData");
		store.saveScreens(Arrays.asList(secret));
		// In memory mode nothing reaches the table, and both lookups hand back the very object
		// that was saved.
		assertEquals(0, rows("secret"));
		assertSame(secret, store.getScreenByName("secret"));
		assertSame(secret, store.getScreenByIdentifier("secret_v1"));

		SdkCore.dataStore = DataStore.getInstance();
		// Once the new data store is in place, the same sensitive screen is written, and
		// getSensitiveScreens finds it.
		store.saveScreens(Arrays.asList(secret));
		assertEquals(1, rows("secret"));
		assertEquals(1, store.getSensitiveScreens().size());
	}

	/** Flow screens (identifier other than the name) are purged in the background; deleteScreen drops one screen. */
	@Test
	public void flowScreensArePurgedAndAScreenIsDeleted() throws Exception {
		ScreenDatabase store = openStore();
		// "flow" has an identifier different from its name, which marks it as a flow screen;
		// "kept" does not.
		store.saveScreens(Arrays.asList(screen("kept", "kept", "h1", "Kept"), screen("flow", "flow_step_2", "h1", "Flow")));
		store.purgeFlowScreens();
		// The purge runs in the background, so the test polls up to 100 times at 20 ms, about two
		// seconds, before asserting.
		for (int i = 0; i < 100 && rows("flow") > 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, rows("flow"));
		assertEquals("Kept", store.getScreenByName("kept").title);

		// The screen handed to deleteScreen has hash "other", not the stored h1, yet the stored
		// screen still goes.
		store.deleteScreen(screen("kept", "kept", "other", "Kept"));
		assertNull(store.getScreenByName("kept"));
	}

	/** The screens downloaded at the start open from the store once the server is down. */
	@Test
	public void downloadedScreenOpensFromTheStoreWithTheServerDown() throws Exception {
		try (AppDriver app = AppDriver.start()) {
			// With the server closed, the navigation text can only come from the screens stored
			// during start.
			app.server.close();
			app.open("navigation", "navigation_home");
			assertEquals("Screens, the bar, modals, the side menu and dialogs.", ((TextView) app.field("navIntro")).getText().toString());
		}
	}

	/** Back-references and stored encodings are left out; everything else is compared. */
	private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList("screen", "screenFooter",
			"screenHiddenFields", "conditional", "dialog", "fieldLayout", "field", "option", "parent",
			"screenLayout", "view", "clickActionListener", "delegate", "modalDelegate"));

	/**
	 * Renders a value recursively: Dimension and Padding through their own display strings, plain
	 * values through String.valueOf, collections in their order, and maps sorted by key through a
	 * TreeMap so insertion order does not matter (their keys must be mutually comparable). Any
	 * other object lists its non-static fields by name. A separator follows each item, even the
	 * last, which is harmless because both sides are rendered the same way.
	 */
	private static String describe(Object value) throws IllegalAccessException {
		if (value instanceof Dimension) {
			return ((Dimension) value).toDisplayString();
		}
		if (value instanceof Padding) {
			return ((Padding) value).getIntegerString();
		}
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Enum || value instanceof JSONObject || value instanceof JSONArray) {
			return String.valueOf(value);
		}
		if (value instanceof Collection) {
			StringBuilder list = new StringBuilder("[");
			for (Object item : (Collection<?>) value) {
				list.append(describe(item)).append(", ");
			}
			return list.append(']').toString();
		}
		if (value instanceof Map) {
			StringBuilder map = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
				map.append(entry.getKey()).append('=').append(describe(entry.getValue())).append(", ");
			}
			return map.append('}').toString();
		}
		StringBuilder object = new StringBuilder(value.getClass().getSimpleName()).append('{');
		// The walk up the class chain stops before Model, so the row id a loaded screen carries
		// stays out of the comparison.
		for (Class<?> c = value.getClass(); c != Model.class && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				String name = field.getName();
				// Only a FormField's own fields list is skipped, so a Screen's fields list is
				// still compared.
				boolean backList = c == FormField.class && name.equals("fields");
				if (Modifier.isStatic(field.getModifiers()) || SKIPPED.contains(name) || name.startsWith("db") || backList) {
					continue;
				}
				// setAccessible lets private fields be read.
				field.setAccessible(true);
				object.append(name).append('=').append(describe(field.get(value))).append("; ");
			}
		}
		return object.append('}').toString();
	}

	private static String read(String resource) {
		InputStream in = ScreenDatabaseTest.class.getClassLoader().getResourceAsStream(resource);
		// The "\A" delimiter makes next() return the whole stream; a missing resource gives a null
		// stream that Scanner refuses, and an empty one makes next() throw.
		try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
			return scanner.next();
		}
	}
}
