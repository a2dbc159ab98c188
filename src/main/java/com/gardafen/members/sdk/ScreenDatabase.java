/*
 * Persists screen trees (a screen with its fields, options, links, rules, layouts, conditionals,
 * dialogs and child screens) together with palettes, credentials, regions, config, app info and
 * metadata, and reads them back through ActiveAndroid queries. Saving flattens in-memory values
 * into db* columns (pipe-joined lists, Java-serialized maps, UTF-8 JSON bytes), and loading walks
 * the db* relation getters and decodes those columns back into the in-memory fields. Replacing a
 * screen deletes its stored record tree, resets the ids of every nested record and saves it again
 * inside one transaction. Screens whose params carry the sensitive-data flag can live in
 * SdkCore.dataStore's in-memory maps, which the lookups check before querying. The database key is
 * built and cached in ActiveAndroid.databaseKey before ActiveAndroid is initialized.
 */
package com.gardafen.members.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;

import app.forms.FormFieldUtilsKtKt;
import app.typography.Dimension;
import app.ui.TdLog;
import app.ui.ThreadNamesKt;

import collections.ListUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.AppInfo;
import com.gardafen.members.sdk.data.TokenRecord;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.CredentialRecord;
import com.gardafen.members.sdk.data.Dialog2;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldLayout2;
import com.gardafen.members.sdk.data.FieldLink;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FieldRule;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Metadata;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenLayout;
import com.gardafen.members.sdk.data.Section;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.JsonLists;
import com.gardafen.members.sdk.utils.ThreadUtils;
import com.gardafen.members.sdk.views.Padding;

import core.AnalyticsHook;
import app.resources.ResourceIds;

import geofence.Geofence;
import geofence.Region;
import geofence.RegionNotification;

import palette.Palette;
import palette.PaletteEntry;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores screens, fields, palettes, credentials, regions and app records through ActiveAndroid.
 * initDatabase installs one instance as SdkCore.analytics, and later calls return early once
 * that is done.
 */
@Instrumented
public final class ScreenDatabase extends AnalyticsHook {

	/**
	 * Deletes the stored screens that share this screen's name and saves it afresh through
	 * saveAndReload, returning the reloaded copy; with no stored match nothing is written and the
	 * input is returned as is.
	 */
	private Screen replaceExistingScreen(Screen screen) {
		List<Screen> existingScreens = queryScreensByName(screen.name).execute();
		if (ListUtils.hasItems(existingScreens)) {
			deleteScreens(existingScreens);
			screen = saveAndReload(screen);
		}
		return screen;
	}

	/**
	 * Only builds the query; callers run it with execute, executeSingle or exists.
	 */
	private From queryScreensByName(String name) {
		return new Select().from(Screen.class).where("name = ?", name);
	}

	/**
	 * Removes each stored field with its dependents: its action, each option's links and then the
	 * option, the field's links and rules, and finally the field row itself. Fields with no id
	 * were never saved and are skipped.
	 */
	private static void deleteFields(List<FormField> fields) {
		for (FormField field : fields) {
			if (field.getId() == null) {
				continue;
			}

			if (field.action != null && field.action.getId() != null) {
				field.action.delete();
			}

			// Each option's links are deleted before the option that owns them.
			for (FieldOption option : field.dbOptions()) {

				for (FieldLink link : option.dbLinks()) {
					link.delete();
				}

				option.delete();
			}

			for (FieldLink link : field.dblinks()) {
				link.delete();
			}

			for (FieldRule rule : field.dbRules()) {
				rule.delete();
			}

			field.delete();
		}
	}

	/**
	 * Recursively deletes a stored screen and everything reachable through its relations: action,
	 * the main, footer and hidden field lists, conditionals and dialogs with their fields, then
	 * child screens depth-first, and the screen row last. A null screen or one with no id is a
	 * no-op, so callers must delete before resetting ids.
	 */
	private void deleteScreenTree(Screen screen) {

		if (screen == null) {
			return;
		}

		if (screen.getId() == null) {
			return;
		}

		//delete the action data
		if (screen.action != null && screen.action.getId() != null) {
			screen.action.delete();
		}

		deleteFields(screen.dbFields());
		deleteFields(screen.dbFooterFields());
		deleteFields(screen.dbHiddenFields());

		for (Conditional conditional : screen.dbConditionals()) {
			// Conditionals with no id have no rows to remove.
			if(conditional.getId() == null){
				continue;
			}
			deleteFields(conditional.dbFields());
			conditional.delete();
		}

		for (Dialog2 dialog : screen.dbDialogs()) {
			if(dialog.getId() == null){
				continue;
			}
			deleteFields(dialog.dbFields());
			dialog.delete();
		}

		for (Screen child : screen.dbChildScreens()) {
			deleteScreenTree(child);
		}

		screen.delete();
	}

