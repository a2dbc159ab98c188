package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import app.api.ApiManager;
import app.typography.Dimension;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.gardafen.members.sdk.data.DataStore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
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
		Context context = RuntimeEnvironment.getApplication();
		try {
			ScreenDatabase.initDatabase(context);
		} catch (UnsatisfiedLinkError e) {
			// SQLCipher's native library cannot load on the JVM host; the rest of the set-up ran.
		}
		ActiveAndroid.initialize(context);
		SdkCore.dataStore = DataStore.getInstance();

		ApiManager reply = new ApiManager(context, new JSONObject(read("screens/account_home.json")));
		List<Screen> screens = reply.screens;
		SdkCore.analytics.saveScreens(screens);
		Screen parsed = screens.get(0);

		Screen byName = SdkCore.analytics.getScreenByName("AccountHome");
		Screen byIdentifier = SdkCore.analytics.getScreenByIdentifier("AccountHome_v2");

		assertNotSame(parsed, byName);
		assertEquals(describe(parsed), describe(byName));
		assertEquals(describe(parsed), describe(byIdentifier));
		// Loaded parts point back at the loaded screen, as parsed ones do at the parsed screen.
		assertSame(byName, byName.fields.get(0).screen);
		assertSame(byName, byName.childScreens.get(0).parent);
		assertEquals(4, byName.fields.size());
		assertEquals("tip2", byName.fields.get(3).fieldLayouts.get(1).containerFields.get(0).name);
	}

	/** Back-references and stored encodings are left out; everything else is compared. */
	private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList("screen", "screenFooter",
			"screenHiddenFields", "conditional", "dialog", "fieldLayout", "field", "option", "parent",
			"screenLayout", "view", "clickActionListener", "delegate", "modalDelegate"));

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
		for (Class<?> c = value.getClass(); c != Model.class && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				String name = field.getName();
				boolean backList = c == FormField.class && name.equals("fields");
				if (Modifier.isStatic(field.getModifiers()) || SKIPPED.contains(name) || name.startsWith("db") || backList) {
					continue;
				}
				field.setAccessible(true);
				object.append(name).append('=').append(describe(field.get(value))).append("; ");
			}
		}
		return object.append('}').toString();
	}

	private static String read(String resource) {
		InputStream in = ScreenDatabaseTest.class.getClassLoader().getResourceAsStream(resource);
		try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
			return scanner.next();
		}
	}
}