	/**
	 * Returns the cached key when ActiveAndroid.databaseKey is set. Otherwise, on API 18 and up,
	 * the key material is transformed with the private key stored under alias td_db_key; if that
	 * alias holds some other kind of entry it is removed and a new key pair is generated, and if
	 * the alias is absent a pair is generated too. Below API 18 the raw key material is used. The
	 * result is cached before returning.
	 */
	public static String getDbKey(final Context context) {

		if (ActiveAndroid.databaseKey != null) {
			return ActiveAndroid.databaseKey;
		}

		String dbk = "";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				// An AndroidKeyStore instance must be loaded before any alias can be queried; it
				// takes no stream or password.
				keyStore.load(null);

				if (keyStore.containsAlias("td_db_key")) {

					KeyStore.Entry keyEntry = keyStore.getEntry("td_db_key", null);
					// An entry that is not a private key entry cannot yield a PrivateKey, so it is
					// replaced with a freshly generated pair.
					if (!(keyEntry instanceof KeyStore.PrivateKeyEntry)) {
						keyStore.deleteEntry("td_db_key");

						dbk = createWrappedDbKey(context);

					} else {
						final String key = buildKeyMaterial(context);
						final PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey();
						dbk = FieldUtils.transformWithPrivateKey(key, privateKey);
					}
				} else {

					dbk = createWrappedDbKey(context);
				}

			} catch (final Exception ex) {
				// Any keystore or crypto failure is only logged; dbk keeps the value it held, and
				// that value is still cached below.
				TdLog.error(FieldUtils.class, "KeyStore exception: " + ex.getMessage());
			}
		} else {
			dbk = buildKeyMaterial(context);
		}

		// Once cached, the check at the top answers every later call without touching the
		// keystore.
		ActiveAndroid.databaseKey = dbk;
		return dbk;
	}

	/**
	 * Generates an RSA key pair under alias td_db_key in the AndroidKeyStore with a self-signed
	 * certificate valid from now for one calendar year, then transforms the key material with its
	 * private key. Any generator failure is thrown to getDbKey, which catches and logs it.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static String createWrappedDbKey(Context context) throws Exception {
		String key = buildKeyMaterial(context);

		GregorianCalendar start = new GregorianCalendar();
		GregorianCalendar end = new GregorianCalendar();
		end.add(Calendar.YEAR, 1);

		final KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
				.setAlias("td_db_key")
				.setSubject(new X500Principal("CN=td_db_key"))
				.setSerialNumber(BigInteger.valueOf(1337))
				.setStartDate(start.getTime())
				.setEndDate(end.getTime());

		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
		generator.initialize(builder.build());

		final KeyPair keyPair = generator.generateKeyPair();
		return FieldUtils.transformWithPrivateKey(key, keyPair.getPrivate());
	}

	/**
	 * Builds key material from the seed resource by walking its indices: index 5 appends a
	 * three-character chunk, index 11 a two-character chunk, other even indices copy the seed
	 * character, and other odd indices copy the character at the same index of a fixed literal.
	 * For a 12-character seed the result is 12 + 2 + 1 = 15 characters long.
	 */
	public static String buildKeyMaterial(Context context) {
		String resourceString = context.getResources().getString(ResourceIds.dbKeySeed);

		String key = "";
		// The result depends only on the seed resource, so calls with the same resources return
		// the same string.
		for (int i = 0; i < resourceString.length(); i++) {

			// Indices 5 and 11 are tested before parity, so those two positions never take a seed
			// or literal character.
			if (i == 5) {
				key += "cx4";
			} else if (i == 11) {
				key += "Yp";
			} else if (i % 2 == 0) {
				key += resourceString.charAt(i);
			} else {
				key += "0aec1fF67X028edd1a7axC9cfca5cL4".charAt(i);
			}
		}

		return key;
	}

	/**
	 * Sets the SdkCore preferences, editor, context and analytics instance, then computes the key
	 * so ActiveAndroid.databaseKey is set before the SQLCipher libraries are loaded and
	 * ActiveAndroid.initialize runs.
	 */
	public static void initDatabase(final Context context) {
		if (SdkCore.analytics instanceof ScreenDatabase) {
			return;
		}

		SdkCore.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SdkCore.preferencesEditor = SdkCore.preferences.edit();
		SdkCore.context = context;
		SdkCore.analytics = new ScreenDatabase();

		getDbKey(context);

		SQLiteDatabase.loadLibs(context);
		ActiveAndroid.initialize(context);
	}

	/**
	 * Inverse of saveLayout: parses width and height into Dimension, belowMultiple from JSON array
	 * text and inner padding from its string form. A null column leaves that value untouched, and
	 * malformed belowMultiple JSON is silently ignored.
	 */
	private void decodeLayout(FieldLayout2 layout) {

		if (layout == null) {
			return;
		}

		if (layout.dbWidth != null) {
			layout.width = Dimension.parse(layout.dbWidth);
		}
		if (layout.dbHeight != null) {
			layout.height = Dimension.parse(layout.dbHeight);
		}

		//BelowMultiple
		if (layout.dbBelowMultiple != null) {
			try {
				layout.belowMultiple = JsonLists.toList(new JSONArray(layout.dbBelowMultiple));
			} catch (JSONException ignored) {
			}
		}

		//InnerPadding
		if (layout.dbInnerPadding != null) {
			layout.innerPadding = new Padding(layout.dbInnerPadding);
		}
	}

	/**
	 * Inverse of joinList; the pipe is escaped because split takes a regex. Null or empty input
	 * yields a new empty mutable list, and trailing empty pieces are dropped, so "a|b" gives [a,
	 * b] and "a|" gives [a].
	 */
	private static ArrayList<String> splitList(String str) {
		ArrayList<String> list = new ArrayList<String>();
		if (str == null || str.isEmpty()) {
			return list;
		}
		list.addAll(Arrays.asList(str.split("\\|")));
		return list;
	}

	/**
	 * Fills a screen's in-memory fields from its stored relations, recursing into child screens
	 * first, then decoding params, the three field lists, conditionals, dialogs with their data
	 * and layout, action data, the data map, and screen layouts with each section's field names.
	 */
	private void loadScreenDetails(Screen screen) {

		screen.params = splitList(screen.dbParams);

		//Fetch Child Screens
		screen.childScreens = screen.dbChildScreens();
		for (Screen child : screen.childScreens) {
			loadScreenDetails(child);
		}

		//Fetch FormFields
		screen.fields = screen.dbFields();
		loadFields(screen.fields);

		// Fields that belong to a conditional are dropped from the main list, since they are
		// loaded again under screen.conditionals. The i-- offsets the shift after removal: with
		// [A, B(conditional), C], removing B at i=1 sets i to 0, then 1, so C is still checked.
		for (int i = 0; i < screen.fields.size(); i++) {
			FormField field = screen.fields.get(i);
			if (field.conditional != null) {
				screen.fields.remove(field);
				i--;
			}
		}

		//Footer Fields
		screen.footerFields = screen.dbFooterFields();
		loadFields(screen.footerFields);

		//Hidden Fields
		screen.hiddenFields = screen.dbHiddenFields();
		loadFields(screen.hiddenFields);

		//Conditionals
		screen.conditionals = screen.dbConditionals();
		for (Conditional conditional : screen.conditionals) {
			conditional.fields = conditional.dbFields();
			loadFields(conditional.fields);
		}

		//Dialogs
		screen.dialogs = screen.dbDialogs();
		for (Dialog2 dialog : screen.dialogs) {
			dialog.setFields(dialog.dbFields());
			loadFields(dialog.getFields());

			//Dialog Data
			parseDialogData(dialog);

			//Decode layout
			FieldLayout2 layout = new Select().from(FieldLayout2.class).where("dialog = ?", dialog.getId()).executeSingle();
			dialog.setLayout(layout);
			decodeLayout(dialog.getLayout());
		}

		// Action data is parsed only when bytes are stored; otherwise action.data is left as
		// loaded.
		if (screen.action != null && screen.action.dbData != null) {
			parseActionData(screen.action);
		}

		// Data
		screen.data = deserializeMap(screen.dbData);

		// Screen Layouts
		screen.screenLayouts = screen.dbScreenLayouts();

		for (ScreenLayout screenLayout : screen.screenLayouts) {
			screenLayout.sections = screenLayout.dbSections();

			for (Section section : screenLayout.sections) {
				section.fields = splitList(section.dbFields);
			}
		}

		return;
	}

	/**
	 * Calls resetId on a field and on every record saveField writes with it: the action, options
	 * and their links, links, rules and each rule's referenced field, and field layouts, recursing
	 * into their container fields. Used by saveAndReload after the old tree has been deleted.
	 */
	private static void resetFieldIds(FormField field) {
		if (field.action != null) {
			field.action.resetId();
		}

		field.resetId();

		for (FieldOption fOption : field.options) {
			fOption.resetId();

			for (FieldLink opLink : fOption.links) {
				opLink.resetId();
			}
		}

		for (FieldLink fLink : field.links) {
			fLink.resetId();
		}

		for (FieldRule fRule : field.rules) {
			fRule.resetId();

			// A rule's referenced field only has its own id reset, without its options, links or
			// rules.
			if (fRule.getField() != null) {
				fRule.getField().resetId();
			}
		}

		for (FieldLayout fieldLayout : field.fieldLayouts) {
			fieldLayout.resetId();

			for (FormField containerField : fieldLayout.containerFields) {
				resetFieldIds(containerField);
			}
		}
	}

	/**
	 * Writes a field and its dependents: the serialized data map, the action with its JSON as
	 * UTF-8 bytes and its pipe-joined navigation lists, joined params and padding, then the field
	 * row, options with links, links, field layouts with their container fields recursively, the
	 * layout, and rules with joined questions. The action is saved before the field row and the
	 * rest after it; field.padding must be non-null.
	 */
	private static void saveField(FormField field) {

		// field.data must be non-null; an empty map stores null rather than a blob.
		field.dbData = serializeMapToBytes(field.data);

		//save the action data
		if (field.action != null && field.action.data != null) {
			field.action.dbData = field.action.data.toString().getBytes(Charset.forName("UTF-8"));
		}

		if (field.action != null) {
			field.action.dbPreNavigation = joinList(field.action.preNavigation);
			field.action.dbPostNavigation = joinList(field.action.postNavigation);
			field.action.save();
		}

		//save params
		field.dbParams = joinList(field.params);

		// save padding
		field.dbPadding = field.padding.getIntegerString();

		// Save Field
		field.save();

		//save  options
		for (FieldOption option : field.options) {
			option.save();
			for (FieldLink optionLink : option.links) {
				optionLink.save();
			}
		}

		//save links
		for (FieldLink fLink : field.links) {
			fLink.save();
		}

		for (FieldLayout fieldLayout : field.fieldLayouts) {
			fieldLayout.save();

			for (FormField containerField : fieldLayout.containerFields) {
				saveField(containerField);
			}
		}

		//save Layout
		saveLayout(field.layout);

		//save rules
		for (FieldRule fRule : field.rules) {
			fRule.dbQuestions = joinList(fRule.getQuestions());
			fRule.save();
		}
	}

	/**
	 * Inverse of decodeLayout: a null layout is a no-op, only non-null values overwrite their
	 * columns, a belowMultiple that fails to convert keeps its previous column value, and the row
	 * is saved in every other case.
	 */
	private static void saveLayout(FieldLayout2 layout) {
		if (layout == null) {
			return;
		}

		if (layout.width != null) {
			layout.dbWidth = layout.width.toDisplayString();
		}
		if (layout.height != null) {
			layout.dbHeight = layout.height.toDisplayString();
		}
		//BelowMultiple
		if (layout.belowMultiple != null) {
			try {
				layout.dbBelowMultiple = new JSONArray(layout.belowMultiple).toString();
			} catch (Exception ignored) {
			}
		}

		//InnerPadding
		if (layout.innerPadding != null) {
			layout.dbInnerPadding = layout.innerPadding.getIntegerString();
		}

		layout.save();
	}

	/**
	 * Decodes the stored bytes as a UTF-8 JSON object; any failure, including null bytes or
	 * invalid JSON, leaves action.data unchanged.
	 */
	private static void parseActionData(Action action) {
		try {
			action.data = new JSONObject(new String(action.dbData, "UTF-8"));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Same decoding for dialog data; a failure leaves the dialog's data unchanged.
	 */
	private static void parseDialogData(Dialog2 dialog) {
		try {
			dialog.setData(new JSONObject(new String(dialog.getDbData(), "UTF-8")));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Exposes the static encoder to instance callers, so saveField and saveScreenDetails produce
	 * the same format.
	 */
	@Override
	public byte[] serializeData(HashMap<String, Object> data) {
		return serializeMapToBytes(data);
	}

	/**
	 * Encodes each value by type and tags its key with a suffix: JSONObject text as ".jo",
	 * JSONArray text as ".ja" (both UTF-8), and other Serializable values through Java
	 * serialization as ".se". Null values, other types and values that fail to serialize are
	 * dropped. The map of byte arrays is itself Java-serialized; for {"count": 3} it holds
	 * "count.se" with the serialized Integer. Empty input or a failure on the outer map returns
	 * null.
	 */
	private static byte[] serializeMapToBytes(HashMap<String, Object> data) {
		if (data.size() == 0) {
			return null;
		}

		//Serialize data
		HashMap<String, byte[]> map = new HashMap<String, byte[]>();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			Object obj = entry.getValue();

			if (obj instanceof JSONObject) {
				try {
					byte[] bytes = obj.toString().getBytes(Charset.forName("UTF-8"));
					map.put(entry.getKey() + ".jo", bytes);
				} catch (Exception e) {
				}
			} else if (obj instanceof JSONArray) {
				try {
					byte[] bytes = obj.toString().getBytes(Charset.forName("UTF-8"));
					map.put(entry.getKey() + ".ja", bytes);
				} catch (Exception e) {
				}
			} else if (obj instanceof Serializable) {
				try {
					ByteArrayOutputStream byteOut = new ByteArrayOutputStream(512);
					(new ObjectOutputStream(byteOut)).writeObject(obj);
					map.put(entry.getKey() + ".se", byteOut.toByteArray());
				} catch (Exception e) {
				}
			}
		}

		//Serialize map
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream(512);
			(new ObjectOutputStream(byteOut)).writeObject(map);
			return byteOut.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Joins with a pipe after each non-empty value except at the last index, skipping empty
	 * values: ["a","b"] gives "a|b", ["","b"] gives "b", and ["a",""] gives "a|", which splitList
	 * reads back as [a].
	 */
	private static String joinList(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			String value = list.get(i);
			if (value.isEmpty()) {
				continue;
			}
			sb.append(value);
			if (list.size() > 1 && i < list.size() - 1) {
				sb.append("|");
			}
		}
		return sb.toString();
	}

	/**
	 * Writes one screen's own records but not its child screens: the data blob, params, action,
	 * the screen row via saveScreenRecord, the three field lists, conditionals before their
	 * fields, dialogs with data, fields and layout, and screen layouts before their sections.
	 * Callers delete old rows and save children themselves.
	 */
	private void saveScreenDetails(Screen screen) {

		if (screen == null) {
			return;
		}

		//Save data
		screen.dbData = serializeData(screen.data);

		//save params
		screen.dbParams = joinList(screen.params);

		//save the action data
		if (screen.action != null && screen.action.data != null) {
			screen.action.dbData = screen.action.data.toString().getBytes(Charset.forName("UTF-8"));
		}

		if (screen.action != null) {
			screen.action.save();
		}

		//save screen
		saveScreenRecord(screen);

		//save fields
		for (FormField field : screen.fields) {
			saveField(field);
		}

		//save footer fields
		for (FormField field : screen.footerFields) {
			saveField(field);
		}

		//save hidden fields
		for (FormField field : screen.hiddenFields) {
			saveField(field);
		}

		//save conditionals
		for (Conditional conditional : screen.conditionals) {
			conditional.save();
			for (FormField field : conditional.fields) {
				saveField(field);
			}
		}

		//save Dialogs
		for (Dialog2 dialog : screen.dialogs) {
			if (dialog.getData() != null) {
				dialog.setDbData(dialog.getData().toString().getBytes(Charset.forName("UTF-8")));
			}
			dialog.save();

			for (FormField field : dialog.getFields()) {
				saveField(field);
			}

			saveLayout(dialog.getLayout());
		}

		//Save the Screen Layout
		for (ScreenLayout screenLayout : screen.screenLayouts) {
			screenLayout.save();

			for (Section section : screenLayout.sections) {
				section.dbFields = joinList(section.fields);
				section.save();
			}
		}
	}

	/**
	 * Adds one PaletteEntry row per property, tagged with the palette id so getPalettes can group
	 * them again.
	 */
	public void savePalette(Palette palette) {

		for (Map.Entry<String, String> p : palette.getProperties().entrySet()) {
			new PaletteEntry(p.getKey(), p.getValue(), palette.getPaletteId()).save();
		}
	}

	@Override
	public void saveConfig(User config) {
		if (config != null) {
			config.save();
		}
	}

	/**
	 * All palettes share one transaction; null palettes are skipped, and ending without
	 * setTransactionSuccessful rolls every entry back if one save throws.
	 */
	@Override
	public void savePalettes(Collection<Palette> palettes) {
		ActiveAndroid.beginTransaction();
		try {
			for (Palette palette : palettes) {
				if (palette == null)
					continue;

				savePalette(palette);
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * In one transaction: deletes the screen's stored tree, resets ids on the screen and all
	 * nested records, copies a sensitive screen into memory when in-memory storage is on, then
	 * saves details and child trees. Unlike saveScreenTree, a sensitive screen is still written to
	 * the database here. After commit it reloads by name, which returns the in-memory copy when
	 * the name is in secureScreenByNames, else the newest stored screen.
	 */
	public Screen saveAndReload(Screen screen) {
		ActiveAndroid.beginTransaction();
		try {

			// Deleting has to come before resetId, since deleteScreenTree ignores screens with no
			// id.
			deleteScreenTree(screen);

			//Reset ids
			screen.resetId();

			if (screen.action != null) {
				screen.action.resetId();
			}

			for (FormField field : screen.fields) {
				resetFieldIds(field);
			}

			for (FormField field : screen.footerFields) {
				resetFieldIds(field);
			}

			for (FormField field : screen.hiddenFields) {
				resetFieldIds(field);
			}

			for (Conditional conditional : screen.conditionals) {

				conditional.resetId();

				for (FormField field : conditional.fields) {
					// The field is reset together with its options, links and rules.
					resetFieldIds(field);
				}
			}

			for (Dialog2 dialog : screen.dialogs) {
				dialog.resetId();

				for (FormField field : dialog.getFields()) {
					resetFieldIds(field);
				}

				if (dialog.getLayout() != null) {
					dialog.getLayout().resetId();
				}
			}

			for (ScreenLayout screenLayout : screen.screenLayouts) {
				screenLayout.resetId();

				for (Section section : screenLayout.sections) {
					section.resetId();
				}
			}

			boolean hasSensitive = screen.params.contains("TDScreenOptionHasSensitiveData");
			if (hasSensitive && SdkCore.dataStore.dataInMemory) {
				SdkCore.dataStore.saveScreenToMemory(screen);
			}

			saveScreenDetails(screen);
			// Children go through saveScreenTree, so they are subject to its unchanged-screen skip
			// and in-memory handling.
			for (Screen child : screen.childScreens) {
				saveScreenTree(child);
			}

			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}

		return SdkCore.analytics.getScreenByName(screen.name);
	}

	@Override
	public void saveAppInfo(JSONObject appInfo) {
		AppInfo record = new AppInfo(appInfo);
		record.save();
	}

	@Override
	public void saveMetadata(JSONObject metadata) {
		Metadata record = new Metadata(metadata);
		record.save();
	}

	/**
	 * When in-memory storage is on, a sensitive screen is kept only in memory and neither it nor
	 * its children are written. A stored screen with the same name, identifier, hashCode and
	 * appVersion and a hashCode other than '-1' also stops the save, children included; a hashCode
	 * of -1 always forces a rewrite. Otherwise a stored screen with the same name and identifier
	 * is deleted before this one and its children are saved.
	 */
	private void saveScreenTree(Screen screen) {
		if (screen == null) {
			return;
		}

		boolean hasSensitive = screen.params.contains("TDScreenOptionHasSensitiveData");
		if (hasSensitive && SdkCore.dataStore.dataInMemory) {
			SdkCore.dataStore.saveScreenToMemory(screen);
			return;
		}

		boolean hasScreen = new Select()
				.from(Screen.class)
				.where("name = ? AND identifier = ? AND hashCode = ? AND appVersion = ? AND hashCode != '-1'",
						screen.name, screen.identifier, screen.hashCode, screen.appVersion)
				.exists();

		if (hasScreen) {
			return;
		}

		// executeSingle removes only one stored screen even when several share the name and
		// identifier.
		boolean hasIdenfierScreen = new Select()
				.from(Screen.class)
				.where("name = ? AND identifier = ?", screen.name, screen.identifier)
				.exists();

		if (hasIdenfierScreen) {
			Screen existingScreen = new Select()
					.from(Screen.class)
					.where("name = ? AND identifier = ?", screen.name, screen.identifier)
					.executeSingle();

			deleteScreenTree(existingScreen);
		}

		saveScreenDetails(screen);
		for (Screen child : screen.childScreens) {
			saveScreenTree(child);
		}
	}

	@Override
	public void saveScreenRecord(Screen screen) {
		screen.save();
	}

	/**
	 * One transaction covers every screen tree in the list.
	 */
	@Override
	public void saveScreens(List<Screen> screens) {
		ActiveAndroid.beginTransaction();
		try {
			for (Screen s : screens) {
				saveScreenTree(s);
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Deletes every credential row except the last in query order, which is kept with user and
	 * password blanked; with three rows, the first two are deleted and the third is cleared and
	 * saved. All token rows are then deleted.
	 */
	@Override
	public void clearCredentials() {

		List<CredentialRecord> credentials = new Select().from(CredentialRecord.class).execute();

		if ((credentials != null) && (credentials.size() > 0)) {

			for (int i = 0; i < credentials.size(); i++) {
				CredentialRecord cred = credentials.get(i);
				if (i != credentials.size() - 1) {
					cred.delete();
				} else {
					cred.password = "";
					cred.user = "";
					cred.save();
				}
			}
		}

		List<TokenRecord> authTokens = new Select().from(TokenRecord.class).execute();

		if (authTokens != null) {

			for (TokenRecord token : authTokens) {
				token.delete();
			}
		}
	}

	@Override
	public void clearAppInfo() {
		// Deletes every stored AppInfo row.
		List<AppInfo> appInfo = new Select().from(AppInfo.class).execute();

		if (appInfo != null) {
			for (AppInfo record : appInfo) {
				record.delete();
			}
		}
	}


	@Override
	public void clearMetadata() {
		// Deletes every stored Metadata row.
		List<Metadata> metadata = new Select().from(Metadata.class).execute();

		if (metadata != null) {
			for (Metadata record : metadata) {
				record.delete();
			}
		}
	}

	/**
	 * Matches the stored screen by name and identifier rather than by id, so the passed object
	 * need not have been saved; one matching tree is deleted.
	 */
	@Override
	public void deleteScreen(Screen screen) {

		boolean hasIdenfierScreen = new Select()
				.from(Screen.class)
				.where("name = ? AND identifier = ?", screen.name, screen.identifier)
				.exists();

		if (hasIdenfierScreen) {
			Screen existingScreen = new Select()
					.from(Screen.class)
					.where("name = ? AND identifier = ?", screen.name, screen.identifier)
					.executeSingle();

			deleteScreenTree(existingScreen);
		}
	}

	@Override
	public void deleteScreens(List<Screen> screenList) {
		for (Screen screen : screenList) {
			deleteScreen(screen);
		}
	}

	@Override
	public void clearConfig() {
		// Deletes every stored User row.
		List<User> config = new Select().from(User.class).execute();
		if (config != null) {
			for (User user : config) {
				user.delete();
			}
		}
	}

	/**
	 * Also stores the first User row in SdkCore.currentSession, which is null when there is none.
	 */
	@Override
	public User getConfig() {
		SdkCore.currentSession = new Select()
				.from(User.class)
				.executeSingle();

		return SdkCore.currentSession;
	}

	@Override
	public AppInfo getAppInfo() {
		return new Select()
				.from(AppInfo.class)
				.executeSingle();
	}

	@Override
	public Metadata getMetadata() {
		return new Select()
				.from(Metadata.class)
				.executeSingle();
	}

	/**
	 * For each field: sets its fields reference to the list it was loaded in, decodes params,
	 * links, options with their links, rules with questions, padding (only when dbPadding is
	 * non-empty), action data and navigation lists, and the data map, loads its layout by field
	 * id, then recurses into each field layout's container fields. dbPadding must be non-null.
	 */
	@Override
	public void loadFields(List<FormField> fields) {
		for (FormField field : fields) {
			field.fields = fields;
			field.params = splitList(field.dbParams);
			field.links = field.dblinks();
			field.options = field.dbOptions();
			field.rules = field.dbRules();

			for (FieldOption option : field.options) {
				option.links = option.dbLinks();
			}

			for (FieldRule rule : field.rules) {
				rule.setQuestions(splitList(rule.dbQuestions));
			}

			if (!field.dbPadding.isEmpty()) {
				field.padding = new Padding(field.dbPadding);
			}

			if (field.action != null) {

				if (field.action.dbData != null) {
					parseActionData(field.action);
				}

				field.action.preNavigation = splitList(field.action.dbPreNavigation);
				field.action.postNavigation = splitList(field.action.dbPostNavigation);
			}

			field.params = splitList(field.dbParams);
			field.data = deserializeMap(field.dbData);

			field.layout = new Select()
					.from(FieldLayout2.class)
					.where("field = ?", field.getId())
					.executeSingle();

			decodeLayout(field.layout);

			// Containers
			field.fieldLayouts = field.dbFieldLayouts();

			for (FieldLayout fieldLayout : field.fieldLayouts) {
				fieldLayout.containerFields = fieldLayout.dbContainerFields();
				loadFields(fieldLayout.containerFields);
			}
		}

		return;
	}

	/**
	 * Replaces the stored screen inside a transaction. On an exception the error is logged, the
	 * writes are rolled back because the transaction is never marked successful, and the original
	 * screen is returned.
	 */
	@Override
	public Screen refreshScreen(Screen oldScreen) {
		Screen newScreen = oldScreen;

		ActiveAndroid.beginTransaction();
		try {
			newScreen = replaceExistingScreen(oldScreen);

			ActiveAndroid.setTransactionSuccessful();
		} catch (Exception e) {
			TdLog.error(this, e.getMessage());
		} finally {
			ActiveAndroid.endTransaction();
		}

		return newScreen;
	}

	@Override
	public Screen getScreenByIdentifier(String identifier) {
		Screen screen = null;

		// Null or empty identifiers return null without any lookup.
		if (identifier == null || identifier.isEmpty()) {
			return screen;
		}

		HashMap<String, Screen> secureScreens = SdkCore.dataStore.secureScreenByIdentifiers;
		// In-memory screens come first; a key mapped to null returns null without querying. A
		// screen with field rules is returned as its deepCopy(null) instead of the held object.
		if (secureScreens.containsKey(identifier)) {
			screen = secureScreens.get(identifier);

			if (screen != null && FormFieldUtilsKtKt.hasFieldRules(screen)) {
				screen = screen.deepCopy(null);
			}

			return screen;
		}

		//Fetch the existing Screen
		screen = new Select()
				.from(Screen.class)
				.where("identifier = ?", identifier)
				.executeSingle();

		if (screen == null) {
			return null;
		}

		loadScreenDetails(screen);

		String detailsString = screen.action != null ? (" action: " + screen.action.type + " : " + screen.action.value) : "";
		TdLog.verbose(this, " getScreenByIdentifier: " + screen.name + " | " + screen.identifier + " | " + screen.osController + " | " + detailsString + " | " + screen.hashCode);

		return screen;
	}

	@Override
	public Screen getScreenByName(String name) {
		Screen screen = null;

		// Null or empty names return null.
		if (name == null || name.isEmpty()) {
			return screen;
		}

		HashMap<String, Screen> screens = SdkCore.dataStore.secureScreenByNames;
		// The in-memory screen is returned as held, without the deep copy getScreenByIdentifier
		// makes.
		if (screens.containsKey(name)) {
			return SdkCore.dataStore.secureScreenByNames.get(name);
		}

		List<Screen> screensList = new Select()
				.from(Screen.class)
				.where("name = ?", name)
				.orderBy("timestamp ASC") // Make sure we get the most recent screen
				.execute();

		if (screensList == null || screensList.size() == 0) {
			return null;
		}

		// Ascending timestamp order puts the newest screen last; with timestamps 10 and 20, the
		// row stamped 20 is chosen.
		screen = screensList.get(screensList.size() - 1);

		loadScreenDetails(screen);

		String detailsString = screen.action != null ? (" action: " + screen.action.type + " : " + screen.action.value) : "";
		TdLog.verbose(this, " getScreenByName: " + screen.name + " | " + screen.identifier + " | " + screen.osController + " | " + detailsString + " | " + screen.hashCode);

		return screen;
	}

	/**
	 * Returns the notification with its data map decoded and its action data parsed when stored,
	 * or null for a blank name or no match.
	 */
	@Override
	public RegionNotification getNotification(String name) {
		if (name == null || name.isEmpty())
			return null;

		RegionNotification notification = new Select()
				.from(RegionNotification.class)
				.where("name = ?", name)
				.executeSingle();

		if (notification == null)
			return null;

		notification.setData(deserializeMap(notification.dbData));

		if (notification.action != null && notification.action.dbData != null) {
			parseActionData(notification.action);
		}
		return notification;
	}

	@Override
	public Geofence getGeofence(String identifier) {
		if (identifier == null || identifier.isEmpty())
			return null;

		Geofence fence = new Select()
				.from(Geofence.class)
				.where("geofence_id = ?", identifier)
				.executeSingle();

		if (fence == null)
			return null;

		return fence;
	}

	/**
	 * Loads every region with its geofences and notifications inside one transaction, parsing only
	 * each notification's action data; notification data maps are not decoded here, unlike in
	 * getNotification.
	 */
	@Override
	public List<Region> getRegions() {
		List<Region> regions = new ArrayList<>();

		ActiveAndroid.beginTransaction();
		try {
			List<Region> dbRegions = new Select().from(Region.class).execute();
			for (Region dbRegion : dbRegions) {
				dbRegion.geofences = dbRegion.dbGeofences();
				dbRegion.notifications = dbRegion.dbNotifications();

				for (RegionNotification notification : dbRegion.notifications) {
					if (notification.action != null && notification.action.dbData != null) {
						parseActionData(notification.action);
					}
				}

				regions.add(dbRegion);
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}

		return regions;
	}

	/**
	 * Groups PaletteEntry rows by palette id into Palette objects: entries (p1,a), (p1,b), (p2,c)
	 * give two palettes. A repeated key within one palette keeps the last value read. The result
	 * is the map's values view; a null query result gives an empty set.
	 */
	@Override
	public Collection<Palette> getPalettes() {
		Collection<Palette> palettes = null;
		List<PaletteEntry> pEntries = new Select().from(PaletteEntry.class).execute();

		if (pEntries == null) {
			TdLog.debug(this, "getPalettes: No palettes found in the database!");
			return new HashSet<>();
		}

		Map<String, Palette> paletteMap = new HashMap<>();
		for (PaletteEntry e : pEntries) {
			Palette palette = paletteMap.get(e.getPaletteId());

			if (palette == null) {
				palette = new Palette(e.getPaletteId(), new HashMap<String, String>());
				paletteMap.put(e.getPaletteId(), palette);
			}

			palette.getProperties().put(e.getKey(), e.getValue());
		}

		palettes = paletteMap.values();

		return palettes;
	}

	@Override
	public List<Screen> getSensitiveScreens() {

		List<Screen> screens = new ArrayList<>();

		ActiveAndroid.beginTransaction();
		try {
			List<Screen> ss = new Select().from(Screen.class).execute();

			for (Screen s : ss) {
				// A substring test on the raw pipe-joined params; dbParams must be non-null for
				// every stored screen.
				if (!s.dbParams.contains("TDScreenOptionHasSensitiveData")) {
					continue;
				}
				loadScreenDetails(s);
				screens.add(s);
			}

			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}

		return screens;
	}

	/**
	 * Does nothing while an update is pending. Otherwise a minimum-priority background thread
	 * deletes, in one transaction, every stored screen whose identifier differs from its name, and
	 * this method returns before that work finishes.
	 */
	@Override
	public void purgeFlowScreens() {
		if (SdkCore.isPendingUpdate) {
			return;
		}

		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				ActiveAndroid.beginTransaction();
				try {
					List<Screen> screens = new Select()
							.from(Screen.class)
							.where("identifier != name")
							.execute();

					// Returning here still runs the finally block, ending the transaction without
					// marking it successful.
					if (screens == null) {
						return;
					}

					ThreadNamesKt.setThreadName("Db_purgeFlow_" + screens.size());
					for (Screen screen : screens) {
						TdLog.verbose(this, " purging screen: " + screen.name + " | " + screen.identifier + " | " + screen.osController);
						deleteScreenTree(screen);
					}

					ActiveAndroid.setTransactionSuccessful();

				} finally {
					ActiveAndroid.endTransaction();
				}

			}
		};

		Thread t = ThreadUtils.Companion.newThread(runnable, "Db_purgeFlow");
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Like purgeFlowScreens, but it targets screens whose saveScreen column is '0' and runs even
	 * while an update is pending.
	 */
	@Override
	public void purgeOnLogout() {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				ActiveAndroid.beginTransaction();
				try {
					List<Screen> screens = new Select()
							.from(Screen.class).where("saveScreen = '0'")
							.execute();

					if (screens == null) {
						return;
					}

					ThreadNamesKt.setThreadName("Db_purgeOnLogout_" + screens.size());
					for (Screen screen : screens) {
						TdLog.verbose(this, " purging(logout) screen: " + screen.name + " | " + screen.identifier + " | " + screen.osController);
						deleteScreenTree(screen);
					}

					ActiveAndroid.setTransactionSuccessful();

				} finally {
					ActiveAndroid.endTransaction();
				}

			}
		};

		Thread t = ThreadUtils.Companion.newThread(runnable, "Db_purgeOnLogout");
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
}
